/*
 * Decodes the first track of an audio file with MediaExtractor and MediaCodec on a background
 * thread, writing it as a 16-bit, 2-channel, 44100 Hz WAV file. decodeToFileAsync starts a new
 * DecodeThread after flagging any previous one as recycled. The thread posts progress, completion
 * or error runnables to the UI thread and publishes percent, working state and last error through
 * the outer object's volatile fields. Recycling only sets a flag: the loop stops at its next
 * check, no callbacks are posted and the partial output file is deleted. Each decoded buffer is
 * resampled by index picking and appended, then the RIFF and data sizes in the header are patched
 * from the frame count.
 */
package com.calrozo.sellebex24base.util;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.wavfiletools.WavFile;
import com.calrozo.wavfiletools.WavFileException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class AudioDecoder {
    private DecodeThread mDecodeThread;

    /**
     * Set from every hundredth output buffer; it keeps its last value between updates.
     */
    private volatile int mPercentCompleted = 0;
    /**
     * Stays true after recycle until the thread's run() has finished.
     */
    private volatile boolean mIsWorking = false;
    /**
     * Cleared when each decode starts; it stays null when a decode succeeds.
     */
    private volatile String mLastErrorString = null;

    public boolean isWorking() {
        return mIsWorking;
    }

    public int getPercentCompleted() {
        return mPercentCompleted;
    }

    public String getLastErrorString() {
        return mLastErrorString;
    }

    /**
     * Flags the running thread and forgets it; the thread may still be working until its loop next
     * checks the flag.
     */
    public void recycle() {
        if (mDecodeThread != null) {
            mDecodeThread.recycle();
            mDecodeThread = null;
        }
    }

    /**
     * The previous thread is not joined: it finishes on its own and deletes its own output file.
     */
    public void decodeToFileAsync(Activity activity, String inputFilePath, String outputFilePath, Runnable onCompleteRunnable, Runnable onUpdateRunnable, Runnable onErrorRunnable) {
        if (mDecodeThread != null) {
            mDecodeThread.recycle();
        }
        mDecodeThread = new DecodeThread();
        mDecodeThread.decodeToFileAsync(activity, inputFilePath, outputFilePath, onCompleteRunnable, onUpdateRunnable, onErrorRunnable);
    }

    private class DecodeThread extends Thread {
        private volatile boolean mIsRecycled = false;
        /**
         * One frame is a left and right sample pair; the count drives both the size cap and the
         * header patch.
         */
        private int mFramesWritten = 0;

        private Activity mActivity;
        private String mInputPath;
        private String mOutputPath;
        private Runnable mOnCompleteRunnable;
        private Runnable mOnUpdateRunnable;
        private Runnable mOnErrorRunnable;

        /**
         * Stores the arguments then calls start(); a Thread can be started only once, so each
         * DecodeThread serves a single decode.
         */
        public void decodeToFileAsync(Activity activity, String inputFilePath, String outputFilePath, Runnable onCompleteRunnable, Runnable onUpdateRunnable, Runnable onErrorRunnable) {
            mActivity = activity;
            mInputPath = inputFilePath;
            mOutputPath = outputFilePath;
            mOnCompleteRunnable = onCompleteRunnable;
            mOnUpdateRunnable = onUpdateRunnable;
            mOnErrorRunnable = onErrorRunnable;
            mLastErrorString = null;
            mIsWorking = true;
            start();
        }

        @Override
        public void run() {
            try {
                // A false result means the track has more than two channels.
                final boolean decoded = decodeToFile(mActivity, mInputPath, mOutputPath, mOnCompleteRunnable, mOnUpdateRunnable);
                if (!decoded) {
                    mLastErrorString = mActivity.getString(R.string.audio_converter_error_with_argument, mActivity.getString(R.string.audio_too_many_channels));
                    MiscUtils.log(mLastErrorString, true);
                }
            } catch (IOException | WavFileException e) {
                e.printStackTrace();
                mLastErrorString = mActivity.getString(R.string.audio_converter_error_with_argument, TextUtils.getErrorMessageFromException(e));
                MiscUtils.log(mLastErrorString, true);
            }

            //run complete action and remove output file if canceled
            if (!mIsRecycled && mLastErrorString == null) {
                MiscUtils.runOnUiThread(mActivity, mOnCompleteRunnable);
            }
            if (!mIsRecycled && mLastErrorString != null) {
                MiscUtils.runOnUiThread(mActivity, mOnErrorRunnable);
            }
            // The file is deleted whether the recycled decode ended normally or with an error.
            if (mIsRecycled) {
                File outputFile = new File(mOutputPath);
                outputFile.delete();
            }

            // Cleared after the callbacks are posted, which may be before they have run on the UI
            // thread.
            mIsWorking = false;
        }

        public void recycle() {
            mIsRecycled = true;
        }

        /**
         * Returns false, before any codec is made, only for more than two channels; otherwise true
         * even when the loop stops early on stalls or recycling.
         */
        public boolean decodeToFile(Activity activity, String filePath, String outputPath, Runnable onCompleteRunnable, Runnable onUpdateRunnable) throws IOException, WavFileException {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(filePath);
            MediaFormat format = extractor.getTrackFormat(0);
            String mime = format.getString(MediaFormat.KEY_MIME);
            int numChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            long duration = format.getLong(MediaFormat.KEY_DURATION);
            // For example, a 6-channel track returns here, and run reports the too-many-channels
            // error.
            if (numChannels > 2) {
                return false;
            }
            MiscUtils.log("Converting file: " + filePath + ", format: " + format.toString() + ", mime: " + mime, false);


            MediaCodec codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();

            // Array-style buffer access; the output array is refetched when the codec reports
            // INFO_OUTPUT_BUFFERS_CHANGED.
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
            MiscUtils.log("Tracks in file: " + extractor.getTrackCount(), false);
            extractor.selectTrack(0);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // The header is first written with a frame count of 635040000, the same cap enforced
            // in convertAndAppendBuffer (14400 seconds at 44100 frames a second); the real sizes
            // are patched in after the loop.
            WavFile wav = WavFile.newWavFile(new File(outputPath), 2, 635040000L, 16, 44100L);
            final int timeoutUs = 10000;
            int sampleCount = 0;
            // Counts passes since the last output buffer with data; each pass can wait two 10 ms
            // timeouts, so 50 empty passes stop the loop after roughly a second of stall.
            int couldntDequeCount = 0;
            boolean sawInputEOS = false;
            boolean sawOutputEOS = false;


            while (!sawOutputEOS && couldntDequeCount < 50 && !mIsRecycled) {
                couldntDequeCount++;

                if (!sawInputEOS) {
                    int inputBufIndex = codec.dequeueInputBuffer(timeoutUs);
                    if (inputBufIndex >= 0) {
                        ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                        // A negative size means the input is exhausted; an empty buffer flagged
                        // END_OF_STREAM is then queued so the codec drains its remaining output.
                        int sampleSize= extractor.readSampleData(dstBuf, 0);
                        long presentationTimeUs = 0;
                        if (sampleSize < 0) {
                            sawInputEOS = true;
                            sampleSize = 0;
                        } else {
                            presentationTimeUs = extractor.getSampleTime();
                        }

                        codec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs,
                                sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        // The extractor moves on only after a real sample was queued.
                        if (!sawInputEOS) {
                            extractor.advance();
                        }
                    }
                }

                int res = codec.dequeueOutputBuffer(info, timeoutUs);
                if (res >= 0) {
                    // An empty buffer, such as a bare end-of-stream one, does not reset the stall
                    // counter.
                    if (info.size > 0) {
                        couldntDequeCount = 0;
                    }
                    int outputBufIndex = res;
                    int bufferSize = info.size;
                    ByteBuffer buffer = codecOutputBuffers[outputBufIndex];

                    // Reads 16-bit values two bytes at a time from byte 0 of the output buffer.
                    short[] convertedBuffer = new short[bufferSize / 2];
                    for (int bufferPos = 0, shortPos = 0; bufferPos < bufferSize; bufferPos += 2, shortPos++) {
                        convertedBuffer[shortPos] = buffer.getShort(bufferPos);
                    }

                    // Released as soon as its data is copied, before the slower conversion and
                    // write.
                    codec.releaseOutputBuffer(outputBufIndex, false);
                    convertAndAppendBuffer(convertedBuffer, numChannels, sampleRate, wav);

                    sampleCount ++;
                    // For example, a buffer at 30 s into a 120 s track gives 0.25, so 25 percent.
                    if (sampleCount % 100 == 0 && !mIsRecycled) {
                        float fraction = (float)info.presentationTimeUs/(float)duration;
                        mPercentCompleted = (int)(fraction*100);
                        MiscUtils.runOnUiThread(activity, onUpdateRunnable);
                    }

                    // The end-of-stream flag can arrive on a buffer with data, which has already
                    // been written by this point.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        sawOutputEOS = true;
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = codec.getOutputBuffers();
                    MiscUtils.log("output buffers have changed.", false);
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat oformat = codec.getOutputFormat();
                    MiscUtils.log("output format has changed to " + oformat, false);
                } else {
                    MiscUtils.log("dequeueOutputBuffer returned " + res, false);
                }
            }

            wav.close();

            //fill missing fields at beginning of wav file
            if (!mIsRecycled) {
                // Each frame is 2 channels times 2 bytes; 1000 frames give 4000 data bytes, so
                // 4036 is written at offset 4 and 4000 at offset 40.
                int bytesWritten = mFramesWritten * 4;
                byte[] buffer = new byte[4];

                WavFile.putLE(bytesWritten + 44 - 8, buffer, 0, 4);
                RandomAccessFile wavFile = new RandomAccessFile(outputPath, "rw");
                wavFile.seek(4);
                wavFile.write(buffer);

                WavFile.putLE(bytesWritten, buffer, 0, 4);
                wavFile.seek(40);
                wavFile.write(buffer);
                wavFile.close();
            }

            codec.stop();
            codec.release();

            return true;
        }

        /**
         * Resamples to 44100 Hz by taking the source sample at the scaled-down index, without
         * interpolation; mono input is copied to both channels. For example, 1024 stereo shorts at
         * 22050 Hz are 512 frames, giving 1024 output frames.
         */
        private void convertAndAppendBuffer(short[] inputBuffer, int inputChannels, int inputSampleRate, WavFile wavFile) throws IOException, WavFileException {
            int bufferOutLength = inputChannels == 2 ? inputBuffer.length/2 : inputBuffer.length;
            int convertedBufferLength = (int)((float)bufferOutLength*((float)44100/(float)inputSampleRate));
            int[][] outputBuffer = new int[2][convertedBufferLength];

            //sample rate conversion
            for (int i = 0; i < convertedBufferLength*inputChannels; i++) {
                if (inputChannels == 1) {
                    //mono
                    int takeFromIndex = convertIndexTo44100(i, inputSampleRate, inputBuffer.length);
                    outputBuffer[0][i] = inputBuffer[takeFromIndex];
                    outputBuffer[1][i] = inputBuffer[takeFromIndex];
                } else {
                    //stereo
                    int takeFromIndex = convertIndexTo44100(i, inputSampleRate, inputBuffer.length);
                    // Example at 22050 Hz: i = 5 maps to index 2, which is even, so as a right
                    // sample it steps to 1 and inputBuffer[1] fills frame 2's right channel.
                    if (i % 2 == 0) {
                        //left channel
                        if (takeFromIndex % 2 > 0) {
                            //left indexes start from zero, decrement to them
                            takeFromIndex--;
                        }
                        outputBuffer[0][i / 2] = inputBuffer[takeFromIndex];

                    } else {
                        //right channel
                        if (takeFromIndex % 2 == 0) {
                            //right indexes odd, decrement to them
                            takeFromIndex--;
                            // Only index 0 can step below zero here.
                            if (takeFromIndex < 0) {
                                takeFromIndex = 0;
                            }
                        }
                        outputBuffer[1][i / 2] = inputBuffer[takeFromIndex];
                    }
                }
            }

            // A buffer that would push the total past the header's 635040000 frames is dropped
            // whole.
            if (mFramesWritten + outputBuffer[0].length > 635040000) {
                return;
            }
            wavFile.writeFrames(outputBuffer, outputBuffer[0].length);
            mFramesWritten += outputBuffer[0].length;
        }

        /**
         * Scales the output index by inputSampleRate / 44100 and truncates, so index 10 at 48000
         * Hz gives 10.88, which truncates to 10; results at or past the buffer length come back as
         * the length.
         */
        private int convertIndexTo44100(int index, int inputSampleRate, int inputBufferLength) {
            int newIndexTo44100 = (int)((float)index*((float)inputSampleRate/(float)44100));
            if (newIndexTo44100 < inputBufferLength) {
                return newIndexTo44100;
            } else {
                return inputBufferLength;
            }

        }
    }

}
