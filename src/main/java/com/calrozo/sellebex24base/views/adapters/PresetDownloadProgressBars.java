package com.calrozo.sellebex24base.views.adapters;

import android.view.View;
import android.widget.FrameLayout;

/**
 * Helper class, used in NewOpenPresetListAdapter and PresetDownloadStatusUpdateThread.
 * Stores progress bar containers, progress bars and their preset ids
 */

public class PresetDownloadProgressBars {
	public FrameLayout[] mProgressBarContainers;
	public String[] mPresetIds;
	public View[] mProgressBars;

	/**
	 * All three arrays have the same length and share one index: slot i holds the container, the
	 * bar and the preset id of the same row.
	 */
	public PresetDownloadProgressBars(int maxActivePresetsOnline){
		mProgressBarContainers = new FrameLayout[maxActivePresetsOnline];
		mPresetIds = new String[maxActivePresetsOnline];
		mProgressBars = new View[maxActivePresetsOnline];
	}
}
