/*
 * Holds lesson configs in insertion order and hands them out sorted by descending orderBy. The set
 * is sorted lazily on the first indexed read. getLessonConfigInfo sorts once and marks the set
 * sorted, and the id lookup reads through it, so it also sees the sorted order.
 */
package com.calrozo.sellebex24baseapp.selleBexAppStructure.presetsEngine;

import com.calrozo.sellebex24presets.LessonConfigInfo;

import java.util.ArrayList;

public class LessonsDataSet {
    private ArrayList<LessonConfigInfo> mConfigInfoArray;
    private boolean mIsSorted = false;

    public LessonsDataSet() {
        mConfigInfoArray = new ArrayList<LessonConfigInfo>();
    }

    public void addConfigInfo(LessonConfigInfo configInfo){
        mConfigInfoArray.add(configInfo);
    }

    /**
     * The index must lie in 0..getSize()-1, otherwise the list throws IndexOutOfBoundsException.
     */
    public LessonConfigInfo getLessonConfigInfo(int index){
        if(!mIsSorted){
            sortArrayByOrderBy();
            mIsSorted = true;
        }
        return mConfigInfoArray.get(index);
    }

    /**
     * Linear search that returns the first match in sorted order, or null when no id matches.
     */
    public LessonConfigInfo getLessonConfigInfoById(String lessonId){
        LessonConfigInfo result = null;

        for (int i = 0; i < getSize(); i++) {
            if (getLessonConfigInfo(i).getId().equals(lessonId)) {
                result = getLessonConfigInfo(i);
                break;
            }
        }

        return result;
    }

    public int getLessonCount(){
        return mConfigInfoArray.size();
    }

    public int getSize(){
        return mConfigInfoArray.size();
    }

    /**
     * Selection sort: each pass takes the unused entry with the smallest orderBy, and the strict
     * comparison keeps the earliest of equal values. The picks are then copied back in reverse,
     * giving descending order. Example: orderBy 3,1,2 is picked as 1,2,3 and ends as 3,2,1.
     */
    public void sortArrayByOrderBy(){
        int min = 0;
        int minIndex = 0;
        ArrayList<LessonConfigInfo> helperArray = new ArrayList<LessonConfigInfo>();
        boolean[] used = new boolean[mConfigInfoArray.size()];
        for(int i = 0; i < mConfigInfoArray.size(); i++){

            min = Integer.MAX_VALUE;
            minIndex = -1;
            for(int j = 0; j < mConfigInfoArray.size(); j++){
                if(!used[j]
                    && (minIndex < 0 || mConfigInfoArray.get(j).getOrderBy() < min)) {
                    min = mConfigInfoArray.get(j).getOrderBy();
                    minIndex = j;
                }
            }
            used[minIndex] = true;

            helperArray.add(mConfigInfoArray.get(minIndex));
        }

        mConfigInfoArray = new ArrayList<LessonConfigInfo>();
        for(int i = helperArray.size() - 1; i >= 0; i--){
            mConfigInfoArray.add(helperArray.get(i));
        }
    }
}
