/*
 * Loads a WAV file into a two-row int array of frames and can resample it between 44100 and 48000
 * Hz by picking the nearest lower source frame, without Android resampling. The constructor opens
 * the file and validates it. It records the file's original rate and channel count, reads the
 * frames and then converts toward the requested rate. The two save methods decide from those
 * original flags whether to write anything, and they write mRawData as it stands then. The WavFile
 * opened by the constructor stays open until close() is called.
 */
package com.calrozo.sellebex24presets;

import android.util.Log;

import com.calrozo.OnTrackAnalyticsListener;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.wavfiletools.WavFile;
import com.calrozo.wavfiletools.WavFileException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;

public class RawSampleData {

    /**
     * Return codes of the two save methods: 0 means nothing was written because the original
     * already had the target rate, -1 means writing failed and 1 means a file was written.
     */
    public static int ALREADY_REQUESTED_FORMAT = 0;
    public static int ERROR_CONVERTING = -1;
    public static int CONVERTED = 1;

    /**
     * One row per channel and one column per frame; after a resampling pass both rows hold audio,
     * with a mono source duplicated into row 1.
     */
    public int[][] mRawData;
    /**
     * Cleared only when a resampling pass actually runs, because that pass fills both rows.
     */
    private boolean mIsMono = false;

    /**
     * Keeps this default when the format check fails, since the file's rate is read only after the
     * check passes.
     */
    private float mSampleRate = 44100;

    private WavFile mSample;

    /**
     * These two flags describe the file as loaded and are never changed by conversion, so the save
     * methods can tell what the source was.
     */
    private boolean mIsOriginalFile44100 = false;
    private boolean mIsOriginalFileMono = false;

    /**
     * Failures are logged and swallowed: if opening throws or the format check fails, mRawData
     * stays null and the object is still constructed.
     */
    public RawSampleData(String filename,
                         boolean justReadHeader,
                         boolean isExpectedFormat44100) {



        try {
            mSample = WavFile.openWavFile(new File(filename), true, true);
            // Uses the lenient check, so mono files and a 48000 Hz rate pass here.
            if (checkFileFormat(filename, true) == false) {
                MiscUtils.log("Error checking file format of " + filename, true);
            } else {
                long bufferSize = mSample.getNumFrames();

                if (bufferSize > Integer.MAX_VALUE) {
                    Log.e("PadsPLayer", "EPIC FAIL: Frame count of mSample " + filename + " is too big!");
                }

                mSampleRate = mSample.getSampleRate();
                if (mSampleRate == 44100.0f) {
                    mIsOriginalFile44100 = true;
                }

                // The format check has already limited the count to 1 or 2, so anything other than
                // 2 here means mono.
                if (mSample.getNumChannels() != 2) {
                    mIsMono = true;
                    mIsOriginalFileMono = true;
                }

                //Allocate2D space for raw audio data
                mRawData = (int[][]) Array.newInstance(int.class, new int[]{2, (int) bufferSize});

                // With justReadHeader set, the full-size array is still allocated but stays all
                // zero, and no conversion happens.
                if (justReadHeader == false) {
                    mSample.readFrames(mRawData, (int) bufferSize);
                    // Each conversion is a no-op unless the source has the other rate, so a file
                    // already at the target rate keeps its data as read.
                    if (isExpectedFormat44100) {
                        convertTo44100Stereo();
                    } else {
                        convertTo48000Stereo();
                    }
                }
            }
        } catch (IOException | WavFileException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the channel count, then the sample rate, then the bit depth, and the first failure
     * logs and returns false. Lenient mode accepts 1 or 2 channels and either LDP_SAMPLE_RATE or
     * 48000. Strict mode requires 2 channels and LDP_SAMPLE_RATE. Both modes require 16 valid
     * bits, and a null mSample gives false.
     */
    private boolean checkFileFormat(String filename, boolean allowNonCanonicalValues) {
        boolean correct = false;
        if (mSample != null) {

            if (allowNonCanonicalValues) {
                if (mSample.getNumChannels() != 2 && mSample.getNumChannels() != 1) {
                    Log.e("PadsPLayer", "Wrong channel count in mSample " + filename);
                    return correct;
                }
            } else {
                if (mSample.getNumChannels() != 2) {
                    Log.e("PadsPLayer", "Wrong channel count in mSample " + filename);
                    return correct;
                }
            }


            if (allowNonCanonicalValues) {
                if (mSample.getSampleRate() != Constants.LDP_SAMPLE_RATE && mSample.getSampleRate() != 48000L) {
                    Log.e("PadsPLayer", "Wrong sample rate in mSample " + filename);
                    return correct;
                }
            } else {
                if (mSample.getSampleRate() != Constants.LDP_SAMPLE_RATE) {
                    Log.e("PadsPLayer", "Wrong sample rate in mSample " + filename);
                    return correct;
                }
            }


            if (mSample.getValidBits() != 16) {
                Log.e("PadsPLayer", "Wrong resolution in mSample " + filename);
            } else {
                correct = true;
            }
        }
        return correct;
    }

    /**
     * The placeholder name is only used in log text.
     */
    public boolean checkFileFormat(boolean allowNonCanonicalValues) {
        return checkFileFormat("default call", allowNonCanonicalValues);
    }

    public WavFile getWavFile() {
        return mSample;
    }

    public void close() {
        try {
            if (mSample != null)
                mSample.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decimates 48000 Hz data by keeping the frame at floor(i * 48000 / 44100) for each output
     * frame i. For example, output 100 takes input 108 (100 * 1.0884 = 108.84). Rates other than
     * 48000 leave everything unchanged.
     */
    private void convertTo44100Stereo() {
        //NOTE WE DO NOT USE DEFAULT ANDROID RESAMPLING!!!
        if (mSampleRate == 48000.0f) {
            // The new length is the old length scaled by 44100/48000, so 48000 frames become
            // 44100.
            int[][] formatData = (int[][]) Array.newInstance(int.class, new int[]{2, (int) (mRawData[0].length * 44100.0f / 48000.0f)});
            final int formatBufferSize = formatData[0].length;
            for(int i = 0; i < formatBufferSize; i++){
                int newPos = getIndexIn48000For44100(i);
                formatData[0][i] = mRawData[0][newPos];
                // A mono source is copied into both rows, so the result is always stereo.
                if (mIsMono) {
                    formatData[1][i] = formatData[0][i];
                } else {
                    formatData[1][i] = mRawData[1][newPos];
                }
            }
            mRawData = formatData;
            mSampleRate = Constants.LDP_SAMPLE_RATE;

            mIsMono = false;
        }
    }

    /**
     * Clamps to the last frame so that float rounding near the end can never index past mRawData.
     */
    private int getIndexIn48000For44100(int index) {
        float k = 48000.0f / 44100.0f;
        int pos = (int)(index * k);
        if (pos >= mRawData[0].length)
            pos = mRawData[0].length - 1;
        return pos;
    }

    /**
     * Upsamples 44100 Hz data by repeating frames: output i reads input floor(i * 44100 / 48000),
     * so output 100 reads input 91 (91.875 truncated). Any other rate, including 48000, is only
     * logged and left unchanged.
     */
    private void convertTo48000Stereo() {
        //NOTE WE DO NOT USE DEFAULT ANDROID RESAMPLING!!!
        if (mSampleRate == 44100.0f) {
            Log.e("TAG", "Sample rate is 44100, converting");
            // 44100 frames become 48000 frames.
            int[][] formatData = (int[][]) Array.newInstance(int.class, new int[]{2, (int) (mRawData[0].length * 48000.0f / 44100.0f)});
            final int formatBufferSize = formatData[0].length;
            for(int i = 0; i < formatBufferSize; i++){
                int newPos = getIndexIn44100For48000(i);
                formatData[0][i] = mRawData[0][newPos];
                if (mIsMono) {
                    formatData[1][i] = formatData[0][i];
                } else {
                    formatData[1][i] = mRawData[1][newPos];
                }
            }
            mRawData = formatData;
            mSampleRate = 48000.0f;

            mIsMono = false;
        } else {
            Log.e("TAG", "Sample rate is not 44100, exiting");
        }
    }

    private int getIndexIn44100For48000(int index) {
        float k = 44100.0f / 48000.0f;
        int pos = (int)(index * k);
        if (pos >= mRawData[0].length)
            pos = mRawData[0].length - 1;
        return pos;
    }

    /**
     * Reflects conversion, because it reads the current row length; it needs mRawData to have been
     * allocated.
     */
    public int getNumFrames() {
        return mRawData[0].length;
    }

    /**
     * Writes the frames to tempDir under the same file name as samplePath, with a 16-bit header at
     * 44100 Hz and the original channel count. The header matches the data only if the constructor
     * converted to 44100. An original that was already at 44100 returns ALREADY_REQUESTED_FORMAT
     * without writing.
     */
    public int saveConverted44100SampleToFile(String samplePath, File tempDir, OnTrackAnalyticsListener trackHelper) {
        MiscUtils.log("inside saveConverted44100SampleToFile. SamplePath: " + samplePath + ", tempDir: " + tempDir.getAbsolutePath() + ", is format 44100: " + mIsOriginalFile44100, false);

        if (mIsOriginalFile44100) {
            if (trackHelper != null) {
                trackHelper.crashlyticsLog("Not converting " + samplePath + ", already is 44100hz", false);
            } else {
                MiscUtils.log("Not converting sample: already 44100hz", false);
            }
            return ALREADY_REQUESTED_FORMAT;
        } else {

            File savePath = new File(tempDir, new File(samplePath).getName());

            WavFile wavFile;
            int numChannels;

            if (mIsOriginalFileMono) {
                numChannels = 1;
            } else {
                numChannels = 2;
            }

            if (trackHelper != null) {
                trackHelper.crashlyticsLog("Converting " + samplePath + " to 44100hz", false);
            }

            try {
                wavFile = WavFile.newWavFile(savePath, numChannels, mRawData[0].length, 16, 44100);
                // For a mono original only row 0 is written; row 1 is just the duplicate made
                // during conversion.
                if (numChannels == 1) {
                    wavFile.writeFrames(mRawData[0], mRawData[0].length);
                } else {
                    wavFile.writeFrames(mRawData, mRawData[0].length);
                }
                wavFile.close();
            } catch (IOException e) {
                if (trackHelper != null) {
                    trackHelper.crashlyticsLog("Error converting file! " + e.getMessage(), true);
                }
                e.printStackTrace();
                return ERROR_CONVERTING;
            } catch (WavFileException e) {
                if (trackHelper != null) {
                    trackHelper.crashlyticsLog("Error converting file! " + e.getMessage(), true);
                }
                e.printStackTrace();
                return ERROR_CONVERTING;
            }
            return CONVERTED;
        }
    }

    /**
     * Mirrors the 44100 save: any original that was not 44100 Hz counts as already 48000 and
     * nothing is written. Otherwise the current frames are written with a 48000 Hz header.
     */
    public int saveConverted48000SampleToFile(String samplePath, File tempDir, OnTrackAnalyticsListener trackHelper) {
        MiscUtils.log("inside saveConverted48000SampleToFile. SamplePath: " + samplePath + ", tempDir: " + tempDir.getAbsolutePath() + ", is format 44100: " + mIsOriginalFile44100, false);

        if (!mIsOriginalFile44100) {
            if (trackHelper != null) {
                trackHelper.crashlyticsLog("Not converting " + samplePath + ", already is 48000hz", false);
            } else {
                MiscUtils.log("Not converting sample: already 48000hz", false);
            }
            return ALREADY_REQUESTED_FORMAT;
        } else {

            File savePath = new File(tempDir, new File(samplePath).getName());

            WavFile wavFile;
            int numChannels;

            if (mIsOriginalFileMono) {
                numChannels = 1;
            } else {
                numChannels = 2;
            }

            if (trackHelper != null) {
                trackHelper.crashlyticsLog("Converting " + samplePath + " to 48000hz, channels: " + numChannels, false);
            }

            try {
                wavFile = WavFile.newWavFile(savePath, numChannels, mRawData[0].length, 16, 48000);
                if (numChannels == 1) {
                    wavFile.writeFrames(mRawData[0], mRawData[0].length);
                } else {
                    wavFile.writeFrames(mRawData, mRawData[0].length);
                }
                wavFile.close();
            } catch (IOException e) {
                if (trackHelper != null) {
                    trackHelper.crashlyticsLog("Error converting file! " + e.getMessage(), true);
                }
                e.printStackTrace();
                return ERROR_CONVERTING;
            } catch (WavFileException e) {
                if (trackHelper != null) {
                    trackHelper.crashlyticsLog("Error converting file! " + e.getMessage(), true);
                }
                e.printStackTrace();
                return ERROR_CONVERTING;
            }
            return CONVERTED;
        }
    }
}
