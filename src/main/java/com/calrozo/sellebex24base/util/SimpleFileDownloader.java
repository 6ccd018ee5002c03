/*
 * Fetches a URL over HttpURLConnection as text, as a decoded Bitmap, or as raw bytes written to a
 * file path or to StorageBitmapCache. The static request methods block the calling thread, log any
 * failure and report it as a null or false result. The instance methods wrap these calls in an
 * AsyncTask started through MiscUtils.executeAsyncTaskParallel, store the outcome in fields in
 * onPostExecute on the main thread, and then run the caller's Runnable. An instance keeps the
 * first task it starts in mRunningTask and never clears it, so each instance serves exactly one
 * download, and the getters and isError are meant to be read inside the completion Runnable.
 */
package com.calrozo.sellebex24base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleFileDownloader {
    /**
     * Filled on the main thread in onPostExecute; it is null before completion and when the text
     * request failed.
     */
    private String mDownloadedString = null;
    /**
     * Set by downloadBitmap on completion, and cleared again by recycle and by the direct-to-file
     * download.
     */
    private Bitmap mDownloadedBitmap = null;

    /**
     * Becomes non-null once any download starts, and its presence is what rejects a second
     * download on the same instance; recycle cancels it.
     */
    private AsyncTask<Void, Void, Boolean> mRunningTask = null;
    private Runnable mBgThreadRunnable = null;

    /**
     * Reset at the start of downloadBitmapDirectlyToFile and set from its background work; the
     * text and bitmap downloads never touch it.
     */
    private boolean mIsError = false;

    /**
     * A task cancelled while still pending gets onCancelled instead of onPostExecute, so its
     * completion Runnable never runs and no result field is filled; the bitmap reference is only
     * dropped here, not recycled.
     */
    public void recycle() {
        if (mRunningTask != null) {
            mRunningTask.cancel(true);
        }

        if (mDownloadedBitmap != null) {
            mDownloadedBitmap = null;
        }
    }

    /**
     * Runs on the calling thread and streams the response body into the cache entry named by
     * saveUrl. It returns false when connecting fails, when the cache write fails, or when closing
     * the stream fails, so a close failure can turn a successful write into false.
     */
    public static boolean downloadBinaryFileToCacheAsync (String _url, String saveUrl) {
        boolean isSuccess = true;
        InputStream input = null;

        try {
            URL url = new URL(_url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            input = connection.getInputStream();
            if (!StorageBitmapCache.saveStreamToCache(saveUrl, input)) {
                isSuccess = false;
            }
        } catch (Exception e) {
            MiscUtils.logException(e);
            isSuccess = false;
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                MiscUtils.logException(e);
                isSuccess = false;
                e.printStackTrace();
            }
        }

        return isSuccess;
    }

    /**
     * Follows the same flow as the cache variant but copies the body in 1 KB chunks to savePath
     * itself. The inner finally closes the file even when reading fails, while the outer finally
     * closes the network stream. A missing parent folder makes FileOutputStream throw, which
     * yields false.
     */
    public static boolean downloadBinaryFileToFileAsync (String _url, String savePath) {
        boolean isSuccess = true;
        InputStream input = null;

        try {
            URL url = new URL(_url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            input = connection.getInputStream();
            FileOutputStream out = null;

            try {
                out = new FileOutputStream(savePath);
                int bytesRead = -1;
                byte[] buffer = new byte[1024];
                while ((bytesRead = input.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            } catch (Exception e) {
                MiscUtils.logException(e);
                isSuccess = false;
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        isSuccess = false;
                    }
                }
            }
        } catch (Exception e) {
            MiscUtils.logException(e);
            e.printStackTrace();
            isSuccess = false;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                MiscUtils.logException(e);
                isSuccess = false;
                e.printStackTrace();
            }
        }

        return isSuccess;
    }

    /**
     * Returns null on any connection failure, and also when the body is not a decodable image,
     * because decodeStream returns null rather than throwing.
     */
    private Bitmap downloadBitmapRequest (String _url) {
        InputStream input = null;
        Bitmap result = null;

        try {
            URL url = new URL(_url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            input = connection.getInputStream();
            result = BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            MiscUtils.logException(e);
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
                MiscUtils.logException(e);
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * getInputStream opens the connection itself and throws on an HTTP error status, so every
     * failure yields null, while an empty body yields an empty string. readLine strips CR and LF
     * and each line gets one \n, so a body "a\r\nb" becomes "a\nb\n". The text is decoded with the
     * platform default charset.
     */
    public static String downloadTextFileRequest (String _url) {
        BufferedReader inputReader = null;
        String res = null;
        try {
            URL url = new URL(_url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            InputStream inputStream = urlConnection.getInputStream();
            inputReader = new BufferedReader (new InputStreamReader(inputStream));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = inputReader.readLine()) != null)
                response.append(inputLine + "\n");

            res = response.toString();
        } catch (Exception e) {
            MiscUtils.logException(e);
            e.printStackTrace();
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (Exception e) {
                    MiscUtils.logException(e);
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    public String getDownloadedString () {
        return mDownloadedString;
    }

    public Bitmap getDownloadedBitmap () {
        return mDownloadedBitmap;
    }

    /**
     * A second call on the same instance is only logged, and its Runnable never runs. The
     * background step always returns true, so a failure shows only as getDownloadedString
     * returning null inside the callback.
     */
    public void downloadTextFile (final Runnable onDownloadCompletedRunnable, final String url) {
        if (mRunningTask != null) {
            MiscUtils.log("Programmer error: should not use one instance of" +
                    "SimpleFileDownloader to download more than one file!", true);
        } else {
            mRunningTask = new AsyncTask<Void, Void, Boolean>() {
                String resultString = null;

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Lowering the priority makes the parallel download threads compete less with
                    // the UI thread.
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    resultString = downloadTextFileRequest(url);
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    mDownloadedString = resultString;
                    onDownloadCompletedRunnable.run();
                }
            };
            MiscUtils.executeAsyncTaskParallel(mRunningTask);
        }
    }

    /**
     * Follows the same contract as downloadTextFile; getDownloadedBitmap is null when either the
     * fetch or the decoding failed.
     */
    public void downloadBitmap (final Runnable onDownloadCompletedRunnable, final String url) {
        if (mRunningTask != null) {
            MiscUtils.log("Programmer error: should not use one instance of" +
                    "SimpleFileDownloader to download more than one file!", true);
        } else {
            mRunningTask = new AsyncTask<Void, Void, Boolean>() {
                Bitmap resultBitmap = null;

                @Override
                protected Boolean doInBackground(Void... params) {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    resultBitmap = downloadBitmapRequest(url);
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    mDownloadedBitmap = resultBitmap;
                    onDownloadCompletedRunnable.run();
                }
            };
            MiscUtils.executeAsyncTaskParallel(mRunningTask);
        }
    }

    /**
     * Unlike the other two downloads, the completion Runnable runs whether or not the download
     * succeeded, so the caller must check isError inside it. A rejected second call sets the error
     * flag but never runs the Runnable. When saveToCache is true, filePath is ignored.
     */
    public void downloadBitmapDirectlyToFile (final Runnable onDownloadCompletedRunnable,
                                   final String url, final String filePath, final boolean saveToCache) {
        mIsError = false;
        if (mRunningTask != null) {
            MiscUtils.log("Programmer error: should not use one instance of" +
                    "SimpleFileDownloader to download more than one file!", true);
            mIsError = true;
        } else {
            mRunningTask = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                    if (saveToCache) {
                        // The body goes to the cache entry for url plus "temp", the name that
                        // StorageBitmapCache.renameTempBitmapInCache maps back to the entry for
                        // url.
                        if (!downloadBinaryFileToCacheAsync(url, url +"temp")) {
                            mIsError = true;
                        }
                    } else {
                        if (!downloadBinaryFileToFileAsync(url, filePath)) {
                            mIsError = true;
                        }
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // No bitmap is kept in memory for this mode; the data exists only in the
                    // written file.
                    mDownloadedBitmap = null;
                    onDownloadCompletedRunnable.run();
                }
            };
            MiscUtils.executeAsyncTaskParallel(mRunningTask);
        }
    }

    public void downloadBitmapDirectlyToCache (final Runnable onDownloadCompletedRunnable,
                                   final String url) {
        // The null path is never used, because saveToCache is true.
        downloadBitmapDirectlyToFile(onDownloadCompletedRunnable, url, null, true);
    }

    public boolean isError () {
        return mIsError;
    }
}
