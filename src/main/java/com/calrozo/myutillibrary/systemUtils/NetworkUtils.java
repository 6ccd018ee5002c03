/*
 * Performs blocking HTTP GET requests, either returning the body as text or streaming it into a
 * file. Failures go through riseError, which logs the message and keeps it for getLastErrorString.
 * Another thread can call interrupt() to stop the read loops and poll getProgress while a download
 * runs.
 */
package com.calrozo.myutillibrary.systemUtils;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    /**
     * Nothing in this class clears this flag, so once it is set it also cuts short later calls on
     * the same instance.
     */
    private boolean mIsInterrupted = false;
    private String mLastErrorString = null;
    private boolean mIsError = true;
    /**
     * This is volatile so that a thread polling getProgress sees the values written by the
     * downloading thread.
     */
    private volatile float mProgress = 0;

    public String sendHttpGet(String url) {
        mIsError = false;
        String result = null;
        URL obj;
        HttpURLConnection con;
        BufferedReader in = null;
        try
        {
            obj = new URL(url);
            con = (HttpURLConnection)obj.openConnection();
            con.setRequestMethod("GET");

            int responseCode = con.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as a failure and
            // returns null.
            if(responseCode != 200) {
                riseError("Server response code is : " + responseCode);
                return null;
            }

            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // Each line gets "\n" appended, so "\r\n" endings become "\n" and a non-empty body
            // always ends with "\n". An interrupt returns the text read so far.
            while ((inputLine = in.readLine()) != null && !mIsInterrupted) {
                response.append(inputLine + "\n");
            }
            result = response.toString();


        } catch (Exception e) {
            // result is assigned only after the loop, so an exception during the read returns
            // null.
            riseError("Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {

            try {
                if(in != null) {
                    in.close();
                }
            } catch (IOException e) {
                riseError("Exception: " + e.getMessage());
                e.printStackTrace();
            }


        }

        return result;
    }

    /**
     * Downloads the file at url into the directory saveDirectoryPath, under the url's last path
     * segment. On failure getLastErrorString() is set and a partial file is removed; getProgress()
     * follows the download from 0 to 1.
     */
    public void downloadFile(String url, String saveDirectoryPath) {
        mIsError = false;
        mProgress = 0;
        HttpURLConnection con = null;
        InputStream in = null;
        OutputStream out = null;
        File outFile = new File(saveDirectoryPath, new File(url).getName());
        boolean isCompleted = false;
        try
        {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");

            int responseCode = con.getResponseCode();
            if (responseCode != 200) {
                riseError("Server response code is : " + responseCode);
                return;
            }

            // The length is -1 when unknown, and then progress stays 0 until the end. For example,
            // 8192 of 16384 bytes gives 0.5.
            long totalBytes = con.getContentLength();
            long readBytes = 0;
            File dir = outFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            in = con.getInputStream();
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // The chunk just read is discarded. Returning still runs the finally block, which
                // deletes the partial file.
                if (mIsInterrupted) {
                    riseError("Download interrupted");
                    return;
                }
                out.write(buffer, 0, len);
                readBytes += len;
                if (totalBytes > 0) {
                    mProgress = (float) readBytes / totalBytes;
                }
            }
            out.flush();
            mProgress = 1;
            isCompleted = true;
        } catch (Exception e) {
            riseError("Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                riseError("Exception: " + e.getMessage());
            }
            if (con != null) {
                con.disconnect();
            }
            // out is non-null only once the file has been opened. A failure before that point
            // leaves any existing file of that name untouched.
            if (!isCompleted && out != null) {
                outFile.delete();
            }
        }
    }

    /**
     * Part of the current download done, 0 to 1 (stays 0 when the server gives no length).
     */
    public float getProgress() {
        return mProgress;
    }

    /**
     * Each call overwrites the stored message, so a close failure replaces an earlier error.
     */
    private void riseError(String errorString) {
        MiscUtils.log(errorString, true);
        mLastErrorString = errorString;
        mIsError = true;
    }

    public void interrupt() {
        mIsInterrupted = true;
    }

    public String getLastErrorString() {
        return mLastErrorString;
    }

}
