package com.calrozo.videorecorder;

/**
 * Told once, on a worker thread, when a VideoRecorder conversion ends.
 */
public interface OnProgressListener {
    /**
     * @param progress share of the work done, 1 on success
     * @param success  true when the video file was written completely
     */
    void onProgressUpdated(float progress, boolean success);
}
