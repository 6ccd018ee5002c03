/*
 * Opens a WAV file and copies its left and right frame values into two native int arrays, so that
 * samples can later be read by frame index. All loading happens in the constructor through
 * initRawSampleData: it checks the format, records the frame count and, unless only the length is
 * wanted, fills both arrays in 1024-frame blocks. Failures are logged through MiscUtils and stop
 * loading early, leaving whatever fields were already set.
 */
package com.calrozo.sellebex24soundlibrary;

import android.util.Log;

import com.calrozo.mynativeutillibrary.NativeUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.wavfiletools.WavFile;
import com.calrozo.wavfiletools.WavFileException;

import java.io.File;
import java.io.IOException;

public class RawSampleDataNative {

    private WavFile mSample;
    private int mLength;

    /**
     * Handles returned by NativeUtils.createNativeArray; they stay zero when loading stops before
     * the arrays are created.
     */
    private int mNativeArrayHandlerLeft;
    private int mNativeArrayHandlerRight;

    private int mDataBuffer[][];

    public RawSampleDataNative(String fileName, boolean onlyLength) {
        initRawSampleData(fileName, onlyLength);
    }

    private void initRawSampleData(String fileName, boolean onlyLength) {
        try {
            mSample = WavFile.openWavFile(new File(fileName), true, true);

            // Checks with custom rates allowed: 1 or 2 channels, 44100 or 48000 Hz, and 16 valid
            // bits.
            if (!checkFileFormat(fileName, true)) {
                logToCrashlytics(
                        "Error checking file format of " + fileName,
                        true);
                return;
            }

            long nTotalNumberOfFramesLong = mSample.getNumFrames();

            // The native arrays are indexed by int, so longer files stop here with mLength still
            // zero.
            if (nTotalNumberOfFramesLong > Integer.MAX_VALUE) {
                logToCrashlytics(
                        "EPIC FAIL: Frame count of mSample " + fileName + " is too big!",
                        true);
                return;
            }

            final int nTotalNumberOfFrames = (int) nTotalNumberOfFramesLong;

            mLength = nTotalNumberOfFrames;

            // In length-only mode no native arrays are created, so the handles stay zero.
            if (onlyLength) {
                return;
            }

            mNativeArrayHandlerLeft = NativeUtils.createNativeArray(1, nTotalNumberOfFrames);
            mNativeArrayHandlerRight = NativeUtils.createNativeArray(1, nTotalNumberOfFrames);

            int aCurIndex = 0;
            // aCurIndex is the offset in the native arrays where each 1024-frame block is stored.
            while (aCurIndex < nTotalNumberOfFramesLong)
            {
                // A fresh zero-filled buffer each pass, so slots a short final read leaves
                // unfilled hold zero.
                mDataBuffer = new int[2][1024];

                mSample.readFrames(mDataBuffer, 1024);

                // Whole blocks are copied while they end at or before the last index. With 3000
                // frames, the blocks at 0 and 1024 are copied whole (2048 ≤ 2999), and the block
                // at 2048 copies 2999 − 2048 = 951 frames.
                if (aCurIndex + 1024 <= nTotalNumberOfFramesLong - 1) {

                    NativeUtils.setIntValueArray(mNativeArrayHandlerLeft, aCurIndex, mDataBuffer[0]);
                    NativeUtils.setIntValueArray(mNativeArrayHandlerRight, aCurIndex, mDataBuffer[1]);

                } else {
                    int temp[][] = new int[2][(int) ((nTotalNumberOfFramesLong - 1) - aCurIndex)];
                    for (int i = 0; i < temp[0].length; i++) {
                        temp[0][i] = mDataBuffer[0][i];
                        temp[1][i] = mDataBuffer[1][i];
                    }

                    NativeUtils.setIntValueArray(mNativeArrayHandlerLeft, aCurIndex, temp[0]);
                    NativeUtils.setIntValueArray(mNativeArrayHandlerRight, aCurIndex, temp[1]);
                }

                aCurIndex += 1024;
            }
        } catch (IOException | WavFileException e) {
            e.printStackTrace();
            logToCrashlytics(
                    "Exception while converting preset samplerate " + e.getMessage(),
                    true);
        }
    }

    /**
     * Reads one left value from the native array by frame index, which must lie within the loaded
     * frames.
     */
    public int getRawSampleValueLeft (int index) {
        return NativeUtils.getIntValue(mNativeArrayHandlerLeft, index);
    }


    public int getRawSampleValueRight (int index) {
        return  NativeUtils.getIntValue(mNativeArrayHandlerRight, index);
    }

    /**
     * Validates the open file against the accepted formats. With allowCustomSamplerate it accepts
     * mono or stereo at 44100 or 48000 Hz; without it, only stereo at 44100. Both modes require 16
     * valid bits. Each failure is logged through logToCrashlytics, except the stereo-only channel
     * check, which goes to Log.e.
     */
    private boolean checkFileFormat(String aFileName, boolean allowCustomSamplerate) {
        if(mSample == null) {
            String errorMessage = "Check file format failed - sample == null";
            logToCrashlytics(errorMessage, true);
            return false;
        }

        if (allowCustomSamplerate) {
            if (mSample.getNumChannels() != 2 && mSample.getNumChannels() != 1) {
                String errorMessage = "Check file format failed - wrong channel count in mSample " + aFileName;
                logToCrashlytics(errorMessage, true);
                return false;
            }
        } else {
            if (mSample.getNumChannels() != 2) {
                Log.e("PadsPLayer", "Wrong channel count in mSample " + aFileName);
                return false;
            }
        }

        if (allowCustomSamplerate) {
            if (mSample.getSampleRate() != 44100 && mSample.getSampleRate() != 48000) {
                String errorMessage = "Check file format failed - wrong sample rate in mSample " + aFileName;
                logToCrashlytics(errorMessage, true);
                return false;
            }
        } else {
            if (mSample.getSampleRate() != 44100) {
                String errorMessage = "Check file format failed - wrong sample rate in mSample " + aFileName;
                logToCrashlytics(errorMessage, true);
                return false;
            }
        }

        if (mSample.getValidBits() != 16) {
            String errorMessage = "Check file format failed - wrong resolution in mSample " + aFileName;
            logToCrashlytics(errorMessage, true);
            return false;
        }

        return true;
    }

    /**
     * Re-checks the already opened file; the fixed label stands in for the file name in log
     * messages.
     */
    public boolean checkFileFormat(boolean allowCustomSampleRate) {
        return checkFileFormat("default call", allowCustomSampleRate);
    }

    public WavFile getWavFile() {
        return mSample;
    }

    /**
     * Closes the WAV reader if one was opened; IO errors are only printed.
     */
    public void close() {
        try {
            if (mSample != null) {
                mSample.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The frame count set during loading; it is zero if the format check failed or the count
     * exceeded int range.
     */
    public int getNumFrames() {
        return mLength;
    }

    /**
     * Forwards to MiscUtils.log, passing showDialog through unchanged.
     */
    private void logToCrashlytics(String text, boolean showDialog) {
        MiscUtils.log(text, showDialog);
    }
}
