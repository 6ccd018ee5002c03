/*
 * Crops a time range out of a WAV file on a background thread, applies fade-in, fade-out and
 * volume to each sample, optionally reverses the result, and then replaces the target file.
 * cropWavFile stores the parameters, opens the source and starts the thread. run converts seconds
 * to frames, reaches the start frame with skipToFrame, writes the processed range to a temporary
 * file through processFrames and, when asked, builds a reversed copy through reverseWavFile. Each
 * failure goes through riseError, which records the message, runs the completion runnable and
 * drops the context, so that runnable fires on both outcomes and should check getResultState.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;

import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.wavfiletools.WavFile;
import com.calrozo.wavfiletools.WavFileException;

import java.io.File;
import java.io.IOException;

/**
 * Each instance is single-use: cropWavFile calls start(), and a Thread can be started only once.
 */
public class WavFileCropper extends Thread{

  private String mWavFilePath = null;
  private WavFile mWavFile = null;
  private String mCroppedFileName;
  private WavFile mCroppedWavFile;
  private String mReversedFileName;
  private WavFile mReversedWavFile;
  private float mStartTime;
  private float mStopTime;
  /**
   * Becomes true only after the output has been renamed into place at the end of run; every error
   * path leaves it false.
   */
  private boolean mResult = false;
  private Context mContext;
  private Runnable mOnCompleteRunnable = null;
  /**
   * Frames per read and write chunk; also the window size that reverseWavFile steps back by.
   */
  private final int bufferSize = 1024;
  private String mErrorString;
  private String mDefaultFileNameErrorString;
  private final String reversedPostfix = "_reversed.tmp";
  private final String croppedPostfix = ".tmp";
  private float mFadeIn, mFadeOut, mVolume;
  private boolean mIsReverse;
  
  public WavFileCropper(String wavFilePath, Context context) {
    this.mContext = context;
    this.mWavFilePath = wavFilePath;
  }
  
  @Override
  public void run() {
    
    // A span longer than checkFragmentLength allows is rejected before any file is touched.
    if (!checkFragmentLength(mStartTime, mStopTime)) {
      riseError(mContext.getString(R.string.sample_is_too_long));
      return;
    }

    if (mWavFile == null) {
      riseError(mContext.getString(R.string.wav_read_error));
      return;
    }

    // Seconds become frames: mStartTime / (frames / rate) * frames reduces to mStartTime * rate,
    // so at 44100 Hz a start of 1.5 s and a stop of 2.0 s give frames 66150 and 88200.
    float length = (float)mWavFile.getNumFrames();
    float lengthInSec = length / mWavFile.getSampleRate();
    float startTime = (float)mStartTime / lengthInSec * length;
    float stopTime = (float)mStopTime / lengthInSec * length;

    long timeStartFrame = (long)startTime;
    // The end frame is one before the stop frame; numFrames below is end minus start, 88199 -
    // 66150 = 22049 in that example.
    long timeEndFrame = (long)stopTime - 1;
    
    // The start is reached by reading and discarding frames from the beginning; skipToFrame has
    // already reported any error, so only the result is set here.
    if(!skipToFrame(mWavFile, timeStartFrame))
    {
      mResult = false;
      return;
    }

    // The reversed name must be built before the .tmp postfix is appended: target x.wav gives
    // x.wav_reversed.tmp and x.wav.tmp, and the final rename strips .tmp again to get x.wav.
    mReversedFileName = mCroppedFileName + reversedPostfix;
    mCroppedFileName += croppedPostfix;

    File fileToWrite = new File(mCroppedFileName);

    // A leftover temporary file from an earlier crop is removed so that createNewFile can succeed.
    if (fileToWrite.exists()) {
      if (!fileToWrite.delete()) {
        riseError(mContext.getString(R.string.error_overwrite_file_param, mCroppedFileName));
        return;
      }
    }

    try {
      if (!fileToWrite.createNewFile()) {
        riseError(mContext.getString(R.string.error_create_new_file, mDefaultFileNameErrorString));
        return;
      }
    } catch (IOException e) {
      e.printStackTrace();
      riseError(mContext.getString(R.string.error_create_new_file, e.getMessage()));
      return;
    }

    long numFrames = timeEndFrame - timeStartFrame;

    try {
      // The output is always written as 2 channels, 16-bit, 44100 Hz, whatever the source format.
      mCroppedWavFile = WavFile.newWavFile(fileToWrite, 2, numFrames, 16, 44100);
    } catch (IOException | WavFileException e) {
      e.printStackTrace();
      riseError(mContext.getString(R.string.error_write_file, e.getMessage()));
      return;
    }

    if (!processFrames(numFrames)) {
      mResult = false;
      return;
    }

    // reverseWavFile returns nothing; a non-null mErrorString is how its failure is detected, and
    // riseError has then already run the callback.
    if (mIsReverse) {
      reverseWavFile();
      if (mErrorString != null)
        return;
    }

    // Removing the .tmp postfix recovers the target name, which the chosen temporary file then
    // replaces by rename.
    String originalWavFileName = mCroppedFileName.substring(0, mCroppedFileName.length() - croppedPostfix.length());
    File originalWavFile = new File(originalWavFileName);

    File wavToRenameFile;

    if (mIsReverse)
      wavToRenameFile = new File(mReversedFileName);
    else
      wavToRenameFile = new File(mCroppedFileName);

    if (!wavToRenameFile.renameTo(originalWavFile)) {
      riseError(mContext.getString(R.string.error_write_file, originalWavFileName));
      return;
    }

    mResult = true;
    // The context is dropped before the callback, and the runnable is called without a null check,
    // so a completion runnable is required on this path.
    mContext = null;
    mOnCompleteRunnable.run();
  }

  /**
   * The source is opened on the caller's thread, and the worker starts only if that succeeds;
   * fadeIn, fadeOut and volume are later applied per sample by processAudioValue, and fileName is
   * the target path.
   */
  public void cropWavFile(float startTimeSec, float stopTimeSec, float fadeIn, float fadeOut, float volume, boolean isReverse, String fileName, Runnable onCompleteRunnable, String defaultErrorString) {
    mDefaultFileNameErrorString = defaultErrorString;
    this.mStartTime = startTimeSec;
    this.mStopTime = stopTimeSec;
    this.mCroppedFileName = fileName;
    this.mOnCompleteRunnable = onCompleteRunnable;
    this.mFadeIn = fadeIn;
    this.mFadeOut = fadeOut;
    this.mVolume = volume;
    this.mIsReverse = isReverse;

    try {
      mWavFile = WavFile.openWavFile(new File(mWavFilePath), true, true);
    } catch (IOException | WavFileException e) {
      e.printStackTrace();
      riseError(mContext.getString(R.string.wav_read_error_param, e.getMessage()));
      // The error is reported; the worker must not run, as riseError has dropped the context.
      return;
    }

    start();
  }
  
  /**
   * Walks the cropped file backwards in windows of bufferSize frames: each pass reopens it, reads
   * forward to the window start and writes that window reversed. With 2500 frames, curFrame starts
   * at 2499 and windows start at 1475, then 451; curFrame then drops to -573, and the last pass
   * reads 1024 - 573 = 451 frames from the start.
   */
  private void reverseWavFile() {
    try {
      mCroppedWavFile = WavFile.openWavFile(new File(mCroppedFileName), true, false);
      long numFrames = mCroppedWavFile.getNumFrames();

      File fileToWrite = new File(mReversedFileName);

      if (fileToWrite.exists()) {
        if (!fileToWrite.delete()) {
          riseError(mContext.getString(R.string.error_overwrite_file_param, mReversedFileName));
          return;
        }
      }

      // The reversed file gets the same frame count and fixed format; the cropped file is closed
      // because each pass reopens it.
      mReversedWavFile = WavFile.newWavFile(fileToWrite, 2, numFrames, 16, 44100);
      mCroppedWavFile.close();

      long curFrame = numFrames - 1;

      while (curFrame > 0) {
        curFrame -= bufferSize;
        // Reopening restarts reading at frame 0, which skipToFrame needs because it only advances
        // by reading.
        mCroppedWavFile = WavFile.openWavFile(new File(mCroppedFileName), true, true);
        
        if (curFrame > 0) {
          if (!skipToFrame(mCroppedWavFile, curFrame) || !reverseFrames(bufferSize))
            return;
        }
        else {
          if (!reverseFrames(bufferSize + curFrame))
            return;
        }
        
        mCroppedWavFile.close();
      }

      mReversedWavFile.close();

    } catch (IOException | WavFileException e) {
      e.printStackTrace();
      riseError(mContext.getString(R.string.error_write_file, e.getMessage()));
    }
  }

  /**
   * Reads and discards timeStartFrame frames in bufferSize chunks plus one remainder, so 66150
   * frames is 64 reads of 1024 (65536) and one of 614. Returns false after reporting any read
   * error.
   */
  private boolean skipToFrame(WavFile wavfile, long timeStartFrame) {
    long buffersToSkip = timeStartFrame / bufferSize;
    int lastBufferSize = (int)(timeStartFrame - buffersToSkip * bufferSize);
    int sampleBuffer[][] = new int[2][bufferSize];

    try {
      for (long i = 0; i < buffersToSkip; i++) {
        wavfile.readFrames(sampleBuffer, bufferSize);
      }

      if (lastBufferSize > 0)
        wavfile.readFrames(sampleBuffer, lastBufferSize);

    } catch (IOException | WavFileException e) {
      e.printStackTrace();
      riseError(mContext.getString(R.string.error_crop_file, e.getMessage()));
      return false;
    }

    return true;
  }

  /**
   * Copies numFrames frames from the source to the cropped file, passing each left and right
   * sample through processAudioValue. It then closes both files so the cropped file is complete
   * before reversing reopens it. For example, 22049 frames are 21 full buffers (21504) and a final
   * 545.
   */
  private boolean processFrames(long numFrames) {
    long buffersToWrite = numFrames / bufferSize;
    int lastBufferSize = (int)(numFrames - buffersToWrite * bufferSize);
    int sampleBuffer[][] = new int[2][bufferSize];
    // Counts frames across all buffers, so fade progress runs from 0 at the first cropped frame
    // toward 1 at the last.
    int curReadingFrame = 0;
    long totalFrames = numFrames;

    try {
      for (long i = 0; i < buffersToWrite; i++) {
        mWavFile.readFrames(sampleBuffer, bufferSize);

        for (int curBufferFrame = 0; curBufferFrame < bufferSize; curBufferFrame++) {
          sampleBuffer[0][curBufferFrame] = processAudioValue(curReadingFrame, totalFrames, sampleBuffer[0][curBufferFrame]);
          sampleBuffer[1][curBufferFrame] = processAudioValue(curReadingFrame, totalFrames, sampleBuffer[1][curBufferFrame]);
          curReadingFrame++;
        }

        mCroppedWavFile.writeFrames(sampleBuffer, bufferSize);
      }

      if (lastBufferSize > 0) {
        mWavFile.readFrames(sampleBuffer, lastBufferSize);

        for (int curBufferFrame = 0; curBufferFrame < lastBufferSize; curBufferFrame++) {
          sampleBuffer[0][curBufferFrame] = processAudioValue(curReadingFrame, totalFrames, sampleBuffer[0][curBufferFrame]);
          sampleBuffer[1][curBufferFrame] = processAudioValue(curReadingFrame, totalFrames, sampleBuffer[1][curBufferFrame]);
          curReadingFrame++;
        }

        mCroppedWavFile.writeFrames(sampleBuffer, lastBufferSize);
      }

      mCroppedWavFile.close();
      mWavFile.close();
    } catch (IOException | WavFileException e) {
      e.printStackTrace();
      riseError(mContext.getString(R.string.error_crop_file, e.getMessage()));
      return false;
    }

    return true;
  }

  /**
   * Reads numFrames frames from mCroppedWavFile and writes them to mReversedWavFile,
   * reversing the frame order within each buffer
   *
   * @return true on success
   */
  private boolean reverseFrames(long numFrames) {
    long buffersToWrite = numFrames / bufferSize;
    int lastBufferSize = (int)(numFrames - buffersToWrite * bufferSize);

    int sampleBufferReversed[][] = new int[2][bufferSize];
    int sampleBuffer[][] = new int[2][bufferSize];

    try {
      for (long i = 0; i < buffersToWrite; i++) {
        mCroppedWavFile.readFrames(sampleBuffer, bufferSize);

        //reverse
        for (int curBufferFrame = 0; curBufferFrame < bufferSize; curBufferFrame++) {
          // Mirror index within the buffer: position 0 takes frame 1023, and position 1023 takes
          // frame 0.
          sampleBufferReversed[0][curBufferFrame] = sampleBuffer[0][bufferSize - curBufferFrame - 1];
          sampleBufferReversed[1][curBufferFrame] = sampleBuffer[1][bufferSize - curBufferFrame - 1];
        }

        mReversedWavFile.writeFrames(sampleBufferReversed, bufferSize);
      }

      if (lastBufferSize > 0) {
        mCroppedWavFile.readFrames(sampleBuffer, lastBufferSize);

        //reverse
        for (int curBufferFrame = 0; curBufferFrame < lastBufferSize; curBufferFrame++) {
          // The remainder mirrors around its own length, so only the frames actually read are
          // swapped.
          sampleBufferReversed[0][curBufferFrame] = sampleBuffer[0][lastBufferSize - curBufferFrame - 1];
          sampleBufferReversed[1][curBufferFrame] = sampleBuffer[1][lastBufferSize - curBufferFrame - 1];
        }

        mReversedWavFile.writeFrames(sampleBufferReversed, lastBufferSize);
      }

    } catch (IOException | WavFileException e) {
      e.printStackTrace();
      riseError(mContext.getString(R.string.error_crop_file, e.getMessage()));
      return false;
    }

    return true;
  }

  /**
   * Divides a 16-bit sample by Short.MAX_VALUE, passes it with the crop progress and fade lengths
   * to WaveformView.processFadeInOutValue, then applies mVolume and scales back. If the fade
   * leaves a sample of 32767 (1.0) unchanged and volume is 0.5, the result is (int)(0.5 * 32767) =
   * 16383.
   */
  private int processAudioValue(long currentFrame, long totalFrames, int audioValue) {
    double normalizedAudioValue = (double)audioValue / Short.MAX_VALUE;
    double currentProgress = (double)currentFrame / (double)totalFrames;
    double processedValue = WaveformView.processFadeInOutValue(normalizedAudioValue, (float)currentProgress, mFadeIn, mFadeOut, 0, 1);
    return (int)(processedValue * mVolume * Short.MAX_VALUE);
  }
  
  /**
   * Logs the message, marks failure, stores the message for getErrorMessage, runs the completion
   * runnable if one is set, and then nulls the context; each caller returns right after it.
   */
  private void riseError(String message) {
    MiscUtils.log(message, true);
    mResult = false;
    mErrorString = message;
    if (mOnCompleteRunnable != null)
      mOnCompleteRunnable.run();
    mContext = null;
  }
  
  /**
   * Stays false until run finishes the rename; read it once the completion runnable has been
   * invoked.
   */
  public boolean getResultState() {
    return mResult;
  }
  
  public String getErrorMessage() {
    return mErrorString;
  }

  /**
   * True when the span is at most 5.669 seconds; a stop before the start gives a negative span,
   * which also passes.
   */
  public static boolean checkFragmentLength(float timeStartSec, float timeStopSec) {
    return ( timeStopSec - timeStartSec) <= 5.669F;
  }
}
