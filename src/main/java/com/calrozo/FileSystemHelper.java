/*
 * Resolves the app's external files directory once, then builds subdirectories under it for
 * downloads, lessons and temporary files, reports whether presets and lessons are present, and
 * clears or deletes their files. initFileSystemUtils must run first: until it stores a directory,
 * getSpecialDirectory returns null and each caller here reports false or returns early. Every
 * field is static, so this state is shared across the process. When the directory is unavailable,
 * the presence checks can also show a long toast with the stored memory-error text on the
 * activity's UI thread.
 */
package com.calrozo;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;

import java.io.File;

public class FileSystemHelper
{
    /**
     * Null before init or when external storage is unavailable, which makes every
     * getSpecialDirectory call fail.
     */
    private static File externalFilesDir;
    private static String externalFilesDirPath;
    /**
     * Toast text for a missing directory; null or empty suppresses the toast.
     */
    private static String mMemoryErrorString;

    /**
     * Stores the error string even when the directory is null and returns false, so callers know
     * later lookups will fail.
     */
    public static boolean initFileSystemUtils(Context context, String memoryErrorString) {
        mMemoryErrorString = memoryErrorString;
        externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null)
            return false;
        else{
            externalFilesDirPath = externalFilesDir.getAbsolutePath();
            return true;
        }
    }

    public static String getExternalFilesDir()
    {
        return externalFilesDirPath;
    }

    public static boolean checkDownloadDirExists()
    {
        // Only tests for the folder and never creates it, unlike getSpecialDirectory.
        return new File(externalFilesDir + "/Download/").exists();
    }

    /**
     * subPath is appended to the base path as text, so it needs its own separators, as in
     * "/temp/".
     */
    public static boolean clearSpecialDirectory(String subPath)
    {
        File specialDirectory = getSpecialDirectory(subPath);
        if (specialDirectory == null)
            return false;

        // Deletes direct entries only and stops at the first one that cannot be deleted, such as a
        // non-empty subdirectory, leaving the rest in place; an empty directory gives true.
        for (String file : specialDirectory.list())
        {
            if (!new File(specialDirectory, file).delete())
            {
                MiscUtils.log("Error removing file " + file, true);
                return false;
            }
        }

        return true;
    }

    /**
     * Same loop as clearSpecialDirectory with the fixed "/temp/" subpath.
     */
    public static boolean clearTempDownloadsDirectory()
    {
        File specialDirectory = getSpecialDirectory("/temp/");
        if (specialDirectory == null)
            return false;

        for (String file : specialDirectory.list())
        {
            if (!new File(specialDirectory, file).delete())
            {
                MiscUtils.log("Error removing file " + file, true);
                return false;
            }
        }

        return true;
    }

    public static File getSpecialDirectory(String subPath)
    {
        if (externalFilesDir == null)
        {
            MiscUtils.log("App data directory on external storage is null", true);
            return null;
        }

        File specialDirectory = new File(externalFilesDir + subPath);
        if (!specialDirectory.exists())
        {
            // mkdirs also creates missing parents, so "/Download/lessons/" works on a fresh
            // install; a failed creation yields null, which the callers here treat as unavailable
            // storage.
            if (!specialDirectory.mkdirs())
            {
                MiscUtils.log("Error creating special directory: " + subPath, true);
                return null;
            }
        }

        return specialDirectory;
    }

    public static boolean isPresetDownloaded(final Activity activity, String presetId, boolean skipFullVersionCheck)
    {
        File specialDirectory = getSpecialDirectory("/Download/");
        if (specialDirectory == null)
        {
            // The toast appears only when skipFullVersionCheck is false and a non-empty error
            // string was stored; the log and the false result happen either way.
            if (!skipFullVersionCheck && (mMemoryErrorString != null && !mMemoryErrorString.equals("")))
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (activity == null)
                            return;
                        ToastFactory.makeText(activity, mMemoryErrorString, Toast.LENGTH_LONG).show();
                    }
                });

            MiscUtils.log("App data directory on external storage is null", true);
            return false;
        }

        // A preset counts as downloaded only when its folder exists and the
        // PresetsFileSystemHelper check on that folder passes.
        File presetDir = new File(specialDirectory, presetId + "/");
        if (presetDir.exists())
            return PresetsFileSystemHelper.checkInsuranceExists(presetDir);

        return false;
    }

    /**
     * Needs both midi.mid and a version.txt holding at least lessonVersion, e.g. stored 3 with
     * requested 2 gives true. A non-numeric version file counts as not downloaded.
     */
    public static boolean isLessonDownloaded(final Activity activity, String lessonId, int lessonVersion, boolean skipFullVersionCheck)
    {
        File lessonsDirectory = getSpecialDirectory("/Download/lessons/");
        if (lessonsDirectory == null)
        {
            if (!skipFullVersionCheck && (mMemoryErrorString != null && !mMemoryErrorString.equals("")))
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (activity == null)
                            return;
                        ToastFactory.makeText(activity, mMemoryErrorString, Toast.LENGTH_LONG).show();
                    }
                });

            MiscUtils.log("App data directory on external storage is null", true);
            return false;
        }

        // midi.mid is checked first; without it, version.txt is never read.
        File lessonFile = new File(lessonsDirectory, lessonId + "/midi.mid");

        if (lessonFile.exists())
        {
            MiscUtils.log("Lesson file: " +
                    lessonFile.getAbsolutePath() + " is already downloaded", false);
        }
        else
        {
            MiscUtils.log("Lesson file: " +
                    lessonFile.getAbsolutePath() + " is not downloaded yet", false);

            return false;
        }

        String lessonVersionString = FileSystemUtils.readFileAsString(new File(
                lessonsDirectory, lessonId + "/version.txt").getAbsolutePath());

        try
        {
            // A missing or unreadable version file reads as null and counts as not downloaded.
            return lessonVersionString != null && Integer.parseInt(lessonVersionString) >= lessonVersion;
        }
        catch (NumberFormatException e)
        {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            return false;
        }
    }

    public static void deletePresetSpecialFiles(String presetId){
        File specialDirectory = getSpecialDirectory("/Download/");
        if (specialDirectory == null)
        {
            MiscUtils.log("App data directory on external storage is null", true);
            return;
        }

        // Insurance file
        if (!PresetsFileSystemHelper.deleteInsuranceFile(new File(specialDirectory, presetId)))
        {
            MiscUtils.log("Error deleting insurance file for preset id: " + presetId, true);
            return;
        }

        // Version file
        if (!PresetsFileSystemHelper.deleteVersionFile(new File(specialDirectory, presetId)))
        {
            MiscUtils.log("Error deleting version file for preset id: " + presetId, true);
            return;
        }
    }
}
