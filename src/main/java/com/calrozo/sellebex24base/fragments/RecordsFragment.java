/*
 * Lists the WAV recordings found in the records directory under the SD card path in a vertical
 * RecyclerView. The constructor builds the file list with loadRecordsList and hands it, with its
 * size, to RecordsAdapter. The adapter's event callback switches to another screen and removes
 * this one from the fragment stack. Playback is released on pause, and the adapter is destroyed
 * when the view detaches.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.sellebex24base.views.adapters.RecordsAdapter;
import com.calrozo.sellebex24soundlibrary.MemoryStorage;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.io.File;
import java.util.ArrayList;

public class RecordsFragment extends AbstractMenuFragment {
    private Toolbar mToolbar;

    private RecyclerView mRecyclerView;
    private RecordsAdapter mRecordsAdapter;


    public RecordsFragment(Context context) {
        super(context);

        View view = inflate(context, R.layout.fragment_records, this);

        mToolbar = findViewById(R.id.records_toolbar);
        setupTitleBarNavigationClickListener(mToolbar);

        //load files from records dir
        ArrayList<File> filesList = loadRecordsList(
                MemoryStorage.getSdCardPath() +
                        getResources().getString(R.string.records_directory) +
                        "/");

        mRecyclerView = (RecyclerView)view.findViewById(R.id.records_recycler_view);
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        // The list and count are taken once, at construction; nothing here reloads them later.
        mRecordsAdapter = new RecordsAdapter(
                filesList,
                getMainActivity(),
                filesList.size(),
                new OnAnyEventListener() {
                    @Override
                    public void onEvent(Object... vars) {
                        getMainActivity().replaceFragment(2, false, new Bundle());

                        //remove this page from the fragment stack
                        getMainActivity().popPreviousFragmentType();
                    }
                });
        mRecyclerView.setAdapter(mRecordsAdapter);
    }

    /**
     * Full adapter teardown happens on detach, while onPause only releases the current player, so
     * a paused screen keeps its list.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mRecordsAdapter.onDestroy();
    }

    /**
     * Returns the directory's .wav files in reverse of File.listFiles order, which has no
     * guaranteed sort. A missing or unreadable directory gives an empty list, never null. The
     * suffix test is case-sensitive; for example, a listing [a.wav, b.txt, c.WAV, d.wav] yields
     * [d.wav, a.wav].
     */
    public static ArrayList<File> loadRecordsList(String recordsDirPath) {
        File f = new File(recordsDirPath);
        File file[] = f.listFiles();
        ArrayList<File> filesList = new ArrayList<>();

        if (file == null) {
            MiscUtils.log("Error while loading records list. Records dir object is null", true);
            return filesList;
        }

        for (int i = file.length - 1; i >= 0; i--) {

            if (file[i].getName().endsWith(".wav")) {
                filesList.add(file[i]);
            }
        }

        return filesList;
    }

    /**
     * Stops any playing record when the screen pauses, but the list stays intact.
     */
    @Override
    public void onPause() {
        super.onPause();
        mRecordsAdapter.releaseCurrentMediaPlayer();
    }
}
