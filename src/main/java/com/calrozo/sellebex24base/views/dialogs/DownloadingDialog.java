/*
 * Dialog for the download of one preset: it inflates the download layout, shows the preset name
 * and starts a DownloadProgressUpdater that keeps the progress views current. Cancel stops the
 * updater, cancels the download in the activity and dismisses; OK only dismisses. Dismissal ends
 * in onDestroy, which recycles the updater, and onError passes a reported failure on to it.
 */
package com.calrozo.sellebex24base.views.dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDownloadQueue;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;

public class DownloadingDialog extends AbstractCustomDialog {

    PresetsDownloadQueue    mDownloadQueue;
    String                  mPresetId;
    DownloadProgressUpdater mUpdater;


    View.OnClickListener    mOnCancelButtonClick;
    View.OnClickListener    onOkButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            dismiss();
        }
    };

    public DownloadingDialog(final MainActivity activity, PresetsDownloadQueue downloadQueue,
                             final PresetConfigInfo info){

        super(activity);
        inflate(activity, R.layout.dialog_download, this);
        mDownloadQueue = downloadQueue;

        Button button_cancel = (Button) findViewById(R.id.dialog_downloading_button_cancel);
        Button button_ok = (Button) findViewById(R.id.dialog_downloading_button_ok);
        button_ok.setOnClickListener(onOkButtonClick);

        mPresetId = info.getId();
        TextView tvName = ((TextView) findViewById(R.id.dialog_downloading_preset_name));
        tvName.setText(info.getName());

        // mActivity is already set by the super constructor. The updater looks up the progress
        // views in this dialog, so the layout must be inflated before this line.
        mUpdater = new DownloadProgressUpdater(mActivity, mPresetId, mDownloadQueue, info, this);
        mUpdater.start();

        button_cancel.setOnClickListener(mOnCancelButtonClick =  new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stopped first: the emptied queue would otherwise read as a finished download.
                mUpdater.recycle();
                mActivity.cancelPresetDownload(mPresetId);
                GoogleAnalyticsUtil.trackCancelledDownloadPreset(tvName.getContext(), info.getName());
                dismiss();
            }
        });


        findViewById(R.id.dialog_container_downloading).setVisibility(VISIBLE);
    }

    @Override
    public void onDestroy() {

        // After cancel this recycles a second time, which only sets the flag and clears the fields
        // again.
        super.onDestroy();
        if(mUpdater != null) {
            mUpdater.recycle();
            mUpdater = null;
        }
        mDownloadQueue = null;
    }

    @Override
    public boolean onReceiveMessage(boolean receivedSuccessfully) {
        return false;
    }

    @Override
    public void onError(String... messages) {

        // messages must hold at least one element. Its first value becomes the failed id, which
        // switches the finished state to the error text.
        if(mUpdater != null) {
            mUpdater.setFailedPresetId(messages[0]);
        }
    }
}
