/*
 * Background thread that polls a preset's download progress about every 50 ms and posts a
 * UI-thread runnable to show it. The dialog displays the progress as text and as the width of a
 * progress line drawn over a black full-width line. When the download finishes, the runnable loads
 * the preset and dismisses the dialog, or shows an error if a failure was reported. recycle and
 * the mutex stop the loop and make pending runnables return before they touch the released views.
 */
package com.calrozo.sellebex24base.views.dialogs;

import android.view.View;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDownloadQueue;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class DownloadProgressUpdater extends Thread {

    /**
     * Guards isRecycled and the view references between recycle on one thread and the loop and the
     * UI runnables on others.
     */
    final Object mutex = new Object();
    private MainActivity mActivity;
    private PresetsDownloadQueue mPresetsDownloadQueue;
    private TextView mProgressText;
    private View mProgressLine;
    private View mProgressLineBlack;
    private DownloadingDialog mDialog;
    private String mPresetId;
    private PresetConfigInfo mInfo;
    private boolean isRecycled = false;
    /**
     * Any non-null value marks the download as failed; it is not compared with mPresetId.
     */
    private String mFailedPresetId = null;

    public DownloadProgressUpdater(MainActivity activity, String presetId, PresetsDownloadQueue presetsDownloadQueue,
                                   PresetConfigInfo info, DownloadingDialog dialog) {
        mActivity = activity;
        mPresetsDownloadQueue = presetsDownloadQueue;
        mPresetId = presetId;
        mInfo = info;
        mDialog = dialog;

        mProgressText = (TextView) mDialog.findViewById(R.id.dialog_downloading_progress_text);
        mProgressLine = mDialog.findViewById(R.id.download_progress_line);
        mProgressLineBlack = mDialog.findViewById(R.id.download_progress_line_black);
    }

    @Override
    public void run() {

        MiscUtils.log("New DownloadProgressUpdater was started:" + Thread.currentThread().getId(), false);
        while (!isRecycled) {

            synchronized (mutex) {
                // The flag is checked again inside the lock because recycle may run between the
                // loop check and acquiring the mutex.
                if (isRecycled) {
                    MiscUtils.log("New DownloadProgressUpdater was recycled:" + Thread.currentThread().getId(), false);
                    return;
                }

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A runnable queued before recycle can run after it, when the fields are
                        // already null, so it must return here.
                        synchronized (mutex) {
                            if (isRecycled || mActivity.isFinishing()) {
                                return;
                            }
                        }

                        final int progress = mPresetsDownloadQueue.getDownloadProgress(mPresetId);
                        // The black line's measured width is the full-progress width; it stays 0
                        // until that view has been measured.
                        final int maxLineWidth = mProgressLineBlack.getMeasuredWidth();

                        // -1: waiting in queue
                        if (progress == -1) {
                            mProgressText.setText(mActivity.getResources().getString(R.string.dialog_in_queue));
                            mProgressLine.getLayoutParams().width = 0;

                        // -2: download finished, successfully unless a failure was reported
                        } else if(progress == -2){

                            if(mFailedPresetId == null){
                                //preset has successfully downloaded
                                mProgressText.setText(mActivity.getResources().getString(R.string.dialog_completed));

                                if(!mActivity.isPaused) {
                                    GoogleAnalyticsUtil.trackOpenPresetInPlayer(mActivity, mInfo.getName());
                                    MiscUtils.log("Preset download completed. Loading preset.", false);
                                    mActivity.loadSoundPoolPlayerPresetAsync(mInfo, null, true, false);
                                    mActivity.replaceFragment(0, false);
                                    if (mDialog != null) mDialog.dismiss(); // replaceFragment may have closed it
                                }else{
                                    MiscUtils.log("Preset download completed. Not loading preset: activity is onPause.", false);
                                    MiscUtils.log("New DownloadProgressUpdater was exited by preset open:" + Thread.currentThread().getId(), false);
                                }
                                // This returns only from the runnable. The thread keeps posting
                                // until recycle, so while the activity is paused each later tick
                                // sees -2 again and loads the preset once isPaused clears.
                                return;

                            }else {

                                //preset download was failed
                                mProgressText.setText(mActivity.getResources().getString(R.string.dialog_error));
                                mProgressLine.getLayoutParams().width = maxLineWidth;
                            }

                        }else {

                            mProgressText.setText(progress + "%");

                            // Example: progress 40 with a 300 px black line gives 0.4 * 300 = 120
                            // px of line width.
                            float koeff = progress / 100f;
                            mProgressLine.getLayoutParams().width = (int) (koeff * maxLineWidth);
                        }
                        mProgressLine.requestLayout();

                    }
                });
            }
            try {
                // An interrupt is logged and the loop continues; only recycle ends it.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                e.printStackTrace();
            }
        }
        MiscUtils.log("New DownloadProgressUpdater was recycled:" + Thread.currentThread().getId(), false);
    }

    public void recycle() {
        synchronized (mutex) {
            isRecycled = true;
            mActivity = null;
            mPresetsDownloadQueue = null;
            mProgressText = null;
            mProgressLine = null;
            mProgressLineBlack = null;
            mDialog = null;
        }
    }

    public void setFailedPresetId(String failedPresetId){
        mFailedPresetId = failedPresetId;
    }

}
