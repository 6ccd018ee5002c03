/*
 * Runs a pipeline on one background AsyncTask: ensure the target directory exists, stream the zip
 * to downloadPath, extract it, then write the version file and the marker file. Each step runs
 * only while no error has been registered and no cancel requested. Every failure goes through
 * registerError, which keeps only the latest message. Callers poll getTaskProgress while the task
 * runs, and read isDownloadCompletedSuccessfully and getErrorMessage from the completion runnable.
 * The zip at downloadPath is not deleted here.
 */
package com.calrozo.sellebex24configs.presetsEngine;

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

/**
 * One-shot preset downloader for PresetsDownloadQueue: fetches a preset zip, unpacks it into the
 * preset directory (protecting its WAV files), then writes a version file and a
 * "preset_downloaded" marker. Progress runs 0-75 while downloading and 75-100 while unpacking.
 */
public class PresetsFileDownloader {
    /**
     * Volatile because the background task writes these fields while the caller's thread reads or
     * sets them through recycle() and getTaskProgress().
     */
    private volatile boolean cancelDownload = false;
    private volatile int taskProgress;
    /**
     * Set once by downloadFile and never cleared. This is what limits an instance to a single
     * download.
     */
    private AsyncTask<Void, Void, Boolean> mRunningTask = null;
    /**
     * Never reset to false once set, so every later step is skipped.
     */
    private volatile boolean mIsError = false;
    /**
     * Holds only the latest message, because a later error overwrites an earlier one.
     */
    private volatile String mErrorMessage = "";

    /**
     * Streams the response body into targetFileName in 8 KB chunks and updates taskProgress as it
     * goes. A non-200 status or any exception is recorded through registerError. In that case the
     * file is missing or holds only part of the data.
     */
    private void downloadFileWithProgressRequest(String urlString, String targetFileName) {
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        long requestedFileSize;
        int count;
        long totalSizeRead = 0;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Only 200 counts as success, so a 206 or 304 is also treated as an error. The output
            // file has not been opened yet, so nothing is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                registerError("Error while downloading preset: HTTP " + connection.getResponseCode());
                return;
            }
            // getContentLength returns -1 when the size is unknown or too large for an int. The
            // progress check below relies on that.
            requestedFileSize = connection.getContentLength();
            MiscUtils.log("Downloading file size: " + requestedFileSize, false);
            input = connection.getInputStream();
            output = new FileOutputStream(targetFileName);
            byte[] data = new byte[1024 * 8];
            // The cancel flag is checked before each read, so recycle() stops the loop after the
            // current 8 KB chunk and leaves a partial file.
            while (!cancelDownload && (count = input.read(data)) != -1) {
                totalSizeRead += count;
                output.write(data, 0, count);
                // download takes 0% to 75%; an unknown length leaves the progress at 0
                if (requestedFileSize > 0) {
                    // The float cast avoids integer division, which would give 0. For example, 4
                    // MB read of 8 MB gives 0.5 * 75 = 37.
                    taskProgress = (int) (((float) totalSizeRead / requestedFileSize) * 75);
                }
            }
        } catch (Exception e) {
            // Any exception, including a malformed URL, marks the whole download as failed.
            MiscUtils.logException(e);
            registerException("Error while downloading preset", e);
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
                // A failed close also registers an error, so the download fails even when every
                // byte was read.
                registerException("Error while downloading preset", e);
            }
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
                registerException("Error while downloading preset", e);
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the archive twice: first only to count entries so progress can be scaled, then to
     * extract them. An error or a zero count in the first pass stops before extraction begins.
     */
    private void unzipDownloadedFile(File zipFile, File targetPath) {
        ZipInputStream zis = null;
        ZipEntry ze;
        int count;
        int unzippedFilesCount = 0;
        int unzippedFilesOverall = 0;

        // first pass: count entries to report progress
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            // getNextEntry skips over the rest of the previous entry's data, so counting reads
            // through the whole archive.
            while (zis.getNextEntry() != null) {
                unzippedFilesOverall++;
            }
        } catch (IOException e) {
            registerException("Error while unzipping downloaded preset.", e);
        }

        try {
            if (zis != null) zis.close();
        } catch (IOException e) {
            registerException("Error while unzipping downloaded preset.", e);
        }

        if (mIsError) {
            return;
        }
        // Data that does not start with a zip entry header gives no entries rather than an
        // exception. That is why zero entries is treated as a failure.
        if (unzippedFilesOverall == 0) {
            registerError("Downloaded preset archive is empty or not a zip file.");
            return;
        }

        // A ZipInputStream cannot rewind, so the file is reopened for the extraction pass.
        try {
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        } catch (IOException e) {
            registerException("Error while unzipping downloaded preset.", e);
            return;
        }

        byte[] buffer = new byte[1024 * 8];
        try {
            // Canonical paths resolve ".." and symbolic links, so the check below compares real
            // locations on disk.
            String canonicalTargetPath = targetPath.getCanonicalPath();
            while (!cancelDownload && (ze = zis.getNextEntry()) != null) {
                unzippedFilesCount++;
                File newFile = new File(targetPath, ze.getName());
                // reject entries that would be written outside the target directory
                String canonicalFilePath = newFile.getCanonicalPath();
                // For example, target /sd/p with entry ../x.wav resolves to /sd/x.wav and fails
                // both tests. The separator suffix also stops /sd/p2/a from passing as a child of
                // /sd/p.
                if (!canonicalFilePath.equals(canonicalTargetPath)
                        && !canonicalFilePath.startsWith(canonicalTargetPath + File.separator)) {
                    registerError("Zip entry outside of target directory: " + ze.getName());
                    // Files already extracted stay on disk. The error flag keeps the version and
                    // marker files from being written.
                    break;
                }
                // Files create their parent directory as well, so entries still extract when the
                // zip lists no directory entries.
                File dir = ze.isDirectory() ? newFile : newFile.getParentFile();
                // Checking isDirectory first accepts a directory that already exists; mkdirs alone
                // returns false in that case.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    registerError("Failed to ensure directory: " + dir.getAbsolutePath());
                    break;
                }
                if (ze.isDirectory())
                    continue;

                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(newFile);
                    // zis.read returns -1 at the end of the current entry, not the end of the
                    // archive, so this loop copies exactly one entry.
                    while ((count = zis.read(buffer)) != -1) {
                        fOut.write(buffer, 0, count);
                    }
                } finally {
                    // The file is closed even when a write throws. The IOException then reaches
                    // the outer catch and ends extraction.
                    if (fOut != null) {
                        fOut.close();
                    }
                }

                // Protection runs only after the file has been fully written and closed.
                if (canonicalFilePath.endsWith(".wav"))
                    WavFileUtils.protectWavFile(canonicalFilePath);

                //75% to 100%
                taskProgress = (int) (75 + (float) unzippedFilesCount / unzippedFilesOverall * 25);
            }
        } catch (IOException e) {
            registerException("Error while unzipping downloaded preset.", e);
        }
        try {
            // zis is always non-null here. It is closed after a break, a cancel or an IOException
            // alike.
            zis.close();
        } catch (IOException e) {
            registerException("Error while unzipping downloaded preset.", e);
        }
    }

    /**
     * The version string is the file's only content. A null version writes an empty file, so the
     * file still exists.
     */
    private void writeVersionFile(File targetDirName, String version) {
        BufferedWriter bw = null;
        try {
            // FileWriter overwrites any existing version file.
            bw = new BufferedWriter(new FileWriter(new File(targetDirName, "version")));
            bw.write(version == null ? "" : version);
        } catch (IOException e) {
            registerException("Error while writing version file.", e);
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    registerException("Error while writing version file.", e);
                }
            }
        }
    }

    /**
     * Written last so that its presence means every earlier step passed.
     */
    private void writeInsuranceFile(File directory) {
        File insuranceFile = new File(directory, "preset_downloaded");
        try {
            // createNewFile returns false when the marker already exists, for example from an
            // earlier download into the same directory. That case is accepted; only a missing file
            // after the call counts as an error.
            if (!insuranceFile.createNewFile() && !insuranceFile.exists()) {
                registerError("Can't write insurance file after preset download!");
            }
        } catch (IOException e) {
            registerException("Can't write insurance file after preset download!", e);
        }
    }

    /**
     * The message is stored before the volatile flag is set. A thread that sees mIsError as true
     * therefore also sees the message.
     */
    private void registerError(String msg) {
        MiscUtils.log(msg, true);
        mErrorMessage = msg;
        mIsError = true;
    }

    private void registerException(String msg, Exception e) {
        // The exception text is appended after a space. For example, "Error while downloading
        // preset" and "Connection reset" become "Error while downloading preset Connection reset".
        registerError(e.getMessage() != null ? msg + " " + e.getMessage() : msg);
    }

    /**
     * Downloads url into downloadPath, unpacks it into unzipDirPath and runs the runnable on the
     * calling (UI) thread when done, unless recycle() was called before.
     */
    public void downloadFile(final Runnable onDownloadCompletedRunnable, final String url,
                             final String downloadPath, final String unzipDirPath,
                             final String presetVersion) {
        // Each instance serves one download only. A second call is logged and ignored.
        if (mRunningTask != null) {
            MiscUtils.log("Programmer error: should not use one instance of " +
                    "PresetsFileDownloader to download more than one file!", true);
            return;
        }
        // Every step checks both flags, so a cancel between steps skips all the steps that remain.
        mRunningTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                File unzipDir = new File(unzipDirPath);
                // A failed mkdirs sets the error flag, so nothing is downloaded.
                if (!unzipDir.isDirectory() && !unzipDir.mkdirs()) {
                    registerError("Failed to create preset directory: " + unzipDirPath);
                }

                if (!mIsError && !cancelDownload)
                    downloadFileWithProgressRequest(url, downloadPath);

                if (!mIsError && !cancelDownload)
                    unzipDownloadedFile(new File(downloadPath), unzipDir);

                if (!mIsError && !cancelDownload)
                    writeVersionFile(unzipDir, presetVersion);

                if (!mIsError && !cancelDownload)
                    writeInsuranceFile(unzipDir);

                // A cancel with no earlier error is reported as an error, so
                // isDownloadCompletedSuccessfully returns false. If an earlier error exists, its
                // message is kept.
                if (cancelDownload && !mIsError) {
                    mErrorMessage = "Download cancelled";
                    mIsError = true;
                }

                // Progress reaches 100 even after a failure or cancel, so success must be read
                // from the error flag, not from progress.
                taskProgress = 100;
                // onPostExecute does not read this Boolean; callers use
                // isDownloadCompletedSuccessfully instead.
                return !mIsError;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                // AsyncTask skips onPostExecute once the task is cancelled, so recycle() also
                // suppresses this callback.
                if (!cancelDownload) {
                    // onPostExecute runs on the main thread, so the runnable may update views
                    // directly.
                    onDownloadCompletedRunnable.run();
                }
            }
        };
        // mRunningTask is set before the task starts, so a second downloadFile call while it runs
        // is refused.
        MiscUtils.executeAsyncTaskParallel(mRunningTask);
    }

    /**
     * Cancels the running download; its completion runnable will not run.
     */
    public void recycle() {
        // The flag is what the loops and step checks read; cancel(true) may also interrupt the
        // background thread. Called before downloadFile, only the flag is set. A later
        // downloadFile still creates the directory, skips every other step, records "Download
        // cancelled" and never runs its runnable.
        cancelDownload = true;
        if (mRunningTask != null) {
            mRunningTask.cancel(true);
        }
    }

    public boolean isDownloadCompletedSuccessfully() {
        // Also returns true while the task is running or before it starts, because it reflects
        // only the error flag.
        return !mIsError;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public int getTaskProgress() {
        // Ranges from 0 to 100.
        return taskProgress;
    }
}
