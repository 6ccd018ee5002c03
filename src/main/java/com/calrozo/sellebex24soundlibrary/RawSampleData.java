/*
 * Loads a whole WAV file into memory at construction, keeping both the opened WavFile and an int
 * buffer of two rows sized to the frame count. Mismatches against the expected two channels,
 * library sample rate and 16 valid bits are only logged. I/O and WAV errors are printed and
 * swallowed, which can leave mRawData null.
 */
package com.calrozo.sellebex24soundlibrary;

import android.util.Log;

import com.calrozo.wavfiletools.WavFile;
import com.calrozo.wavfiletools.WavFileException;

import java.io.File;
import java.io.IOException;

/**
 * Data wrapper class for wav file
 */
public class RawSampleData {

    public int[][] mRawData;
    WavFile mSample;

    public RawSampleData(String rawSampleFileName) {

        try {
            /*
                read file, create buffers
             */

            mSample = WavFile.openWavFile(new File(rawSampleFileName));
            checkFileFormat(rawSampleFileName);

            long frameCount = mSample.getNumFrames();
            if (frameCount > Integer.MAX_VALUE) {
                Log.e("PadsPLayer", "EPIC FAIL: Frame count of mSample " + rawSampleFileName + " is too big!");
            }

            // The two rows match the two channels checkFileFormat expects, with one int per frame
            // in each row.
            mRawData = new int[2][(int) frameCount];

            mSample.readFrames(mRawData, (int) frameCount);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (WavFileException e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs each mismatch and returns normally, so loading continues whatever the format.
     */
    private void checkFileFormat(String rawSampleFileName) {
        if (mSample.getNumChannels() != 2) {
            Log.e("PadsPLayer", "Wrong channel count in mSample " + rawSampleFileName);
        }

        if (mSample.getSampleRate() != SoundLibraryConstants.LDP_SAMPLE_RATE) {
            Log.e("PadsPLayer", "Wrong samplerate in mSample " + rawSampleFileName);
        }

        if (mSample.getValidBits() != 16) {
            Log.e("PadsPLayer", "Wrong resolution in mSample " + rawSampleFileName);
        }
    }

    public WavFile getWavFile () {
        return mSample;
    }
}
