/*
 * Downloads a URL's body over HttpURLConnection as a Bitmap, as text, or as raw bytes saved to a
 * cache entry or a file. Static helpers do the blocking network work. The instance methods run a
 * helper inside one AsyncTask, store its result in a field from onPostExecute, and then run the
 * caller's Runnable, which reads the result through getDownloadedBitmap, getDownloadedString or
 * isError. An instance starts at most one task, because mRunningTask stays set once assigned.
 */
package com.calrozo.sellebex24baseapp.selleBexAppStructure.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.calrozo.sellebex24baseapp.selleBexAppStructure.StorageBitmapCache;
import com.calrozo.sellebex24constants.MiscUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleFileDownloader {
    private String mDownloadedString = null;
    private Bitmap mDownloadedBitmap = null;
    /**
     * Set when the first download starts and never cleared, so every later download call on this
     * instance only logs and returns.
     */
    private AsyncTask<Void, Void, Boolean> mRunningTask = null;
    private Runnable mBgThreadRunnable = null;
    /**
     * Set only by downloadBitmapDirectlyToFile and its background task; the bitmap and text
     * downloads report failure through a null result instead.
     */
    private boolean mIsError = false;

    /*
     * returns true if SUCCESS
     */
    public static boolean downloadBinaryFileToCacheAsync(String inputUrl, String outputName) {

        // Starts true and is switched to false by a failed cache save, an exception while
        // connecting or reading, or an exception while closing the stream. A download that
        // succeeds but fails to close still reports false.
        boolean result = true;

        URL url;
        InputStream inputStream = null;

        try {
            url = new URL(inputUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            inputStream = connection.getInputStream();
            // The stream is passed to the cache but still closed by this method's finally block,
            // so the input stream always belongs to this method.
            if (!StorageBitmapCache.saveStreamToCache(outputName, inputStream)) {
                result = false;
            }
        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
            result = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                    result = false;
                }
            }
        }

        return result;
    }

    /*
     * returns true if SUCCESS
     */
    public static boolean downloadBinaryFileToFileAsync(String inputUrl, String outputFileName) {
        // Blocks the calling thread for the whole transfer, so it must run off the UI thread, as
        // the background task in downloadBitmapDirectlyToFile does.
        boolean result = true;
        URL url;
        InputStream inputStream = null;

        try {
            url = new URL(inputUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            inputStream = connection.getInputStream();

            FileOutputStream fileOutputStream = null;

            // The inner try keeps write and file-open errors apart from connection errors, so the
            // output file is closed before the outer finally closes the input stream.
            try {
                fileOutputStream = new FileOutputStream(outputFileName);
                byte[] buffer = new byte[1024];
                int byteCount = 0;

                // Read bytes to the Buffer until there is nothing left to read.
                while ((byteCount = inputStream.read(buffer)) != -1) {
                    // Only byteCount bytes are written, so a short final read is not padded; a
                    // 2500-byte body is written as 1024, 1024 and 452 bytes.
                    fileOutputStream.write(buffer, 0, byteCount);
                }
            } catch (Exception e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                e.printStackTrace();
                result = false;
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        MiscUtils.log("Exception: " + e.getMessage(), true);
                        e.printStackTrace();
                        result = false;
                    }
                }
            }
        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
            result = false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                    result = false;
                }
            }
        }

        return result;
    }


    /**
     * Returns null if the connection or read throws, or if BitmapFactory cannot decode the bytes,
     * so callers cannot tell a network failure from bad image data.
     */
    private Bitmap downloadBitmapRequest(String inputUrl) {
        URL url;
        Bitmap resultBitmap = null;
        InputStream inputStream = null;

        try {
            url = new URL(inputUrl);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            inputStream = connection.getInputStream();
            resultBitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            }
        }
        return resultBitmap;
    }

    public static String downloadTextFileRequest(String url) {
        String result = null;
        InputStream inputStream;
        BufferedReader bufferedReader = null;

        try {
            URL urlObj = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
            // getInputStream opens the connection implicitly, so no explicit connect call is
            // needed here.
            inputStream = urlConnection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            StringBuffer stringBuffer = new StringBuffer();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line terminators and each line is re-terminated with "\n", so
                // "a\r\nb" comes back as "a\nb\n". The result always ends with a newline unless
                // the body is empty.
                stringBuffer.append(line + "\n");
            }
            result = stringBuffer.toString();
        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    // Closing the reader also closes the wrapped connection stream.
                    bufferedReader.close();
                } catch (Exception e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public void downloadBitmap(
            final Runnable onDownloadCompletedRunnable,
            final String url) {
        if (mRunningTask != null) {
            MiscUtils.log(
                    "Programmer error: should not use one instance of"
                            + "SimpleFileDownloader to download more than one file!", true);
        } else {
            mRunningTask = new AsyncTask<Void, Void, Boolean>() {
                Bitmap resultBitmap = null;
                @Override
                protected Boolean doInBackground(Void... voids) {
                    // Lowering the priority keeps the download from competing with the UI thread
                    // for CPU.
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                    resultBitmap = downloadBitmapRequest(url);

                    // Always returns true; a failure shows up only as a null bitmap after
                    // completion.
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // onPostExecute runs on the UI thread, so the field is set before the callback
                    // reads it through getDownloadedBitmap.
                    mDownloadedBitmap = resultBitmap;
                    onDownloadCompletedRunnable.run();
                }
            };
            MiscUtils.executeAsyncTaskParallel(mRunningTask);
        }
    }

    public void downloadBitmapDirectlyToCache(Runnable onDownloadCompletedRunnable, String url) {
        // The cache entry key is the URL with "temp" appended; outputFileName is unused on this
        // path.
        downloadBitmapDirectlyToFile(onDownloadCompletedRunnable, url, null, true);
    }

    public void downloadBitmapDirectlyToFile(
            final Runnable onDownloadCompletedRunnable,
            final String url,
            final String outputFileName,
            final boolean saveToCache) {
        // The error flag is cleared first so a fresh result is reported. If a task already exists,
        // the flag is set and the callback is never run, so callers should check isError right
        // after this call.
        mIsError = false;
        if (mRunningTask != null) {
            MiscUtils.log(
                    "Programmer error: should not use one instance of"
                            + "SimpleFileDownloader to download more than one file!", true);
            mIsError = true;
        } else {
            mRunningTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... voids) {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    if (saveToCache) {
                        // Any failure in the static helper, including a failed close, marks the
                        // whole download as failed.
                        if (!downloadBinaryFileToCacheAsync(url, url + "temp"))
                            mIsError = true;
                    } else {
                        if (!downloadBinaryFileToFileAsync(url, outputFileName))
                            mIsError = true;
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Nothing is decoded on this path, so the bitmap field is cleared; the caller
                    // reads the saved file or cache entry itself.
                    mDownloadedBitmap = null;
                    onDownloadCompletedRunnable.run();
                }
            };
            MiscUtils.executeAsyncTaskParallel(mRunningTask);
        }
    }

    public void downloadTextFile(final Runnable onDownloadCompletedRunnable, final String url) {
        if (mRunningTask != null) {
            MiscUtils.log(
                    "Programmer error: should not use one instance of"
                            + "SimpleFileDownloader to download more than one file!", true);
        } else {
            mRunningTask = new AsyncTask<Void, Void, Boolean>() {
                String resultString = null;
                @Override
                protected Boolean doInBackground(Void... voids) {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                    resultString = downloadTextFileRequest(url);

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // Null when downloadTextFileRequest failed, which is the only failure signal
                    // for text downloads.
                    mDownloadedString = resultString;
                    onDownloadCompletedRunnable.run();
                }
            };
            MiscUtils.executeAsyncTaskParallel(mRunningTask);
        }
    }

    public Bitmap getDownloadedBitmap() {
        return mDownloadedBitmap;
    }

    public String getDownloadedString() {
        return mDownloadedString;
    }

    public boolean isError() {
        return mIsError;
    }

    /**
     * Cancelling with interruption means AsyncTask skips onPostExecute, so the completion Runnable
     * does not run after recycle. The task reference is kept, so this instance still cannot start
     * another download.
     */
    public void recycle() {
        if (mRunningTask != null) {
            mRunningTask.cancel(true);
        }
        if (mDownloadedBitmap != null) {
            mDownloadedBitmap = null;
        }
    }
}
