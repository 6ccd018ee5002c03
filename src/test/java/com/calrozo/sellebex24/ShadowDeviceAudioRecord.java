/*
 * Replaces three native AudioRecord calls (buffer sizing, start, and short-array reads drawn from
 * source) so a recording can run on the host.
 */
package com.calrozo.sellebex24;

import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Host stand-in for the microphone (registered in robolectric.properties). The host's AudioRecord shadow answers a
 * stereo 16-bit minimum buffer of rate / 2 bytes (22050 at 44100 Hz, not whole 4-byte frames), which AudioRecord
 * itself then refuses; a device's minimum is always whole frames. This one answers as a device and reads what the
 * test feeds.
 */
@Implements(AudioRecord.class)
public class ShadowDeviceAudioRecord {
    /**
     * Must be set by the test before the recording reads; every read is handed to it unchanged.
     */
    public static ShadowAudioRecord.AudioRecordSource source;

    @Implementation
    protected static int native_get_min_buff_size(int rate, int channels, int format) {
        // Sizes the buffer as rate / 4 frames of channels × 2 bytes, ignoring format. At 44100 Hz
        // stereo that gives 11025 × 2 × 2 = 44100 bytes, whole 4-byte frames.
        return rate / 4 * channels * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
        return source.readInShortArray(data, offset, size, blocking);
    }
}
