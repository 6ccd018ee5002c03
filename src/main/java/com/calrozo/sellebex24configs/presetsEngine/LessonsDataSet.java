/*
 * Holds lesson configurations in a list and serves them ordered by level, then by orderBy value,
 * sorting lazily on the first positional read. Lookups by position, by id and index-by-id all go
 * through getLessonConfigInfo, so any of them triggers that sort. A subset built from an id list
 * keeps the order it was built in.
 */
package com.calrozo.sellebex24configs.presetsEngine;

import com.calrozo.sellebex24presets.LessonConfigInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LessonsDataSet {

    public static final int DIFFICULTY_EASY = 1;
    public static final int DIFFICULTY_MEDIUM = 2;
    public static final int DIFFICULTY_HARD = 3;

    /**
     * Once true, sortArrayByOrderByAndLevel returns without sorting; subsets set it directly so
     * their own order stays.
     */
    private boolean mIsSorted = false;
    private ArrayList<LessonConfigInfo> mConfigInfoArray;

    public LessonsDataSet() {
        mConfigInfoArray = new ArrayList<>();
    }

    public void addConfigInfo(LessonConfigInfo configInfo) {
        mConfigInfoArray.add(configInfo);
    }

    public void sortArrayByOrderByAndLevel() {
        if(!mIsSorted) {
            Collections.sort(mConfigInfoArray, new LevelAndOrderByComparator());
            mIsSorted = true;
        }
    }

    public int getLessonCount() {
        return mConfigInfoArray.size();
    }

    /**
     * Sorts first if needed, so pos indexes the sorted order; a pos outside 0 to size-1 makes
     * ArrayList throw IndexOutOfBoundsException.
     */
    public LessonConfigInfo getLessonConfigInfo(int pos) {
        sortArrayByOrderByAndLevel();
        return mConfigInfoArray.get(pos);
    }

    public int getSize() {
        return mConfigInfoArray.size();
    }

    public LessonConfigInfo getLessonConfigInfoById(String id) {
        for(int i = 0; i < getSize(); i++) {
            if(getLessonConfigInfo(i).getId().equals(id)) {
                return getLessonConfigInfo(i);
            }
        }

        return null;
    }

    /**
     * The index is in sorted order, so it matches getLessonConfigInfo positions; -1 means no entry
     * has this id.
     */
    public int getLessonIndexById(String id) {
        sortArrayByOrderByAndLevel();

        for(int i = 0; i < getSize(); i++) {
            if(getLessonConfigInfo(i).getId().equals(id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Walks ids from last to first, so the subset holds the matches in reverse of the id list, and
     * ids with no match are skipped. For ids [a, b, c] the subset holds c, b, a.
     */
    public LessonsDataSet getMyRhythmsPresetsSubset(ArrayList<String> ids) {
        LessonsDataSet myRhythmsSet = new LessonsDataSet();

        for(int n = ids.size() - 1; n >= 0; n--) {
            String id = ids.get(n);
            for (int i = 0; i < getSize(); i++) {
                if(id.equals(getLessonConfigInfo(i).getId())) {
                    myRhythmsSet.addConfigInfo(getLessonConfigInfo(i));
                    break;
                }
            }
        }

        // Marks the subset as sorted so later reads keep this reversed id order instead of
        // re-sorting by level.
        myRhythmsSet.mIsSorted = true;

        return myRhythmsSet;
    }

    /**
     * Orders by level ascending, with ties broken by orderBy ascending; level 1 orderBy 5 comes
     * before level 2 orderBy 1, and equal pairs compare as 0.
     */
    class LevelAndOrderByComparator implements Comparator<LessonConfigInfo> {
        @Override
        public int compare(LessonConfigInfo lessonConfigInfo, LessonConfigInfo t1) {
            if(lessonConfigInfo.getLevel() < t1.getLevel()) {
                return -1;
            }
            if(lessonConfigInfo.getLevel() > t1.getLevel()) {
                return 1;
            }
            if(lessonConfigInfo.getOrderBy() < t1.getOrderBy()) {
                return -1;
            }
            if(lessonConfigInfo.getOrderBy() > t1.getOrderBy()) {
                return 1;
            }

            return 0;
        }
    }
}
