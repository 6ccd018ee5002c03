/*
 * Resolves and manages files under the app's external files directory: preset download folders,
 * cover images and a temp folder. It also reads text and bitmaps from packaged assets and can
 * rename an old recordings folder. initFileSystemUtils must run first, because every
 * external-storage helper builds its paths from the static directory it stores.
 * getSpecialDirectory creates folders on demand and is used by the temp, preset-check and
 * preset-delete helpers. Most failures are logged and surface as null or false.
 */
package com.calrozo.sellebex24base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import static com.calrozo.sellebex24base.util.Constants.LDP_DIR_COVER_IMAGES;
import static com.calrozo.sellebex24base.util.Constants.LDP_DIR_DOWNLOAD_PATH;
import static com.calrozo.sellebex24base.util.Constants.LDP_DIR_TEMP_PATH;
import static com.calrozo.sellebex24base.util.Constants.LDP_INSURANCE_FILE_NAME;
import static com.calrozo.sellebex24base.util.Constants.LDP_VERSION_FILE_NAME;

public class FileSystemUtils {

    /**
     * This stays null until initFileSystemUtils runs, and also when external storage is
     * unavailable. getSpecialDirectory and getCoverImageFile check for null and log.
     */
    private static File externalFilesDir = null;

    /**
     * Returns false when the platform reports no external files directory, which leaves the path
     * helpers without a base.
     */
    public static boolean initFileSystemUtils(Activity activity) {
        externalFilesDir = activity.getExternalFilesDir(null);
        return (externalFilesDir != null);
    }

    // Helper to check download directory existence
    public static boolean checkDownloadDirExists() {
        // Unlike getSpecialDirectory, this only checks and never creates the folder, so a fresh
        // install reports false until something else makes it.
        final File downloadsDir = new File(externalFilesDir + LDP_DIR_DOWNLOAD_PATH);
        return downloadsDir.exists();
    }

    // Get bitmap to show a preset cover.
    public static Bitmap getCoverImageFile(String id) {

        Bitmap coverBitmap = null;
        try {
            final File applicationPath = externalFilesDir;
            if(applicationPath == null) {
                MiscUtils.log("App data directory on external storage is null", true);
            }
            else {
                // For id abc, the path is canonical base + /coverImages/abc.png. A missing file
                // leaves the result null.
                final File file = new File(applicationPath.getCanonicalPath() + LDP_DIR_COVER_IMAGES + id + ".png");
                if(file.exists()) {
                    // decodeFile returns null for a file that is not a readable image, so callers
                    // must handle null even when the file exists.
                    coverBitmap = BitmapFactory.decodeFile(applicationPath.getCanonicalPath() + LDP_DIR_COVER_IMAGES + id + ".png");
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            MiscUtils.log("Error retrieving application canonicalPath", true);
        }

        return coverBitmap;
    }

    public static boolean clearTempDownloadsDirectory() {
        boolean result = false;
        // getSpecialDirectory creates the temp folder if it is missing.
        final File tempDir = getSpecialDirectory(LDP_DIR_TEMP_PATH);
        if(tempDir != null) {
            // Only direct entries are deleted. A non-empty subfolder fails to delete, and that
            // stops the loop.
            for (String aChildren : tempDir.list()) {
                File f = new File(tempDir, aChildren);

                if (!f.delete()) {
                    MiscUtils.log("Error removing file " + aChildren, true);
                    // Returns at the first failed delete, leaving any entries after it in place.
                    return false;
                }
            }

            // Reached once every entry was deleted, including when the folder was already empty.
            return true;
        }
        // Reached only when the temp folder could not be obtained or created.
        return result;
    }

    // Helper to check or create directory
    public static File getSpecialDirectory(String path) {
        // Appends path to the base directory and creates any missing parents with mkdirs. For
        // example, /temp/ gives base/temp/. Returns null if the base is unknown or creation fails.
        final File applicationPath = externalFilesDir;
        File directory = null;
        if(applicationPath == null) {
            MiscUtils.log("App data directory on external storage is null", true);
        }
        else {
            directory = new File(applicationPath + path);
            if(!directory.exists()) {
                if(!directory.mkdirs()) {
                    MiscUtils.log("Error creating special directory: " + path, true);
                    directory = null;
                }
            }
        }

        return directory;
    }

    // Helper to check if preset already downloaded
    public static boolean isPresetDownloaded(final Activity activity, final String id, boolean doesntShowToasts) {
        boolean result = false;
        // As a side effect, this creates the Download folder if it is missing.
        final File downloadDirectory = getSpecialDirectory(LDP_DIR_DOWNLOAD_PATH);
        if(downloadDirectory == null) {
            // The toast is skipped when doesntShowToasts is true, but the log line is written
            // either way.
            if (!doesntShowToasts) {
                Toast.makeText(activity, activity.getString(R.string.memory_error), Toast.LENGTH_LONG).show();
            }
            MiscUtils.log("App data directory on external storage is null", true);
        }
        else {
            // A folder named after the id is not enough: the preset_downloaded marker inside it
            // must also exist, so a folder without the marker reads as not downloaded.
            final File pattern = new File(downloadDirectory, id + "/");
            if(pattern.exists()) {
                final File insurance = new File(pattern, LDP_INSURANCE_FILE_NAME);
                if(insurance.exists()) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Deletes the marker first and the version file only if that worked. Afterwards
     * isPresetDownloaded reports false, while the folder and its other files remain.
     */
    public static void deletePresetSpecialFiles(String id) {
        final File downloadDirectory = getSpecialDirectory(LDP_DIR_DOWNLOAD_PATH);
        if(downloadDirectory == null) {
            MiscUtils.log("App data directory on external storage is null", true);
        }
        else {
            final File toDeleteInsurance = new File(downloadDirectory, id + "/" + LDP_INSURANCE_FILE_NAME);
            if(!toDeleteInsurance.delete()) {
                MiscUtils.log("Error deleting insurance file for preset id: " + id, true);
            }
            else {
                final File toDeleteVersion = new File(downloadDirectory, id + "/" + LDP_VERSION_FILE_NAME);
                if(!toDeleteVersion.delete()) {
                    MiscUtils.log("Error deleting version file for preset id: " + id, true);
                }
            }
        }
    }

    // Reading any file in assets folder and return as String
    public static String readFileFromAssets(Activity activity, String fileName) {
        BufferedReader reader = null;
        String nextLine = null;
        StringBuilder result = new StringBuilder();
        try{
            reader = new BufferedReader(
                    new InputStreamReader(activity.getAssets().open(fileName)));

            nextLine = reader.readLine();
            while (nextLine != null) {
                // readLine drops line breaks, so lines are joined with nothing between them: a
                // file holding a and b on two lines yields ab.
                result.append(nextLine);
                nextLine = reader.readLine();
            }

            nextLine = result.toString();

        } catch (IOException e){
            e.printStackTrace();
            // Null, rather than a partial string, tells the caller the read failed.
            nextLine = null;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return nextLine;
    }

    /**
     * Returns null if the asset cannot be opened or is not a decodable image.
     */
    public static Bitmap loadBitmapFromAssets(Context context, String fileName) {
        Bitmap iconBitmap = null;
        InputStream inStream = null;
        try {
            inStream = context.getAssets().open(fileName);
            iconBitmap = BitmapFactory.decodeStream(inStream);
            inStream.close();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        finally {
            if(inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return iconBitmap;
    }

    /**
     * Renames only when the old folder exists, the new one does not, and every entry name ends in
     * wav. An empty old folder passes the check and is renamed, while any other entry aborts the
     * rename with a log line.
     */
    public static void tryToRenameOldRecordsDirectory(String oldRecordingDirectoryPath, String newPath) {
        final File oldDir = new File(oldRecordingDirectoryPath);
        if(oldDir.exists()) {
            final File newDir = new File(newPath);
            if(!newDir.exists()) {
                // Rename only if the old directory holds nothing but wav files
                String[ ] contents = oldDir.list();
                // list returns null when the path is not a readable directory, and in that case
                // nothing happens.
                if(contents != null) {
                    for (String file : contents) {
                        if (!file.endsWith("wav")) {
                            MiscUtils.log("Unexpected files detected in old records directory. Not renamed.", true);
                            return;
                        }
                    }

                    // renameTo reports failure by returning false, which is only logged here, so
                    // the old folder stays where it was.
                    if (!oldDir.renameTo(newDir)) {
                        MiscUtils.log("An error has occured while renaming old records directory", true);
                    }
                }
            }
        }
    }
}
