/*
 * Downloads a zip archive over HTTP to a file, unpacks it into a directory, then writes a
 * "version" file and an empty "preset_downloaded" marker there, all on one background AsyncTask
 * started by downloadFile. The steps run in that order, and each later step runs only while no
 * error has been recorded and no cancel has been requested. Every failure is recorded in the
 * shared mIsError flag, which isDownloadCompletedSuccessfully reports. Progress is kept in
 * taskProgress: 0 to 75 for the download, 75 to 100 for the unzip, then 100.
 */
package com.calrozo.sellebex24base.presetsEngine;

import android.os.AsyncTask;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.wavfiletools.WavFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PretestFileDownloader {
    /**
     * Volatile because recycle sets it from the calling thread while the background loops read it.
     */
    private volatile boolean cancelDownload = false;
    /**
     * Written by the background thread and read through getTaskProgress from other threads, hence
     * volatile.
     */
    private volatile int taskProgress;
    /**
     * Non-null once downloadFile has started a task; used to refuse a second start on the same
     * instance and to cancel in recycle.
     */
    private AsyncTask<Void,Void,Boolean> mRunningTask = null;
    private String presetVersion;
    /**
     * Only ever set to true, so one failure marks the instance failed for good.
     */
    private boolean mIsError = false;


    /**
     * Streams the response body into targetFileName in 8 KB chunks; the loop tests cancelDownload
     * before each read, so a cancel stops it between chunks. Errors are recorded rather than
     * thrown, so the caller must check mIsError.
     */
    private void downloadFileWithProgressRequest(String urlString, String targetFileName){
        InputStream input = null;
        FileOutputStream output = null;
        long requestedFileSize;
        int bufSize = 1024*8;
        int count;
        long totalSizeRead = 0;
        try {
            URL url = new URL(urlString);
            // open connection
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.connect();
            // getting file length
            requestedFileSize = connection.getContentLength();
            MiscUtils.log("Downloading file size: " + requestedFileSize, false);
            // input stream to read file
            input = connection.getInputStream();
            // Output stream to write file
            output = new FileOutputStream(targetFileName);
            byte data[] = new byte[bufSize];
            while (!cancelDownload && (count = input.read(data)) != -1) {
                totalSizeRead += count;
                output.write(data, 0, count);
                //set progress (download takes 0% to 75%)
                taskProgress = (int)(((float)totalSizeRead/requestedFileSize)*75);
            }

        } catch (Exception e) {
            MiscUtils.logException(e);
            registerException("Error while downloading preset", e);
        }

        // Each stream is closed in its own try block so a failure closing one still lets the other
        // close.
        try {
            if (input != null)
                input.close();
        } catch (Exception e) {
            MiscUtils.logException(e);
            registerException("Error while downloading preset", e);
        }

        try {
            if (output != null)
                output.close();
        } catch (Exception e) {
            MiscUtils.logException(e);
            registerException("Error while downloading preset", e);
        }
    }

    private void unzipDownloadedFile(File zipFile, File targetPath){
        ZipInputStream zis = null;
        ZipEntry ze;
        int count;
        final int BUFFER = 1024*8;
        int unzippedFilesCount = 0;
        int unzippedFilesOverall = 0;

        // first pass: count entries to report progress
        try {
            zis = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(zipFile)));
            while ((ze = zis.getNextEntry()) != null) {
                unzippedFilesOverall++;
            }
        } catch (IOException e) {
            registerException("Error while unzipping downloaded preset.", e);
        }

        try {if (zis != null) zis.close(); }
        catch (IOException e) {
            registerException("Error while unzipping downloaded preset.", e);
        }

        try {
            zis = new ZipInputStream(
                        new BufferedInputStream(new FileInputStream(zipFile)));

        } catch (IOException e) {
            registerException("Error while unzipping downloaded preset.", e);
            // Without a stream there is nothing to extract; the error is already recorded.
            return;
        }

        byte[] buffer = new byte[BUFFER];
        try {
            // Canonical paths resolve ".." segments, so the comparison below sees where an entry
            // really lands.
            String canonicalTargetPath = targetPath.getCanonicalPath();
            while ((ze = zis.getNextEntry()) != null) {
                unzippedFilesCount++;
                String fileName = ze.getName();
                File newFile = new File(targetPath, fileName);
                // reject entries that would be written outside the target directory
                String canonicalFilePath = newFile.getCanonicalPath();
                // Example: target /data/p and entry "../x" resolve to /data/x, which fails both
                // tests and stops extraction. Appending the separator keeps a sibling such as
                // /data/p2 from passing the prefix test.
                if (!canonicalFilePath.equals(canonicalTargetPath)
                        && !canonicalFilePath.startsWith(canonicalTargetPath + File.separator)) {
                    MiscUtils.log("Zip entry outside of target directory: " + fileName, true);
                    mIsError = true;
                    break;
                }
                // For a file entry its parent directory is created here, since an archive need not
                // hold separate entries for its folders.
                File dir = ze.isDirectory() ? newFile : newFile.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()){
                    MiscUtils.log("Failed to ensure directory: " + dir.getAbsolutePath(), true);
                    mIsError = true;
                    break;
                }
                if (ze.isDirectory())
                    continue;

                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(newFile);
                    // read returns -1 at the end of the current entry, so this copies exactly one
                    // entry's bytes.
                    while ((count = zis.read(buffer)) != -1) {
                        fOut.write(buffer, 0, count);
                    }

                    if (newFile.getCanonicalPath().endsWith(".wav"))
                        WavFileUtils.protectWavFile(newFile.getCanonicalPath());

                } catch (IOException e) {
                    registerException("Error while unzipping downloaded preset.", e);
                } finally {
                    if (fOut != null){
                        try {
                            fOut.close();
                        } catch (IOException e) {
                            registerException("Error while unzipping downloaded preset.", e);
                        }
                    } }

                //75% to 100%
                taskProgress = (int) (75 + (float)unzippedFilesCount/unzippedFilesOverall*25);
            }
        } catch (IOException e) {
            registerException("Error while unzipping downloaded preset.", e);
        }
        try {
            zis.close();
        } catch (IOException e) {
            registerException("Error while unzipping downloaded preset.", e);
        }
   }

    /**
     * Writes the version string as the whole content of a file named "version" in the unzip
     * directory; FileWriter truncates any earlier content.
     */
    private void writeVersionFile(File targetDirName, String version){
        BufferedWriter bw = null;
        try{
           bw = new BufferedWriter(new FileWriter(new File(targetDirName, "version")));
            bw.write(version);
        } catch (IOException e) {
            registerException("Error while writing version file.", e);
        } finally {
            if (bw != null){
                try {
                    bw.close();
                } catch (IOException e) {
                    registerException("Error while writing version file.", e);
                }
            }
        }
    }

    /**
     * Logs the message and exception text, prints the stack trace and sets mIsError, which makes
     * the remaining steps in doInBackground skip and isDownloadCompletedSuccessfully return false.
     */
    private void registerException(String msg, Exception e) {
        MiscUtils.log(msg, true);
        if (e.getMessage() != null)
            MiscUtils.log(e.getMessage(), true);
        e.printStackTrace();
        mIsError = true;
    }

    /**
     * createNewFile returns false when the file already exists, so a marker left by an earlier
     * download is also treated as an error here.
     */
    private void writeInsuranceFile(File directory){
        File insuranceFile = new File(directory, "preset_downloaded");
        try {
            boolean fileCreated = insuranceFile.createNewFile();
            if (!fileCreated){
                MiscUtils.log("Can't write insurance file after preset download!", true);
                mIsError = true;
            }
        } catch (IOException e) {
            registerException("Can't write insurance file after preset download!", e);
        }
    }

    /**
     * Starts the whole sequence through MiscUtils.executeAsyncTaskParallel; a second call on the
     * same instance only logs and does nothing. The runnable runs in onPostExecute on the UI
     * thread whether or not a step failed, but not if the task was cancelled, because AsyncTask
     * then calls onCancelled instead.
     */
    public void downloadFile(final Runnable onDownloadCompletedRunnable, final String url,
                             final String downloadPath, final String unzipDirPath,
                             final String presetVersion){
        if (mRunningTask != null){
            MiscUtils.log("Programmer error: should not use one instance of" +
                    "SimpleFileDownloader to download more than one file!", true);
        } else {
            mRunningTask = new AsyncTask<Void, Void, Boolean>() {
                String resultString = null;

                @Override
                protected Boolean doInBackground(Void... params) {
                        downloadFileWithProgressRequest(url, downloadPath);

                        if (!mIsError && !cancelDownload)
                        unzipDownloadedFile(new File(downloadPath), new File(unzipDirPath));

                        if (!mIsError && !cancelDownload)
                        writeVersionFile(new File(unzipDirPath), presetVersion);

                        if (!mIsError && !cancelDownload)
                        writeInsuranceFile(new File(unzipDirPath));

                    // Progress reaches 100 and true is returned even after an error or cancel, so
                    // success must be read from isDownloadCompletedSuccessfully.
                    taskProgress = 100;
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    onDownloadCompletedRunnable.run();
                }

            };
            MiscUtils.executeAsyncTaskParallel(mRunningTask);
        }
    }

    /**
     * Cancels the task with interruption and sets cancelDownload so the download loop and the
     * later steps stop; the unzip loop itself does not test the flag.
     */
    public void recycle(){
        if (mRunningTask != null) {
            mRunningTask.cancel(true);
        }
        cancelDownload = true;
    }

    /**
     * Final only after the completion runnable has run; before that it reflects whether an error
     * has happened so far.
     */
    public boolean isDownloadCompletedSuccessfully(){
        return (!mIsError);
    }

    public int getTaskProgress() {return taskProgress;}
}
