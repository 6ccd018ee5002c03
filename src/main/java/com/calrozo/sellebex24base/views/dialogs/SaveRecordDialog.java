/*
 * Shows a dialog that lets the user name a finished recording and moves it from a temp file into
 * the records directory as a .wav file. setFileParams must be called before a save, since it
 * supplies the temp file, the target directory and the prefilled name. Saving checks the name,
 * renames the file, counts the clip with the feedback worker and has the media scanner index it;
 * once scanned, the MediaStore artist for that path is updated on the UI thread. The soft keyboard
 * follows the dialog's show and dismiss.
 */
package com.calrozo.sellebex24base.views.dialogs;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import java.io.File;

public class SaveRecordDialog extends AbstractCustomDialog{

    EditText mFileName;

    /**
     * Set only through setFileParams; the save handler reads both without a null check.
     */
    File mTempFile;
    String mRecordsDirectory;

    public SaveRecordDialog(View view, MainActivity activity){
        super(activity);
        addView(view);
        TextView cancelButton = (TextView) view.findViewById(R.id.dialog_save_record_button_cancel);
        TextView saveButton = (TextView) view.findViewById(R.id.dialog_save_record_button_save);

        cancelButton.setOnClickListener(onCancelButtonClick);
        saveButton.setOnClickListener(onSaveButtonClick);

        mFileName = (EditText) view.findViewById(R.id.dialog_save_record_edit_text);
        // The Enter key and the IME Done action both run the save handler; returning false lets
        // the editor's default handling go on as well.
        mFileName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                        || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    onSaveButtonClick.onClick(v);
                }
                return false;
            }
        });

    }

    public void setFileParams(File tempFile, String recordsDirectory, String fileName){
        mTempFile = tempFile;
        mRecordsDirectory = recordsDirectory;
        mFileName.setText(fileName);
    }

    @Override
    public boolean onReceiveMessage(boolean result) {
        return false;
    }

    View.OnClickListener onSaveButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final String filename = mFileName.getText().toString();

            // An invalid name shows an error and leaves the dialog open for another try.
            if (!MiscUtils.checkFileNameString(filename)) {
                ToastFactory.makeText(mActivity, mActivity.getString(R.string.save_file_error), Toast.LENGTH_LONG).show();
            } else {

                // e.g. directory "/sdcard/rec" and name "take1" give "/sdcard/rec/take1.wav".
                File saveFile = new File(mRecordsDirectory + "/" + filename + ".wav");

                // The record is written to a temp file first and moved to its final name here
                if(mTempFile.exists()) {

                    // If the temp file is missing, the click does nothing. The name CustomRecord
                    // is refused before any rename, and a failed rename shows the same error while
                    // the dialog stays open.
                    if(filename.equals("CustomRecord") || !mTempFile.renameTo(saveFile)){
                        ToastFactory.makeText(mActivity, mActivity.getString(R.string.save_file_error), Toast.LENGTH_LONG).show();
                    }
                    else {
                        mActivity.getFeedbackWorker().addRecordedClip();

                        // Build version 1 also tells the user which directory the file was saved
                        // to.
                        if(VersionConfig.BUILD_VERSION == 1) {
                            ToastFactory.makeText(mActivity,
                                    mActivity.getString(R.string.save_record_idol_version_message, mRecordsDirectory),
                                    Toast.LENGTH_LONG).show();
                        }

                        // The scan is started before dismiss, using the clicked view's context.
                        registerFileInMediaScanner(saveFile, v.getContext());
                        dismiss();
                    }
                }
            }
        }
    };

    /**
     * The completion callback is posted to the UI thread before it touches the activity, and the
     * MediaStore update is skipped if mActivity is null by then.
     */
    private void registerFileInMediaScanner(final File saveFile, final Context context){
        MediaScannerConnection.scanFile(context,
                new String[]{saveFile.toString()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        MiscUtils.log("MediaScannerConnection Scanned "+path+":", false);
                        MiscUtils.log("MediaScannerConnection -> uri = " + uri, false);

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(mActivity != null) {
                                    AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(mActivity.getContentResolver()) {

                                        @Override
                                        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

                                            super.onQueryComplete(token, cookie, cursor);

                                            Log.e("DP24", "onQueryComplete. Token: " + token);
                                        }
                                    };

                                    ContentValues contentValues = new ContentValues();
                                    // The artist value depends on BUILD_VERSION; the update uses
                                    // token 1 and no cookie, and matches the row whose DATA column
                                    // equals the saved path.
                                    contentValues.put(MediaStore.Audio.Media.ARTIST, VersionConfig.BUILD_VERSION == 1 ? "Mix" : "Drum Pads 24");
                                    // Update the MediaStore entry of the saved file
                                    asyncQueryHandler.startUpdate(1, null, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues, MediaStore.MediaColumns.DATA + "=?",
                                            new String[]{saveFile.toString()});
                                }
                            }
                        });
                    }
                });
    }

    View.OnClickListener onCancelButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    @Override
    public void show() {
        super.show();
        // The keyboard opens on the name field once the dialog is shown, and dismiss hides it
        // again.
        showKeyboard(mFileName);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        hideKeyboard(mFileName);
    }

    @Override
    public void onDestroy(){
        // The field reference is dropped only after the base class teardown has run.
        super.onDestroy();
        mFileName = null;
    }
}
