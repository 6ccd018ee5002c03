/*
 * Shows a vertical list of saved project folders, newest modification first. onCreateView inflates
 * the menu layout only on a fresh start, builds the list with loadMyPresetsList and hands it to a
 * CustomPresetsAdapter. When the fragment is rebuilt from saved state, it returns no view and
 * marks itself recreated. loadMyPresetsList reads each folder's ProjectConfig and uses
 * findPositionForTime to insert files and their times into two parallel lists kept in descending
 * order. onDetach releases the adapter and views only when they were built here.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24presets.ProjectConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyPresetsFragment extends AbstractMenuFragment {

    private RecyclerView mRecyclerView;
    private CustomPresetsAdapter mCustomPresetsAdapter;

    private ImageButton mBtnBack;

    @Override
    public void onDetach() {
        super.onDetach();
        // A recreated instance never built the adapter or views, so releasing them is skipped.
        if (!mIsRecreated) {
            mCustomPresetsAdapter.onDestroy();
            mRecyclerView = null;
            mBtnBack = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = null;
        // A non-null saved state means the fragment is being rebuilt; nothing is inflated and null
        // is returned.
        if (savedInstanceState != null) {
            mIsRecreated = true;
        } else {
            view = inflater.inflate(R.layout.fragment_records, container, false);
            mBtnBack = (ImageButton) view.findViewById(R.id.menu_title_button_back);
            TextView textView = (TextView) view.findViewById(R.id.menu_title_text);
            textView.setText(getString(R.string.menu_my_presets_title));

            //back button
            mBtnBack.setOnClickListener(getDefaultOnClickBackListener());

            //presets list
            ArrayList<File> dataSet = loadMyPresetsList();

            mRecyclerView = (RecyclerView) view.findViewById(R.id.records_recycler_view);

            RecyclerView.LayoutManager layoutManagerTop =
                    new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

            mRecyclerView.setLayoutManager(layoutManagerTop);

            mCustomPresetsAdapter = new CustomPresetsAdapter(dataSet,
                    (MainActivity) getActivity(),
                    dataSet.size());

            mRecyclerView.setAdapter(mCustomPresetsAdapter);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    private ArrayList<File> loadMyPresetsList() {

        String projectsDirStr = ((MainActivity)getActivity()).getProjectsDir();

        File dir = new File(projectsDirStr);
        File[] records = dir.listFiles();

        ArrayList<File> dataSet = new ArrayList<>();
        ArrayList<Long> modifyDates = new ArrayList<>();

        // listFiles returns null when the path is not a readable directory; the empty list is then
        // returned.
        if (records == null) {
            MiscUtils.log("Error while my presets records list. Dir object is null", true);
        } else {
            // Entries are visited from last to first, which decides the order among equal times,
            // since ties are placed after entries already stored.
            for (int i = records.length-1; i >= 0; i--) {
                File currentFile = records[i];
                // The working folder named current_project is kept out of the list.
                if (currentFile.isDirectory() && !currentFile.getName().equals("current_project")) {

                    ProjectConfig projectConfig = new ProjectConfig(getActivity(), currentFile, false);
                    // Folders whose config fails to load are left out.
                    if (projectConfig.isLoadedSuccessfully()) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        String modificationDate = projectConfig.getModificationDate();
                        // The date is read in the yyyyMMdd_HHmmss format; a missing or unparsable
                        // date gives time 0, which sorts to the end.
                        Date date = modificationDate == null ? null
                                : sdf.parse(modificationDate, new ParsePosition(0));
                        long time = date == null ? 0L : date.getTime();

                        // Inserting into both lists at the same index keeps dataSet[i] paired with
                        // modifyDates[i].
                        int index = findPositionForTime(modifyDates, time);
                        dataSet.add(index, currentFile);
                        modifyDates.add(index, time);
                    }
                }
            }
        }

        return dataSet;
    }

    /**
     * Returns the index of the first stored time strictly smaller than currentValue, or the list
     * size. Example: dates 900, 500, 100 and value 500 give index 2, so the list stays descending
     * and the new entry sits after the equal one.
     */
    private int findPositionForTime(ArrayList<Long> dates, long currentValue) {
        if (dates.size() == 0) {
            return 0;
        } else {
            for (int i = 0; i < dates.size(); i++ ) {
                if (currentValue > dates.get(i)) {
                    return i;
                }
            }
            return dates.size();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
