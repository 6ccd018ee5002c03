/*
 * Contract between the main activity and an audio player: lifecycle hooks, preset loading and
 * cancellation, recording, and directory access. loadPreset takes untyped varargs, so the caller
 * and each implementation must agree on the position and type of every argument.
 */
package com.calrozo.sellebex24base.audioPlayer;

import java.io.File;

public interface AudioPlayerInterface {

    void onDestroy();
    void onPause();
    void onResume();
    void onMenuOpened();
    void recyclePlayer();

    Object getAudioPlayerInstance();
    String getLoadedPresetName();
    File getTempRecordFile();

    void loadPreset(final Object... params);

    void stopRecording(boolean clipOverhead);

    String getRecordDirectoryPath();

    boolean isPresetLoaded();
    boolean isPresetLoadingCancelled();
    void cancelPresetLoading();

    void onPermissionToReadExternalStorageGranted(String directoryPath);
}
