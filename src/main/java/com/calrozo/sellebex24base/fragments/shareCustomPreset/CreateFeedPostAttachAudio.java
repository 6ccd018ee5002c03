/*
 * A submenu view of CreateFeedPostFragment that lists the audio files in the records directory
 * with preview playback through AttachRecordAdapter. After construction, initLayout must be called
 * before any other method, because the adapter and parent fragment are set there. Picking a file
 * asks the parent fragment to go to submenu 2 with that path after a short delay. The back key
 * goes to submenu 2 without a file. onDestroy stops playback and drops any pending navigation.
 */
package com.calrozo.sellebex24base.fragments.shareCustomPreset;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.RecordsFragment;
import com.calrozo.sellebex24soundlibrary.MemoryStorage;

import java.io.File;
import java.util.ArrayList;

public class CreateFeedPostAttachAudio extends LinearLayout implements CreateFeedPostSubmenu{

    private Toolbar mToolbar;
    private AttachRecordAdapter mAttachRecordAdapter;
    private RecyclerView mPresetsRecyclerView;

    CreateFeedPostFragment mBaseFragment;

    private Handler mHandler = new Handler();

    public CreateFeedPostAttachAudio(Context context) {
        super(context);
    }

    public void initLayout(CreateFeedPostFragment parentFragment){
        mBaseFragment = parentFragment;
        inflate(mBaseFragment.getContext(), R.layout.feed_post_attach_audio, this);

        mToolbar = (Toolbar) findViewById(R.id.create_feed_post_attach_audio_toolbar);
        // The listener is on the whole toolbar, not only its navigation icon, and it sends the
        // fragment back with the previous fragment type.
        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBaseFragment.onBackPressed(mBaseFragment.getMainActivity().popPreviousFragmentType());
            }
        });

        mPresetsRecyclerView = (RecyclerView)findViewById(R.id.create_feed_post_attach_audio_list);

        // The directory path is the storage root, then the records_directory string, then a
        // trailing slash.
        ArrayList<File> fileList = RecordsFragment.loadRecordsList(MemoryStorage.getSdCardPath() +
                getResources().getString(R.string.records_directory) + "/");

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false);

        mPresetsRecyclerView.setLayoutManager(layoutManager);

        mAttachRecordAdapter = new AttachRecordAdapter();

        mAttachRecordAdapter.setDataSet(fileList);
        mPresetsRecyclerView.setAdapter(mAttachRecordAdapter);

        mAttachRecordAdapter.setOnItemSelectedListener(new AttachRecordAdapter.OnAudioFileSelectedListener() {
            @Override
            public void onAudioFileSelected(final String filePath) {
                // Navigation is delayed by 300 ms; the handler was created with this view, so the
                // runnable runs on that thread.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBaseFragment.navigateToSubmenu(2, true, filePath);
                    }
                }, 300);
            }
        });
    }

    @Override
    public void onGoingToBeReplaced() {
        onDestroy();
    }

    public void onPause() {
        mAttachRecordAdapter.onPause();
    }

    public void onDestroy(){
        mAttachRecordAdapter.onDestroy();
        // Passing null removes every pending callback, so a selection made just before teardown
        // never navigates.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onBackPressed() {
        // Returns to submenu 2 with no file and reports the key as handled.
        mBaseFragment.navigateToSubmenu(2, true);
        return true;
    }
}
