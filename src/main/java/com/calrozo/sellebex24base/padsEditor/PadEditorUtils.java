/*
 * Static helpers for the pad editor's preset files: they prepare the working project directory,
 * pick free preset and wav names, draw a two-letter cover image, and save a preset. savePreset
 * works on a background AsyncTask. It prunes or copies the working directory's wav files, copies
 * base-preset samples in and marks those pads custom, writes the config and cover, checks the
 * name, and writes an insurance file. It then either renames the directory into /user_presets/ or,
 * for a temp save, keeps the config in shared preferences. savePresetConfigOnlySync runs a shorter
 * sequence on the calling thread. Failures are reported through the static mLastErrorMessage
 * rather than through the public save methods' return values.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.calrozo.FileSystemHelper;
import com.calrozo.PresetsFileSystemHelper;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.StringUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.CachedTypeface;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.wavfiletools.WavFileUtils;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class PadEditorUtils {
    /**
     * Shared by every save path: each save resets it to null, and a failing step stores a
     * localized message here. Callers read it after savePresetConfigOnlySync returns, or inside
     * onFailedSaveRunnable.
     */
    public static String mLastErrorMessage = null;

    /**
     * Empties the /user_presets/current_project/ special directory so a new edit starts from
     * nothing. On failure it shows a long toast with the memory error text and returns false so
     * the caller can stop.
     */
    public static boolean prepareCurrentProjectDirectory(Context context) {
        if (!FileSystemHelper.clearSpecialDirectory("/user_presets/current_project/")) {
            ToastFactory toast = ToastFactory.makeText(context, context.getString(R.string.memory_fatal_error), Toast.LENGTH_LONG);
            toast.show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the absolute path of the current project directory, or null when FileSystemHelper
     * can't provide it.
     */
    public static String getCurrentProjectDirectory(Context context) {
        File dir = FileSystemHelper.getSpecialDirectory("/user_presets/current_project/");
        if (dir != null) {
            return dir.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Builds a name of the form '<base> Edition <n>' that no entry in /user_presets/ uses yet. If
     * the current name already ends in 'Edition <number>', that suffix is stripped and counting
     * starts at that number; otherwise counting starts at 1. Example: 'Rock Kit Edition 2', with
     * 'Rock Kit Edition 2' and 'Rock Kit Edition 3' on disk, gives base 'Rock Kit', tries 2 and 3,
     * and returns 'Rock Kit Edition 4'. Returns an empty string when the directory is unavailable.
     */
    public static String getSuggestedPresetName(String currentPresetName) {
        File dir = FileSystemHelper.getSpecialDirectory("/user_presets/");
        if (dir == null) {
            return "";
        }

        String[] existedPresetNames = dir.list();
        int editionNumber = 1;
        String[] currentPresetNameTokens = currentPresetName.split(" ");
        String currentPresetNameShortName = currentPresetName;

        // The word 'Edition' and a number must be the last two space-separated tokens. Otherwise
        // the whole name is kept as the base.
        if (currentPresetNameTokens.length >= 2 &&
                StringUtils.isNumber(currentPresetNameTokens[currentPresetNameTokens.length - 1]) &&
                currentPresetNameTokens[currentPresetNameTokens.length - 2].equals("Edition")) {
            editionNumber = Integer.parseInt(currentPresetNameTokens[currentPresetNameTokens.length - 1]);
            // Cuts at the last occurrence of 'Edition', and the loop below trims the spaces before
            // it, so 'Kit  Edition 3' becomes 'Kit'.
            currentPresetNameShortName = currentPresetNameShortName.substring(0, currentPresetNameShortName.lastIndexOf(currentPresetNameTokens[currentPresetNameTokens.length - 2]));
            while (currentPresetNameShortName.endsWith(" ")) {
                currentPresetNameShortName = currentPresetNameShortName.substring(0, currentPresetNameShortName.length() - 1);
            }

        }

        boolean uniqueNameFound = false;
        // Each candidate scans the whole listing. The number only grows, so the loop ends at the
        // first suffix that no listed entry matches.
        while (!uniqueNameFound) {
            boolean nameAlreadyExists = false;

            for (int i = 0; i < existedPresetNames.length; i++) {
                if (existedPresetNames[i].equals(currentPresetNameShortName + " Edition " + editionNumber)) {
                    nameAlreadyExists = true;
                    break;
                }
            }

            if (!nameAlreadyExists) {
                uniqueNameFound = true;
            } else {
                editionNumber++;
            }
        }

        return currentPresetNameShortName + " Edition " + editionNumber;
    }

    // Returns true if cover already exists or generated and saved. Otherwise returns false.
    public static boolean generateCustomPresetCoverAndSave(Context context, String coverFilePath, String presetName, boolean rewriteFileIfExists) {
        // With rewriteFileIfExists false, an existing cover is kept as is. With true it is deleted
        // first, and a failed delete is only logged because the FileOutputStream below truncates
        // and overwrites the file.
        MiscUtils.log("Inside generateCustomPresetCoverAndSave: " + coverFilePath, false);
        File coverFile = new File(coverFilePath);
        if (coverFile.exists()) {
            if (!rewriteFileIfExists) {
                MiscUtils.log("Cover image file already exists", false);
                return true;
            } else {
                if (!coverFile.delete()) {
                    MiscUtils.log("Error while deleting old cover image file: " + coverFilePath, true);
                }
            }
        }

        Bitmap bitmap = generateCustomPresetCover(context, presetName);
        if (bitmap == null) {
            return false;
        }

        try {
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(coverFilePath));
            MiscUtils.log("Saved new cover image to file", false);

            return true;
        } catch (FileNotFoundException e) {
            MiscUtils.log("Error creating custom preset cover image: " + coverFilePath, true);
            return false;
        }
    }

    /**
     * Draws a 180x180 square with a random palette background and two centered uppercase
     * characters taken from the preset name.
     */
    public static Bitmap generateCustomPresetCover(Context context, String presetName) {
        String coverText = "";
        int imageSize = 180;
        Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, Bitmap.Config.ARGB_8888);

        // Splits on each non-word character (anything but letters, digits and underscore). Leading
        // separators give an empty first piece, so ' beat' gives ['', 'beat'].
        String words[] = presetName.split("[\\W]");
        // Returns null only when splitting leaves no pieces, as with a name made only of
        // separators such as '!!'. An empty name still yields one empty piece.
        if(words.length < 1) {
            return null;
        }

        // Pads the first one or two pieces with heart characters to at least two chars, so
        // substring(0,2) and charAt(0) below stay in range; 'a' becomes 'a' plus a heart.
        while (words[0].length() < 2) {
            words[0] += "\u2665";
        }
        if(words.length >= 2) {
            while (words[1].length() < 2) {
                words[1] += "\u2665";
            }
        }

        // One piece gives its first two characters ('drums' gives 'DR'); two or more give the
        // initials of the first two ('deep house' gives 'DH').
        if(words.length == 1) {
            coverText = words[0].substring(0,2);
        } else {
            coverText = "" + words[0].charAt(0) + words[1].charAt(0);
        }

        coverText = coverText.toUpperCase();

        // Math.random() lies in [0,1), so the scaled index runs from 0 to length-1 and each
        // generated cover can get a different color.
        int bckgColor = Constants.LDP_MATERIAL_PALETTE_MAIN_COLORS[(int)(Math.random() * Constants.LDP_MATERIAL_PALETTE_MAIN_COLORS.length)];

        Paint pt = new Paint();
        Typeface typeface = CachedTypeface.GetCachedTypeface(context);
        pt.setTypeface(typeface);
        pt.setFilterBitmap(true);
        pt.setAntiAlias(true);
        // Text size comes from a dimension resource in pixels and does not depend on the fixed
        // 180px bitmap size.
        float kk = context.getResources().getDimensionPixelSize(R.dimen.ldp_font_custom_preset_cover_size);
        pt.setTextSize(kk);
        Rect bounds = new Rect();
        pt.getTextBounds(coverText, 0, coverText.length(), bounds);
        float textWidth = pt.measureText(coverText);
        // Height is taken from the drawn glyphs' bounds rather than from font metrics, so vertical
        // centering follows the actual characters.
        float textHeight = bounds.height();

        bitmap.eraseColor(bckgColor);
        Canvas canvas = new Canvas(bitmap);

        pt.setColor(context.getResources().getColor(R.color.ldp_font_color_primary));
        // drawText places the baseline. x=(180-width)/2 centers horizontally, and
        // y=180-(180-h)/2=(180+h)/2 centers the glyph box vertically; text 60px tall gets baseline
        // 120.
        canvas.drawText(coverText, (bitmap.getWidth() - textWidth) / 2, bitmap.getHeight() - (bitmap.getHeight() - textHeight)/2, pt);

        return bitmap;
    }

    /**
     * Saves only the config, cover and insurance file in workingDirectory, on the calling thread.
     * It copies no base-preset samples and moves no directory, and since it returns nothing, the
     * outcome is read from mLastErrorMessage.
     */
    public static void savePresetConfigOnlySync(MainActivity activity,
                                                String workingDirectory,
                                                String presetName,
                                                PresetConfig customPresetConfigInfo,
                                                PresetConfigInfo basePresetInfo) {

        MiscUtils.log("[PAD EDITOR] Starting to emergency save preset. presetName: " + presetName, false);

        mLastErrorMessage = null;

        File projectDir = new File(workingDirectory);

        MiscUtils.log("Saving project with working directory: " + projectDir.getAbsolutePath(), false);

        // DON'T COPY files in emergency save

        // DELETE files, which are not used
        if (!deleteUnusedFilesForPreset(activity, projectDir, customPresetConfigInfo)) {
            // deleteUnusedFilesForPreset has already stored the reason in mLastErrorMessage.
            return;
        }

        SharedPreferences sp = activity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);

        String authorName = LocalUserData.getName();
        // When BUILD_VERSION is 1, a fixed author name replaces the locally stored user name in
        // the saved config.
        if (VersionConfig.BUILD_VERSION == 1) {
            authorName = "Super Beatmaker";
        }

        // save config
        if (!customPresetConfigInfo.saveToJSON(new File(projectDir, "presetConfig.json"), presetName, basePresetInfo, authorName)) {
            mLastErrorMessage = activity.getString(R.string.custom_preset_io_error, "can't save config file!");
            return;
        }

        // generate and save cover
        if (!generateCustomPresetCoverAndSave(activity, projectDir + "/presetCover.png", presetName, false)) {
            // A cover failure records its message, but the remaining steps still run.
            mLastErrorMessage = activity.getString(R.string.custom_preset_io_error,
                    "failed to generateCustomPresetCoverAndSave to " + projectDir + "/presetCover.png");
        }

        // check conditions
        String errorMessage;
        // isNewPreset is false here, so only the reserved names are rejected; an existing
        // directory with the same name is not an error.
        errorMessage = checkPresetSavingConditions(activity, presetName, false);
        if (errorMessage != null) {
            mLastErrorMessage = errorMessage;
            return;
        }

        // write insurance file
        try {
            // Written only after the config is saved and the name check has passed.
            if (!PresetsFileSystemHelper.writeInsuranceFile(projectDir)) {
                mLastErrorMessage = activity.getString(R.string.custom_preset_io_error, "can't write insurance file after save");
                return;
            }
        } catch (IOException e) {
            MiscUtils.log("Can't write insurance file after custom preset save! " + e.toString(), true);
            mLastErrorMessage = activity.getString(R.string.custom_preset_io_error, TextUtils.getErrorMessageFromException(e));
            return;
        }

        MiscUtils.log("[PAD EDITOR UTILS] Preset emergency saved succesfully", false);
    }

    /**
     * Runs the full save on a background AsyncTask and reports through one of the two runnables,
     * both of which must be non-null. isTempSave builds a separate tempUnsavedPreset directory and
     * keeps the config JSON in shared preferences instead of a file. isNewProject turns an
     * existing preset directory with the same name into an error.
     */
    public static void savePreset(MainActivity activity,
                                  final String workingDirectory,
                                  final boolean isNewProject,
                                  final boolean isTempSave,
                                  final String presetName,
                                  PresetConfig customPresetConfigInfo,
                                  PresetConfigInfo basePresetInfo,
                                  final Runnable onSuccessfulSaveRunnable,
                                  final Runnable onFailedSaveRunnable) {

        MiscUtils.log("[PAD EDITOR] Starting to save preset. IsProjectNew? " + isNewProject + ", isTempSave: " + isTempSave + ", presetName: " + presetName, false);

        // Final copies let the anonymous AsyncTask capture these parameters.
        final PresetConfig finalCustomPresetConfigInfo = customPresetConfigInfo;
        final PresetConfigInfo finalPresetBaseInfo = basePresetInfo;
        // Reset before the task starts, so a message left by an earlier save is not reported for
        // this one.
        mLastErrorMessage = null;

        AsyncTask<Void, Void, Boolean> saveTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                File projectDir = new File(workingDirectory);

                MiscUtils.log("Saving project with working directory: " + projectDir.getAbsolutePath(), false);

                // A normal save prunes the working directory in place. Every file that isn't a
                // custom pad's wav is removed, including any earlier presetConfig.json or cover,
                // before new ones are written.
                if (!isTempSave) {
                    // DELETE files, which are not used
                    if (!deleteUnusedFilesForPreset(activity, projectDir, finalCustomPresetConfigInfo)) {
                        return false;
                    }
                } else {
                    // A temp save never changes the working directory. Any previous
                    // tempUnsavedPreset directory is removed whole and recreated empty, then
                    // receives copies of the custom pads' wav files.
                    File tempProjectDir = new File(FileSystemHelper.getSpecialDirectory("/user_presets/"), "tempUnsavedPreset");
                    if (tempProjectDir.exists() && !FileSystemUtils.deleteDirectory(tempProjectDir)) {
                        mLastErrorMessage = activity.getString(R.string.custom_preset_io_error, "failed to delete directory: " + tempProjectDir.getAbsolutePath());
                        MiscUtils.log("Failed to delete directory: " + tempProjectDir.getAbsolutePath(), true);
                        return false;
                    }
                    tempProjectDir.mkdirs();
                    tempProjectDir.mkdir();

                    // Copy files
                    if (!copyUsedFilesForPresetTempSave(activity, projectDir, tempProjectDir, finalCustomPresetConfigInfo)) {
                        return false;
                    }
                    // From here on, every step, including copying base samples, works in the temp
                    // directory.
                    projectDir = new File(tempProjectDir.getAbsolutePath());
                }

                // Runs after pruning, so the base samples it copies in, and the pads it marks
                // custom, are not deleted again.
                if (!copySamplesFromBasePreset(activity, finalPresetBaseInfo, finalCustomPresetConfigInfo, projectDir)) {
                    return false;
                }

                SharedPreferences sp = activity.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);

                String authorName = LocalUserData.getName();
                if (VersionConfig.BUILD_VERSION == 1) {
                    authorName = "Super Beatmaker";
                }
                JSONObject presetConfigInJson = null;

                // A temp save writes no presetConfig.json. The JSON is kept in memory and stored
                // in shared preferences at the end.
                if (!isTempSave) {
                    // save config to file
                    if (!finalCustomPresetConfigInfo.saveToJSON(new File(projectDir, "presetConfig.json"), presetName, finalPresetBaseInfo, authorName)) {
                        mLastErrorMessage = activity.getString(R.string.custom_preset_io_error, "failed to save project config file to dir: " + projectDir.getAbsolutePath());
                        MiscUtils.log("Can't save project config file! " + projectDir.getAbsolutePath(), true);
                        return false;
                    }
                } else {
                    // prepare config json
                    presetConfigInJson = finalCustomPresetConfigInfo.prepareJsonObject(presetName, finalPresetBaseInfo, authorName);
                    if (presetConfigInJson == null) {
                        mLastErrorMessage = activity.getString(R.string.custom_preset_io_error, "failed to save project config file to dir: " + projectDir.getAbsolutePath());
                        MiscUtils.log("Can't save project config file! " + projectDir.getAbsolutePath(), true);
                        return false;
                    }
                }

                // generate and save cover
                if (!isTempSave) {
                    // Pruning has already removed any old presetCover.png, so
                    // rewriteFileIfExists=false still produces a fresh cover. Temp saves skip the
                    // cover.
                    if (!generateCustomPresetCoverAndSave(activity, projectDir + "/presetCover.png", presetName, false)) {
                        mLastErrorMessage = activity.getString(R.string.custom_preset_io_error,
                                "failed to generateCustomPresetCoverAndSave to " + projectDir + "/presetCover.png");
                        return false;
                    }
                }

                // check conditions
                String errorMessage;
                // The name is checked only after the files are written. When it fails, those files
                // stay where they were written and nothing is moved.
                errorMessage = checkPresetSavingConditions(activity, presetName, isNewProject);
                if (errorMessage != null) {
                    mLastErrorMessage = errorMessage;
                    return false;
                }

                // write insurance file
                try {
                    // A false result and an IOException both fail the save, each with its own
                    // message.
                    if (!PresetsFileSystemHelper.writeInsuranceFile(projectDir)) {
                        mLastErrorMessage = activity.getString(R.string.custom_preset_io_error, "can't write insurance file after custom preset save");
                        return false;
                    }
                } catch (IOException e) {
                    MiscUtils.log("Can't write insurance file after custom preset save! " + e.toString(), true);
                    mLastErrorMessage = activity.getString(R.string.custom_preset_io_error, TextUtils.getErrorMessageFromException(e));
                    return false;
                }

                // move working directory to user presets directory
                if (!isTempSave) {
                    // The preset name becomes the directory name under /user_presets/, which is
                    // why checkPresetSavingConditions rejects the reserved names. After a
                    // successful renameTo, the files no longer live at workingDirectory.
                    File newProjectDir = new File(FileSystemHelper.getSpecialDirectory("/user_presets/"), presetName);

                    MiscUtils.log("Saving custom preset to dir: " + newProjectDir.getAbsolutePath(), false);

                    if (!projectDir.renameTo(newProjectDir)) {
                        mLastErrorMessage = activity.getString(R.string.save_file_error);
                        return false;
                    }
                }

                // presetConfigInJson is non-null here because the temp branch above returned false
                // when prepareJsonObject gave null. The flag, name and JSON go into a single edit
                // committed with apply().
                if (isTempSave) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("pad_editor_has_temp_preset", true);
                    editor.putString("temp_preset_name", presetName);
                    editor.putString("temp_preset_config_json", presetConfigInJson.toString());
                    editor.apply();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean isSaveSuccessful) {
                // AsyncTask calls onPostExecute on the main thread, so the runnables may touch the
                // UI. On failure, mLastErrorMessage holds the reason.
                if (isSaveSuccessful) {
                    onSuccessfulSaveRunnable.run();
                } else {
                    onFailedSaveRunnable.run();
                }
            }
        };
        MyThreadPool.executeAsyncTaskParallel(saveTask, 3);
    }

    /**
     * Returns a localized error string, or null when the name may be used. The two reserved names
     * are the directories this class itself uses under /user_presets/. An existing directory
     * blocks the name only when isNewPreset is true, so re-saving an existing preset under its own
     * name passes.
     */
    public static String checkPresetSavingConditions(Activity activity, String customPresetName, boolean isNewPreset) {
        if (customPresetName.equals("current_project")
                || customPresetName.equals("tempUnsavedPreset")) {
            return activity.getString(R.string.dialog_save_project_wrong_name);
        }

        File presetDir = new File(FileSystemHelper.getSpecialDirectory("/user_presets/"), customPresetName);

        if (presetDir.exists() && presetDir.isDirectory() && isNewPreset) {
            return activity.getString(R.string.dialog_save_project_already_exists);
        }

        return null;
    }

    /**
     * Keeps only files named '<last path segment of a custom, non-empty pad's fileName>.wav' (pad
     * fileName 'kits/kick' keeps 'kick.wav') and deletes every other entry. A null listing counts
     * as success. The first failed delete, such as on a non-empty subdirectory, stops the loop
     * with mLastErrorMessage set.
     */
    private static boolean deleteUnusedFilesForPreset(MainActivity activity, File targetDirectory, final PresetConfig presetConfig) {
        // list all files in directory
        String[] files = targetDirectory.list();
        if (files != null) {
            for (int k = 0; k < files.length; k++) {
                boolean iAmUsed = false;
                // Each listed file is compared with every pad, so the work is files times pads.
                for (int n = 0; n < presetConfig.getPadsInfoArray().length; n++) {
                    PadInfo padInfo = presetConfig.getPadsInfoArray()[n];
                    if (padInfo.isSampleCustom() &&
                            !padInfo.isSampleEmpty() &&
                            (new File(padInfo.getFileName()).getName() + ".wav").equals(files[k])) {
                        iAmUsed = true;
                        break;
                    }
                }

                if (!iAmUsed) {
                    File unusedFile = new File(targetDirectory, files[k]);
                    if (!unusedFile.delete()) {
                        mLastErrorMessage = activity.getString(R.string.custom_preset_io_error, "failed to delete file: " + unusedFile.getAbsolutePath());
                        MiscUtils.log("Can't save project!", true);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Uses the same matching rule as deleteUnusedFilesForPreset, but copies each matching wav into
     * tempProjectDir under the same name and leaves the working directory unchanged. Files that
     * don't match are skipped, and a null listing copies nothing and succeeds.
     */
    private static boolean copyUsedFilesForPresetTempSave(MainActivity activity, File workingProjectDir, File tempProjectDir, final PresetConfig presetConfig) {
        // list all files in directory
        String[] files = workingProjectDir.list();
        if (files != null) {
            for (int k = 0; k < files.length; k++) {
                boolean shouldDelete = true;
                for (int n = 0; n < presetConfig.getPadsInfoArray().length; n++) {
                    PadInfo padInfo = presetConfig.getPadsInfoArray()[n];
                    if (padInfo.isSampleCustom() &&
                            !padInfo.isSampleEmpty() &&
                            (new File(padInfo.getFileName()).getName() + ".wav").equals(files[k])) {
                        shouldDelete = false;
                        break;
                    }
                }

                if (!shouldDelete) {
                    File childFile = new File(workingProjectDir, files[k]);
                    File copyFile = new File(tempProjectDir, files[k]);
                    try {
                        // The first copy failure stops the loop; files already copied stay in the
                        // temp directory.
                        FileSystemUtils.copyFile(
                                new FileInputStream(childFile),
                                new FileOutputStream(copyFile));
                    } catch (IOException e) {
                        mLastErrorMessage = activity.getString(R.string.custom_preset_io_error,
                                TextUtils.getErrorMessageFromException(e));
                        MiscUtils.log("Can't save project! " + e.toString(), true);
                        return false;
                    }
                }
            }
        }

        return true;
    }



    /**
     * Turns pads that still point at the base preset's samples into custom pads: each such wav is
     * copied into workingDirectory, and the pad is renamed to the copy and flagged custom. An
     * empty base id returns true at once, which also skips the wav fix pass at the end.
     */
    private static boolean copySamplesFromBasePreset(MainActivity activity, PresetConfigInfo basePresetInfo, PresetConfig customPresetConfigInfo, File workingDirectory) {
        if (basePresetInfo.getId().equals("")) {
            return true;
        }

        String basePresetPath = activity.getPresetDirPathById(Integer.parseInt(basePresetInfo.getId()));

        for (int k = 0; k < customPresetConfigInfo.getPadsInfoArray().length; k++) {
            PadInfo padInfo = customPresetConfigInfo.getPadsInfoArray()[k];
            if (!padInfo.isSampleCustom()) {
                padInfo.isSampleEmpty();
            }
        }

        // Only pads that are not custom and have a sample are copied; the rest are just logged.
        for (int k = 0; k < customPresetConfigInfo.getPadsInfoArray().length; k++) {
            PadInfo padInfo = customPresetConfigInfo.getPadsInfoArray()[k];
            boolean isPadSampleFileSpecified = !(padInfo.isSampleEmpty());
            if ((!padInfo.isSampleCustom()) && isPadSampleFileSpecified) {
                String insertFileName = customPresetConfigInfo.getPadsInfoArray()[k].getFileName() + ".wav";
                String targetFileName = insertFileName;

                File targetFile = new File(workingDirectory + "/" + insertFileName);
                int index = 1;

                // find non-existent file name to paste custom sample file
                while (targetFile.exists()) {
                    // Finds a free name by suffixing. If 'kick.wav' exists, the candidates are
                    // 'kick_1.wav', 'kick_2.wav' and so on, and the first absent one is used.
                    String newFilePath = workingDirectory + "/" + MiscUtils.getFileNameWithoutExtension(insertFileName);
                    newFilePath = newFilePath + "_" + index + ".wav";
                    targetFile = new File(newFilePath);
                    targetFileName = MiscUtils.getFileNameWithoutExtension(insertFileName) + "_" + index + ".wav";

                    index++;
                }

                // copy file
                try {
                    // The source is basePresetPath followed directly by '<fileName>.wav', with no
                    // separator inserted. The target may carry the suffix chosen above.
                    FileSystemUtils.copyFile(
                            new FileInputStream(basePresetPath + insertFileName),
                            new FileOutputStream(targetFile.getAbsolutePath()));

                    // The pad now refers to the copy by its name without extension and is flagged
                    // custom, so later saves treat it like any user sample.
                    customPresetConfigInfo.setPadFileName(k, MiscUtils.getFileNameWithoutExtension(targetFileName), null);
                    customPresetConfigInfo.setIsSampleCustom(k);
                } catch (IOException e) {
                    mLastErrorMessage = activity.getString(R.string.custom_preset_io_error, TextUtils.getErrorMessageFromException(e));
                    MiscUtils.log("Error copying base preset files to custom preset directory " + e.toString(), true);
                    return false;
                }
            } else {
                Log.e("TAG", "Not saving file " + customPresetConfigInfo.getPadsInfoArray()[k].getFileName()
                        + ". isSampleCustom? " + padInfo.isSampleCustom()
                        + ", hasAssignedFile? " + isPadSampleFileSpecified);
            }
        }

        // fix wav files
        String[] files = workingDirectory.list();
        // Every .wav in the working directory goes through fixWavFile, including files kept from
        // earlier saves, not only those just copied. The first failure aborts.
        int filesSize = files == null ? 0 : files.length;
        for (int k = 0; k < filesSize; k++) {
            if (files[k].endsWith(".wav")) {
                File targetFile = new File(workingDirectory + "/" + files[k]);
                WavFileUtils wavFileUtils = new WavFileUtils();
                if (!wavFileUtils.fixWavFile(targetFile.getAbsolutePath())) {
                    mLastErrorMessage = activity.getString(R.string.custom_preset_io_error, "error removing wav file protection: " + targetFile.getAbsolutePath());
                    MiscUtils.log("Error removing wav file protection: " + targetFile.getAbsolutePath(), true);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Same as the four-argument form with no postfix.
     */
    public static String getAvailableWavFileName(String directory, String newFileName, boolean escapeZero) {
        return getAvailableWavFileName(directory, newFileName, null, escapeZero);
    }

    /**
     * Returns the first '<newFileName>.wav' or '<newFileName>_<postfix>_<n>.wav' that is not
     * listed in directory; index 0 stands for the bare name. With escapeZero the index starts at
     * 1, so the bare name is returned only when the directory can't be listed. Example: 'snare',
     * postfix 'rec', escapeZero false, with 'snare.wav' and 'snare_rec_1.wav' present, gives
     * 'snare_rec_2.wav'.
     */
    public static String getAvailableWavFileName(String directory, String newFileName, String postfix, boolean escapeZero) {
        int index = 0;
        if (escapeZero) {
            index = 1;
        }

        if (postfix != null) {
            // The separator is attached here, so a null postfix adds nothing between the
            // underscore and the index ('snare_2.wav').
            postfix = postfix + "_";
        } else {
            postfix = "";
        }

        File directoryFile = new File(directory);
        String[] files = directoryFile.list();

        // A missing or unreadable directory returns the bare name, even when escapeZero is set.
        if (files == null) {
            return newFileName + ".wav";
        }

        boolean hasConflicts = true;

        while (hasConflicts) {
            hasConflicts = false;

            for (String file : files) {
                if (index != 0) {
                    if ((newFileName + "_" + postfix + index + ".wav").equals(file)) {
                        hasConflicts = true;
                        break;
                    }
                } else {
                    if ((newFileName + ".wav").equals(file)) {
                        hasConflicts = true;
                        break;
                    }
                }
            }

            if (hasConflicts) {
                index++;
            } else {
                break;
            }
        }

        if (index == 0) {
            return newFileName + ".wav";
        }

        return newFileName + "_" + postfix + index + ".wav";
    }

}
