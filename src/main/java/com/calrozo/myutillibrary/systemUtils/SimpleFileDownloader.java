/*
 * Downloads files over HTTP, either with static helpers that block the calling thread or through
 * an instance that runs one AsyncTask. downloadTextFile, downloadBitmap and
 * downloadBitmapDirectlyToFile each build a task, store it in mRunningTask and hand it to
 * MyThreadPool. The background step lowers thread priority and calls a blocking request method.
 * onPostExecute then stores the result in a field and runs the caller's Runnable, after which
 * callers read getDownloadedString, getDownloadedBitmap or isError. mRunningTask is never cleared,
 * so an instance serves one download, and recycle cancels it so the Runnable is skipped.
 */
package com.calrozo.myutillibrary.systemUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.calrozo.sellebex24configs.StorageBitmapCache;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleFileDownloader {

    /**
     * Assigned in downloadTextFile's onPostExecute; stays null until then, and is null after a
     * failed request.
     */
    private String mDownloadedString;
    /**
     * Assigned in downloadBitmap's onPostExecute and set to null by downloadBitmapDirectlyToFile,
     * since that path never decodes the image.
     */
    private Bitmap mDownloadedBitmap;
    /**
     * Non-null once any download method has been called; it acts as the one-download-per-instance
     * guard and is what recycle cancels.
     */
    private AsyncTask<Void, Void, Boolean> mRunningTask;
    private Runnable mBgThreadRunnable;
    /**
     * Written on the background thread by downloadBitmapDirectlyToFile and meant to be read
     * through isError after the completion Runnable runs.
     */
    private boolean mIsError;

    public SimpleFileDownloader() {
        mRunningTask = null;
        mDownloadedString = null;
        mDownloadedBitmap = null;
        mBgThreadRunnable = null;
        mIsError = false;
    }

    //call this function to prevent callback excecution!
    public void recycle() {
        if (mRunningTask != null) {
            // cancel(true) may interrupt the worker thread, and AsyncTask then calls onCancelled
            // instead of onPostExecute, so the completion Runnable never runs.
            mRunningTask.cancel(true);
        }
        // Only the reference is dropped; Bitmap.recycle is not called.
        if (mDownloadedBitmap != null) {
            mDownloadedBitmap = null;
        }
    }

    //Returns true if the file was downloaded to cache without errors
    public static boolean downloadBinaryFileToCacheAsync(String fileUrl, String saveUrl) {
        // Blocks the calling thread; ans starts true and any failure clears it: connecting, a
        // false from saveStreamToCache, or closing the stream.
        boolean ans = true;
        InputStream inputStream = null;
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();

            inputStream = conn.getInputStream();
            // saveStreamToCache consumes the stream but does not close it, so the finally block
            // below closes it.
            if (!StorageBitmapCache.saveStreamToCache(saveUrl, inputStream)) {
                ans = false;
            }

        } catch (Exception e) {
            ans = false;
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    ans = false;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            }
        }

        return ans;
    }

    /**
     * Blocks the caller and copies the response body to savePath, returning false if connecting,
     * opening, writing or closing either stream fails. The inner finally closes the file before
     * the outer finally closes the network stream.
     */
    public static boolean downloadBinaryFileToFileAsync(String fileUrl, String savePath) {
        boolean ans = true;
        InputStream inputStream = null;
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();

            inputStream = conn.getInputStream();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(savePath);

                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int len = 0;
                // read returns -1 at end of stream, and the last chunk is usually shorter than
                // 1024 bytes, so only len bytes are written.
                while ((len = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            } catch (Exception e) {
                ans = false;
                MiscUtils.log("Exception: " + e.getMessage(), true);
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    ans = false;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            ans = false;
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    ans = false;
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            }
        }

        return ans;
    }

    //Retrive and returns downloaded bitmap, do NOT run on UI thread!!!
    private Bitmap downloadBitmapRequest(String fileUrl) {
        // Returns null on any exception; decodeStream can also return null when the bytes are not
        // a decodable image.
        Bitmap ans = null;

        InputStream inputStream = null;
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.connect();

            inputStream = conn.getInputStream();
            ans = BitmapFactory.decodeStream(inputStream);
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

        return ans;
    }

    /**
     * Blocks while reading the whole body line by line and returns null on any exception. readLine
     * strips line terminators and '\n' is appended to each line, so "a\r\nb" becomes "a\nb\n", and
     * an empty body gives "".
     */
    public static String downloadTextFileRequest(String fileUrl) {
        String ans = null;

        BufferedReader in = null;
        try {

            URL url = new URL(fileUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // getInputStream opens the connection implicitly, so no explicit connect() call is
            // needed.
            InputStream inputStream = con.getInputStream();
            in = new BufferedReader(
                    new InputStreamReader(inputStream));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine + '\n');
            }
            ans = response.toString();
        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            }
        }
        return ans;
    }

    public String getDownloadedString() {
        return mDownloadedString;
    }

    public Bitmap getDownloadedBitmap() {
        return mDownloadedBitmap;
    }

    //You can run this code ONLY ONCE for instance of a particular SimpleFileDownloader
    public void downloadTextFile (final Runnable onDownloadCompletedRunnable, final String url, final int priority) {
        // A second call on the same instance is logged and ignored; the first task's callback
        // still fires.
        if (mRunningTask != null) {
            MiscUtils.log("Programmer error: should not use one instance of" +
                    "SimpleFileDownloader to download more than one file!", true);
            return;
        }

        mRunningTask = new AsyncTask<Void, Void, Boolean>() {

            // Carries the result from the background thread to onPostExecute inside the same task
            // object.
            String resultString = null;

            @Override
            protected Boolean doInBackground(Void... arg0) {
                //decrease priority of the background thread
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                resultString = downloadTextFileRequest(url);
                // Always true; failure shows up as a null mDownloadedString rather than through
                // result.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                super.onPostExecute(result);
                // onPostExecute runs on the main thread, so the field is set before the Runnable
                // reads it there.
                mDownloadedString = resultString;
                onDownloadCompletedRunnable.run();
            }
        };

        // The caller's priority is passed straight through, while the bitmap methods always use
        // TASK_TYPE_SECONDARY.
        MyThreadPool.executeAsyncTaskParallel(mRunningTask, priority);
    }

    //You can run this code ONLY ONCE for instance of a particular SimpleFileDownloader
    public void downloadBitmap (final Runnable onDownloadCompletedRunnable, final String url) {
        if (mRunningTask != null) {
            MiscUtils.log("Programmer error: should not use one instance of" +
                    "SimpleFileDownloader to download more than one file!", true);
            return;
        }

        mRunningTask = new AsyncTask<Void, Void, Boolean>() {

            Bitmap resultBitmap = null;

            @Override
            protected Boolean doInBackground(Void... arg0) {
                //decrease priority of the background thread
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                resultBitmap = downloadBitmapRequest(url);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                super.onPostExecute(result);
                // Set before running the Runnable so the callback can read it via
                // getDownloadedBitmap.
                mDownloadedBitmap = resultBitmap;
                onDownloadCompletedRunnable.run();
            }
        };

        MyThreadPool.executeAsyncTaskParallel(mRunningTask, MyThreadPool.TASK_TYPE_SECONDARY);
    }

    /**
     * Writes the downloaded bytes to disk without decoding them: with saveToCache they go to the
     * cache entry for url + "temp" and filePath is ignored; otherwise they go to filePath. The
     * Runnable signals completion and isError reports the outcome.
     */
    public void downloadBitmapDirectlyToFile (final Runnable onDownloadCompletedRunnable,
                                              final String url,
                                              final String filePath,
                                              final boolean saveToCache) {

        // Reset first so an earlier outcome does not carry over; a rejected repeat call sets it
        // back to true and never runs the callback.
        mIsError = false;
        if (mRunningTask != null) {
            MiscUtils.log("Programmer error: should not use one instance of" +
                    "SimpleFileDownloader to download more than one file!", true);
            mIsError = true;
            return;
        }

        mRunningTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... arg0) {
                //decrease priority of the background thread
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                //it will add "temp" to url
                if (saveToCache) {
                    if (!downloadBinaryFileToCacheAsync(url, url + "temp")) {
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
                // No bitmap is kept in memory for this kind of download, so getDownloadedBitmap
                // returns null afterwards.
                mDownloadedBitmap = null;
                onDownloadCompletedRunnable.run();
            }
        };

        MyThreadPool.executeAsyncTaskParallel(mRunningTask, MyThreadPool.TASK_TYPE_SECONDARY);
    }

    public void downloadBitmapDirectlyToCache (final Runnable onDownloadCompletedRunnable, final String url) {
        // filePath is null because it is unused when saveToCache is true.
        downloadBitmapDirectlyToFile(onDownloadCompletedRunnable, url, null, true);
    }

    public boolean isError() {
        // Only meaningful after the completion Runnable has run; downloadTextFile and
        // downloadBitmap never set it.
        return mIsError;
    }
}
