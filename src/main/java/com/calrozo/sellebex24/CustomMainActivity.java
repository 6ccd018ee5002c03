/*
 * Plugs the app's own pieces into the base MainActivity and answers its runtime permission checks.
 * onCreate installs the misc-utils instance and the analytics tracker, then runs the base
 * start-up. The get...Realization methods hand the base class a sound-pool player and the pads
 * screen, each bound to this activity. Each check method either reports access at once or records
 * the pending storage action in base fields and asks the system. onRequestPermissionsResult then
 * sets the base grant flag and calls the matching base hook.
 */
package com.calrozo.sellebex24;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.sellebex24.util.CustomMiscUtils;
import com.calrozo.sellebex24base.audioPlayer.AudioPlayerInterface;
import com.calrozo.sellebex24base.audioPlayer.SelleBex24SoundPoolPlayer;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.padsScreen.PadsScreenInterface;
import com.calrozo.sellebex24base.padsScreen.SelleBex24PadsScreen;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

/**
 * The app's main activity: picks the audio player and pads screen, the analytics tracker, and asks for the
 * runtime permissions the base activity waits on.
 */
public class CustomMainActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both are installed before super.onCreate, so they are already in place when the base
        // start-up runs.
        MiscUtils.setInstance(new CustomMiscUtils());
        GoogleAnalyticsUtil.setFirebaseTracker(new CustomFirebaseTracker(this));

        super.onCreate(savedInstanceState);

        // The app ships no start-up onboarding screens, so initialization goes on at once.
        setOnboardingCompleted();
    }

    @Override
    protected MainActivity getSubclassInstance() {
        return this;
    }

    @Override
    protected AudioPlayerInterface getAudioPlayerRealization() {
        return new SelleBex24SoundPoolPlayer(this);
    }

    @Override
    protected PadsScreenInterface getPadsScreenRealization() {
        return new SelleBex24PadsScreen(this);
    }

    /**
     * Launcher shortcuts open the splash screen, which passes their extras on.
     */
    @Override
    protected Intent getLaunchIntentForShortcuts() {
        Intent intent = new Intent(this, CustomSplashScreenActivity.class);
        // With CLEAR_TOP, the activities above a splash screen already in the task are closed
        // instead of a second splash being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Google and Facebook sign-in results go to the account screen first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base activity sees a result only when tryHandleActivityResult did not take it, so no
        // result is handled twice.
        if (!tryHandleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void crashlyticsSetBool(String tag, boolean value) {
        // Custom keys are attached to later crash reports; both setters use the tag unchanged as
        // the key name.
        FirebaseCrashlytics.getInstance().setCustomKey(tag, value);
    }

    @Override
    public void crashlyticsSetString(String tag, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(tag, value);
    }

    private boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The app keeps its files in its own external files directory; from Android 10 on no permission
     * guards it (and the storage permission can no longer be granted).
     */
    private boolean isExternalStorageAccessible() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns true when storage may be used. Otherwise the permission is asked for and the action (one of
     * the EXTERNAL_STORAGE_PERMISSION_ACTION_CODE_ codes, -1 for none) resumes once it is granted.
     */
    @Override
    public boolean checkExternalStoragePermissions(int permissionActionCode, String presetId, boolean isMandatory) {
        // Success also sets the base flag, so code that reads the flag rather than calling this
        // method sees the grant.
        if (isExternalStorageAccessible()) {
            mPermissionReadWriteExternalStorageGranted = true;
            return true;
        }

        mPermissionReadWriteExternalStorageGranted = false;
        // The action code and preset id are stored before the request goes out, so the action can
        // resume once the answer arrives.
        mExternalStoragePermissionActionCode = permissionActionCode;
        mExternalStoragePermissionActionPresetId = presetId;

        // Read and write are asked for in one request; the answer counts as granted only if every
        // entry is granted.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                MY_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE);
        // False tells the caller to wait, because the outcome arrives later in
        // onRequestPermissionsResult.
        return false;
    }

    /**
     * Returns true when the microphone may be used; otherwise asks for it.
     */
    @Override
    public boolean checkSoundRecordPermissions(int permissionActionCode, String presetId, boolean isMandatory) {
        if (isPermissionGranted(Manifest.permission.RECORD_AUDIO)) {
            mPermissionAudioGranted = true;
            return true;
        }

        mPermissionAudioGranted = false;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                MY_PERMISSIONS_MICROPHONE);
        return false;
    }

    @Override
    public boolean checkAccountsPermission() {
        // From Android 8 on, the check is skipped and counts as granted, so no dialog is shown
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || isPermissionGranted(Manifest.permission.GET_ACCOUNTS)) {
            mPermissionGetAccountsGranted = true;
            return true;
        }

        mPermissionGetAccountsGranted = false;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS},
                MY_PERMISSIONS_GET_ACCOUNTS);
        return false;
    }

    private static boolean areAllGranted(int[] grantResults) {
        // Android gives an empty array when the request was interrupted. Without this check, the
        // loop below would find nothing to reject and return true.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE:
                // On Android 10 and later the answer can come back denied while storage is still
                // usable, so accessibility also counts as a grant.
                mPermissionReadWriteExternalStorageGranted = areAllGranted(grantResults) || isExternalStorageAccessible();
                if (mPermissionReadWriteExternalStorageGranted) {
                    onExternalStoragePermissionsGranted();
                } else {
                    onExternalStoragePermissionsDenied();
                }
                // The pending action is cleared only after the hooks have run, so they still see
                // which action was waiting.
                mExternalStoragePermissionActionCode = -1;
                break;
            case MY_PERMISSIONS_MICROPHONE:
                // For the microphone and accounts, only a grant calls a hook; a refusal just
                // leaves the flag false.
                mPermissionAudioGranted = areAllGranted(grantResults);
                if (mPermissionAudioGranted) {
                    onMicRecordPermissionsGranted();
                }
                break;
            case MY_PERMISSIONS_GET_ACCOUNTS:
                mPermissionGetAccountsGranted = areAllGranted(grantResults);
                if (mPermissionGetAccountsGranted) {
                    onAccountsPermissionsGranted();
                }
                break;
        }
    }
}
