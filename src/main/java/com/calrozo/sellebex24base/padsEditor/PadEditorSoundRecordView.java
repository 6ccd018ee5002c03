/*
 * Records microphone audio into a WAV file and, once recording stops, loads it into the pad
 * editor's waveform. The record button toggles between starting an AudioRecordingThread and
 * calling stopRecord, which stops and joins that thread and then either loads the file or deletes
 * it and shows the error. The thread reads stereo 16-bit PCM and resamples it to 44100 Hz frames
 * for the WavFile. It posts elapsed-time and storage messages back through mHandler, and after the
 * WavFile is closed it patches the header with the real length. setPadEditorInstance and
 * setRecordPath must be called before recording starts.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24soundlibrary.MemoryMeasuringThread;
import com.calrozo.sellebex24soundlibrary.MemoryStorage;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.wavfiletools.WavFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PadEditorSoundRecordView extends EditSoundViewBase {

    private View mRecordButton;
    private PadEditor mPadEditor;
    /**
     * Path of the WAV file that is written, patched, loaded into the editor or deleted.
     */
    private String mRecordPath;
    /**
     * Only read and written on the thread that handles clicks and handler posts; stopRecord uses
     * it to ignore repeated stop requests.
     */
    private boolean mIsRecording = false;
    private AudioRecordingThread mAudioRecordingThread;
    /**
     * Bound to the thread that builds this view; the recording thread uses it to run label
     * updates, toasts and stopRecord there.
     */
    private final Handler mHandler;
    /**
     * Directory whose usable space the recording loop checks.
     */
    private final File mStorageFile;
    protected View mWaveformOverlay;
    protected FrameLayout mWaveformContainer;

    public PadEditorSoundRecordView(Context context, PadsEditorControllers controllers, int index) {
        super(context, index);
        inflate(context, R.layout.pad_editor_record_sound, this);

        mRecordButton =  findViewById(R.id.pad_editor_record_sound_record_button);
        mRecordButton.setOnClickListener(mOnRecordClickListener);

        mHandler = new Handler();
        mStorageFile = new File(MemoryStorage.getSdCardPath());

        mCheckSoundLengthOnStart = false;

        super.init(controllers);

        mWaveformOverlay = findViewById(R.id.projects_waveform_view_record_overlay);
        mWaveformContainer = (FrameLayout)this.findViewById(R.id.projects_waveform_view_container);
        this.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        // Nothing has been recorded yet, so there is nothing to play.
        setTextButtonInactive(mPlayButton);
    }

    /**
     * Because it runs the same listener, calling this while recording stops the recording instead
     * of starting a new one.
     */
    public void startRecord() {
        //Simulate click on record button
        mOnRecordClickListener.onClick(null);
    }

    private View.OnClickListener mOnRecordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If the permission check fails, the click is ignored and the recording state does not
            // change.
            if (!getMainActivity().checkSoundRecordPermissions(8, null, false))
                return;

            if (!mIsRecording) {
                mIsRecording = true;

                mWaveformOverlay.setVisibility(View.VISIBLE);

                // Creating the thread also starts it, so recording begins here.
                mAudioRecordingThread = new AudioRecordingThread();
                mRecordButton.setBackgroundResource(R.drawable.pad_editor_stop_record_button);
                setTextButtonInactive(mPlayButton);
                setTextButtonInactive(mResetButton);
                setHasNoChanges();
                mControllers.getMediaPlayerController().pauseMediaPlayer();
                if(mWaveformView != null) {
                    mWaveformView.getTimeLine().setVisibility(View.INVISIBLE);
                }
                GoogleAnalyticsUtil.trackPadEditorStartedToRecordMicrophone(getContext());
            } else {
                stopRecord(false);
            }
        }
    };

    /**
     * A second call returns at once because of the mIsRecording check, so stop requests from
     * riseError, onPause or the storage check do not repeat the work. When forceStop is true, or
     * the thread reported an error, the else branch deletes the file, so the recording is
     * discarded.
     */
    private void stopRecord(boolean forceStop) {
        if(!mIsRecording)
            return;
        GoogleAnalyticsUtil.trackPadEditorFinishedToRecordMicrophone(getContext());

        mIsRecording = false;
        mAudioRecordingThread.close();
        mRecordButton.setBackgroundResource(R.drawable.pad_editor_start_record_button);
        try {
            // Blocks until run's finally block has released the AudioRecord and fixed the WAV
            // header, so the file is complete before it is loaded or deleted.
            mAudioRecordingThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        final String lastErrorMessage = mAudioRecordingThread.getLastErrorMessage();
        if(lastErrorMessage == null && !forceStop) {
            mPadEditor.loadWaveformFromMicRecord(mRecordPath, new Runnable() {
                @Override
                public void run() {
                    getMainActivity().hideWaitPanel(true);

                    mWaveformOverlay.setVisibility(View.GONE);
                    mWaveformView.initForSingleSelection(mPadEditor);
                    // Runs the reset handler once the new waveform is loaded, then enables
                    // playback for the fresh recording.
                    mOnClickResetListener.onClick(null);
                    setTextButtonActive(mPlayButton);
                    checkSoundLength();
                }
            });
        }
        else{
            ToastFactory.makeText(getContext(), lastErrorMessage, Toast.LENGTH_LONG).show();
            File f = new File(mRecordPath);
            if(f.exists())
                f.delete();
        }
    }

    public void setPadEditorInstance(PadEditor editor){
        mPadEditor = editor;
    }

    public void setRecordPath(String recordPath){
        mRecordPath = recordPath;
    }

    @Override
    public boolean onBackPressed(int keyCode) {
        // Without a pad editor there is nothing to close, so the key press is left to other
        // handlers.
        if(mPadEditor == null)
            return false;

        if(mAudioRecordingThread != null){
            mAudioRecordingThread.close();

            try {
                mAudioRecordingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Drops any queued label updates, toasts or stopRecord calls from the recording thread so
        // they do not run after the fragment is hidden.
        mHandler.removeCallbacksAndMessages(null);
        mPadEditor.hideCurrentFragment();
        return true;
    }

    /**
     * Each stereo 16-bit frame takes 4 bytes, and the RIFF size is the data size plus the 36
     * header bytes that follow the RIFF size field. For example, 1000 frames give a data size of
     * 4000 and a RIFF size of 4036. Offset 4 holds the RIFF size and offset 40 holds the data
     * chunk size in a 44-byte header. This overwrites the frame count that was declared when the
     * WavFile was created.
     */
    private void fixWavFileActualLength(int frameCount) throws IOException {
        long dataSizeBytes = frameCount * 4;
        long totalSize = dataSizeBytes + 36;
        int size = 4;
        byte[] scratch = new byte[4];
        WavFile.putLE(totalSize, scratch, 0, size);

        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(mRecordPath, "rw");
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        try {

            //write riff size
            f.seek(4);
            // scratch is reused: it holds the RIFF size here and the data size below.
            f.write(scratch);

            //write data size
            WavFile.putLE(dataSizeBytes, scratch, 0, size);
            f.seek(40);
            f.write(scratch);

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            f.close();
        }
    }

    @Override
    public void onPause() {
        // A forced stop discards whatever was being recorded when the view pauses.
        stopRecord(true);
    }

    private class AudioRecordingThread extends Thread {

        private static final int UI_UPDATE_INTERVAL_MS = 100;
        private static final int MEMORY_MESSAGE_UPDATE_COUNT = 10;

        /**
         * Set from the UI thread by close() and polled by the loop, hence volatile.
         */
        private volatile boolean mIsStopped = false;
        /**
         * stopRecord reads this only after join() returns, and join makes the thread's write
         * visible.
         */
        private String mLastErrorString = null;
        private WavFile mWavFile;
        private boolean mWarningShown = false;
        /**
         * Starts at the limit, so the first storage check is logged.
         */
        private int mFreeSpaceMessageCounter = MEMORY_MESSAGE_UPDATE_COUNT;

        private int[] mWavBuffer;


        /**
         * The caller does not need to call start(); constructing the object begins recording.
         */
        private AudioRecordingThread(){
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            start();
        }

        public void run() {
            MiscUtils.log("Started audio recording thread", false);

            AudioRecord record = null;
            int frameCount = 0;

            try {
                int[] mSampleRates = new int[] {
                    44100, 48000, 22050, 16000, 11025, 8000
                };

                int sampleRate = 0;
                // AudioRecord.getMinBufferSize returns a negative error code for unsupported
                // settings, so the first rate with a positive size is chosen, trying 44100 first.
                for (int rate : mSampleRates) {
                    int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    if (bufferSize > 0) {
                        MiscUtils.log("Detected supported mic icon_top_menu_record_inactive sample rate: " + rate, false);
                        sampleRate = rate;
                        break;
                    }
                }

                if (sampleRate == 0){
                    riseError(getResources().getString(R.string.mic_record_error_format_not_supported));
                }

                MiscUtils.log("Trying to start mic icon_top_menu_record_inactive. Record path is: " + mRecordPath, false);
                // Declared with a large frame count; fixWavFileActualLength replaces the sizes
                // with the real ones once recording ends.
                mWavFile = WavFile.newWavFile(new File(mRecordPath), 2,
                        Constants.LDP_SAMPLE_RATE * 14400,
                        16,
                        Constants.LDP_SAMPLE_RATE);

                int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                        AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

                record = new AudioRecord(AudioSource.MIC, sampleRate,
                        AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
                record.startRecording();

                MiscUtils.log("Entering sound icon_top_menu_record_inactive loop", false);
                // minBufferSize is in bytes and each short is 2 bytes. For example, 3584 bytes
                // give 1792 shorts.
                short[] buffer = new short[minBufferSize / 2];
                // Sized for the upsampled output. Only half of buffer is read per call, so each
                // read yields at most a quarter of this array's length in 44100 Hz frames, well
                // within its capacity.
                mWavBuffer = new int[(int)((minBufferSize / 2) * (44100f / (float)sampleRate))];
                long startT = SystemClock.elapsedRealtime();

                long t2 = startT;
                final long t0 = startT;

                while (!mIsStopped){

                    // r counts shorts, so r/2 is the number of interleaved stereo frames.
                    int r = record.read(buffer, 0, buffer.length / 2);
                    if(r > 0){
                        int frames44100 = calc44100HzFrames(buffer, r/2, sampleRate);
                        mWavFile.writeFrames(mWavBuffer, frames44100);
                        frameCount += frames44100;
                    }

                    long t1 = SystemClock.elapsedRealtime();
                    // UI updates and storage checks run at most about every 100 ms, not on every
                    // read.
                    if(t1 - t2 > UI_UPDATE_INTERVAL_MS) {
                        t2 = t1;
                        final long recordTime = (t1 - t0);

                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mTimeLabel.setText(MiscUtils.msToMinSecMillisTime(recordTime));
                            }
                        });

                        long freeSpaceBytes = mStorageFile.getUsableSpace();

                        mFreeSpaceMessageCounter++;
                        if (mFreeSpaceMessageCounter >= MEMORY_MESSAGE_UPDATE_COUNT){
                            mFreeSpaceMessageCounter = 0;
                            MiscUtils.log("Recording... free space is: " + freeSpaceBytes/1024/1024 + " mb", false);
                        }

                        // When space is critical, the toast and a non-forced stop are posted, so
                        // the partial recording is kept and loaded, and the loop exits at once.
                        if (freeSpaceBytes < MemoryMeasuringThread.CRITICAL_SIZE) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastFactory.makeText(getContext(), getContext().getString(com.calrozo.sellebex24soundlibrary.R.string.free_storage_low_stop), Toast.LENGTH_LONG).show();
                                    stopRecord(false);
                                }
                            });
                            mIsStopped = true;
                        } else if (freeSpaceBytes < MemoryMeasuringThread.SIX_MINUTES) {
                            // The low-space warning is shown only once per recording.
                            if (!mWarningShown) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastFactory.makeText(getContext(), getContext().getString(com.calrozo.sellebex24soundlibrary.R.string.free_storage_low_warning), Toast.LENGTH_LONG).show();
                                    }
                                });
                                mWarningShown = true;
                            }
                        }
                    }

                }

                MiscUtils.log("Exited sound icon_top_menu_record_inactive loop. Frame count: " + frameCount, false);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while setting up or recording stores the message and posts a forced
                // stop, which deletes the file.
                riseError(getResources().getString(R.string.mic_record_error_exception, TextUtils.getErrorMessageFromException(e)));
            }finally {
                // Runs before join() returns, so the microphone is released before stopRecord
                // continues.
                if(record != null) {
                    try {
                        record.stop();
                        record.release();
                    } catch (Exception e) {
                        riseError(getResources().getString(R.string.mic_record_error_exception, TextUtils.getErrorMessageFromException(e)));
                    }
                }
                if(mWavFile != null){
                    try {
                        mWavFile.close();
                        // Must follow close() so the header is patched in the finished file.
                        fixWavFileActualLength(frameCount);
                    } catch (IOException e) {
                        e.printStackTrace();
                        riseError(getResources().getString(R.string.mic_record_error_exception, TextUtils.getErrorMessageFromException(e)));
                    }
                }
            }


        }

        private void close(){
            mIsStopped = true;
        }

        private String getLastErrorMessage(){
            return mLastErrorString;
        }

        /**
         * Posting to the handler keeps stopRecord on the UI thread. If a stop is already under
         * way, the posted call returns early.
         */
        private void riseError(String message){
            mLastErrorString = message;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopRecord(true);
                }
            });
        }

        /**
         * Nearest-sample resampling by truncation: output frame i copies source frame (int)(i /
         * ratio), with k = 2 interleaved channels. At 22050 Hz the ratio is 2, so every source
         * frame appears twice. At 48000 Hz, 100 frames give (int)91.875 = 91 output frames, and
         * some source frames are skipped. The result is written into mWavBuffer, and the returned
         * count equals actualSize.
         */
        private int calc44100HzFrames(short[] buffer, int frames, int sourceSampleRate){
            int k = 2;

            int dstSampleFrames = 0;
            float N = (float)sourceSampleRate;
            float ratio = 44100f / N;
            int actualSize = (int)((float)frames * ratio);

            for(int i=0; i< actualSize; i++) {
                int srcSampleNum = (int)((float)i / ratio);
                mWavBuffer[i*k] = (int)buffer[srcSampleNum*k];
                mWavBuffer[i*k+1] = (int)buffer[srcSampleNum*k+1];

                dstSampleFrames++;
            }

            return dstSampleFrames;
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            // The first layout pass starts waveform setup. The next pass hides the loading overlay
            // and removes this listener, so it stops receiving callbacks.
            if (!mIsLayoutDone) {
                mIsLayoutDone = true;
                tryInitLayout(mInitWaveformView);
            } else {
                if (mIsLayoutDone) {
                    mLoadingOverlay.setVisibility(View.GONE);

                    ViewTreeObserver obs = getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
                }
            }
        }
    };
}
