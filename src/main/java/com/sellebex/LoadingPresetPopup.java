/*
 * Shows a fixed-width popup that downloads a preset through PresetDownloaderTask, passing the task
 * the intent extras plus the progress bar and labels it updates. The task starts in onCreate and
 * is cancelled in onDestroy, so it lives no longer than the popup.
 */
package com.sellebex;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrozo.sellebex24.R;

import java.io.File;

public class LoadingPresetPopup extends Activity {
	
	private PresetDownloaderTask downloader;
	public static final String EXTRA_PRESET_URLS = "presetUrl";
	public static final String EXTRA_SAMPLES_DIR = "samplesDir";
	public static final String EXTRA_PRESET_ID = "presetId";
	public static final String EXTRA_PRESET_VERSION = "presetVersion";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loading_preset_popup);
		
		// 320 dp converted to pixels for this screen, e.g. 640 px at density 2.
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, getResources().getDisplayMetrics()); 
		this.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
		
		// Touches outside the popup go to the window behind, and the popup is told of them as
		// ACTION_OUTSIDE events.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, 
				WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

		String[] presetUrls = getIntent().getStringArrayExtra(EXTRA_PRESET_URLS);
		// The samples-directory extra must be present, because File rejects a null path.
		File samplesDir = new File(getIntent().getStringExtra(EXTRA_SAMPLES_DIR));
		String presetId = getIntent().getStringExtra(EXTRA_PRESET_ID);
		String presetVersion = getIntent().getStringExtra(EXTRA_PRESET_VERSION);
		
		ProgressBar downloadProgressBar = (ProgressBar)findViewById(R.id.downloadProgressBar);
		TextView percent = (TextView)findViewById(R.id.percent);
		TextView label = (TextView)findViewById(R.id.label);
		
		
		downloadProgressBar.setMax(100);
		
		downloader = new PresetDownloaderTask(this, presetUrls, samplesDir,
				presetId, presetVersion, downloadProgressBar, percent, label);
		downloader.execute();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancels the download when the popup is destroyed, whatever the cause.
		downloader.cancel(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Outside touches are consumed here instead of reaching the default Activity handling,
		// which can finish a popup-style activity on them.
		if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			return true;
		}
		return super.onTouchEvent(event);
	}

}
