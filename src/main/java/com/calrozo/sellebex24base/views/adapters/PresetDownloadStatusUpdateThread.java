package com.calrozo.sellebex24base.views.adapters;

import android.view.View;
import android.widget.FrameLayout;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDownloadQueue;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

/**
 * Helper thread class, used to update preset download progress bars
 */
public class PresetDownloadStatusUpdateThread extends Thread {

	public static final Object mutex = new Object();
	private volatile boolean mIsFinished = false;

	MainActivity mActivity;
	NewOpenPresetListAdapter mAdapterFragment;

	private int maxProgressBarWidth;
	
	public PresetDownloadStatusUpdateThread(NewOpenPresetListAdapter adapterFragment, MainActivity activity){
		mAdapterFragment = adapterFragment;
		mActivity = activity;
		
		maxProgressBarWidth = mActivity.getResources().getDimensionPixelSize(R.dimen.ldp_preset_progress_bar_width);
	}
	
	
	public void onDestroy(){
		synchronized (mutex) {
			mIsFinished = true;
			mActivity = null;
		}
	}
	
	@Override
	public void run() {
		// Polls about once a second until onDestroy sets mIsFinished. An interrupt is only logged
		// and does not end the loop.
		while(!mIsFinished){
			updatePresetList();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				MiscUtils.log("Exception: "+e.getMessage(), true);
				e.printStackTrace();
			}
		}
	}
	
	public void updatePresetList(){
		synchronized (mutex) {
			if(mIsFinished)
				return;
			// Views may only be touched on the UI thread, so the work is posted there. The lock
			// covers only the posting, not the later run of the runnable.
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Thread or activity can be finished by now, so we need to check it here
					if(!mIsFinished && !mActivity.isFinishing()){
						FrameLayout[] progressBarContainer = mAdapterFragment.getPresetDownloadProgressBars().mProgressBarContainers;
						String[] presetIds = mAdapterFragment.getPresetDownloadProgressBars().mPresetIds;
						View[] progressBars = mAdapterFragment.getPresetDownloadProgressBars().mProgressBars;
						PresetsDownloadQueue queue = mActivity.getPresetsDownloadQueue();
						
						// Now we need to show progress bars, set required size, if download is in progress
						// and hide them otherwise
						for (int i = 0; i < progressBarContainer.length ; i++){
							if(progressBarContainer[i] != null){
								// Check progress of download status and update progress bar
								int downloadProgress = queue.getDownloadProgress(presetIds[i]);
								// Any value of -1 or more shows the bar, and values below -1 hide
								// it. Multiplying before dividing keeps integer precision: a 200
								// px maximum at 45 gives 90 px. At -1 the formula would give a
								// negative width, so the width is forced to 0.
								if(downloadProgress >= -1){
									progressBarContainer[i].setVisibility(View.VISIBLE);
									
									int requiredSize = maxProgressBarWidth * downloadProgress / 100;
									if(downloadProgress == -1)
										requiredSize = 0;
									
									progressBars[i].getLayoutParams().width = requiredSize;
								} else {
									// visibility set to "invisible" rather than "gone"
									progressBarContainer[i].setVisibility(View.INVISIBLE);
								}
								
								// Changing layout params does not re-lay out a view by itself, so
								// layout is requested after every width or visibility change.
								progressBarContainer[i].requestLayout();
								progressBars[i].requestLayout();
								progressBars[i].invalidate();
							}
						}
					}
				}
			});
		}
	}
}
