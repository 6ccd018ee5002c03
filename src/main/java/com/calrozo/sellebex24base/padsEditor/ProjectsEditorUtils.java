/*
 * Static helpers for project folders under the "/projects/" special directory. They clear or
 * locate the "current_project" working folder, and suggest a free "<template> edition N" project
 * name. They save a project by pruning files no custom sample uses, writing the config JSON and
 * renaming the folder to the project name. They also pick a WAV file name that does not clash with
 * files already in a directory. Failures are reported with a long toast and a false or null result
 * rather than an exception.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24constants.Constants;
import com.calrozo.sellebex24presets.CustomPresetConfigInfo;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import java.io.File;

public class ProjectsEditorUtils {

    public static boolean prepareCurrentProjectDirectory(Context context){

        // A false result shows a fatal memory toast to the user, and the caller gets false.
        boolean isProjectsDirReady = FileSystemHelper.clearSpecialDirectory("/projects/current_project/");

        if (!isProjectsDirReady){
            ToastFactory.makeText(context, context.getString(R.string.memory_fatal_error), Toast.LENGTH_LONG).show();

            return false;
        }

        return true;
    }

    /**
     * Returns null when the special directory cannot be obtained. The context argument is not
     * read.
     */
    public static String getCurrentProjectDirectory(Context context){
        File projectsDir = FileSystemHelper.getSpecialDirectory("/projects/current_project/");

        if (projectsDir != null){
            return projectsDir.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Counts editions upward from 1 until a name is not in the projects listing. For example, if
     * "Kit edition 1" and "Kit edition 2" exist, the result is "Kit edition 3". It returns an
     * empty string when the projects directory is unavailable.
     */
    public static String getSuggestedProjectFileName(String nameTemplate){
        File lastEditionProjectsFile = FileSystemHelper.getSpecialDirectory("/projects/");

        if (lastEditionProjectsFile == null){
            return "";
        }

        boolean isFree = false;

        String[] pathnamesList = lastEditionProjectsFile.list();

        int editionIndex = 1;

        while (!isFree){
            boolean isExist = false;

            for (int i = 0; i < pathnamesList.length; i++){
                if (pathnamesList[i].equals(nameTemplate + " edition " + editionIndex)){
                    isExist = true;
                    break;
                }
            }

            if (!isExist){
                isFree = true;
            } else {
                editionIndex++;
            }
        }

        return nameTemplate + " edition " + editionIndex;
    }

    public static boolean saveProjectAndCleanUp(Activity activity, String projectsDir, boolean isNewProject, String projectName, CustomPresetConfigInfo customPresetConfigInfo, PresetConfigInfo basePresetConfigInfo) {
        File workingDirectory;

        // An existing project is saved in its own folder. A new project is built in
        // "current_project" and renamed afterwards.
        if (!isNewProject) {
            workingDirectory = new File(projectsDir + "/" + projectName);
        } else {
            workingDirectory = new File(projectsDir + "/current_project");
        }

        MiscUtils.log("Saving project with working directory: " + workingDirectory.getAbsolutePath(), false);

        String[] files = customPresetConfigInfo.getSamplePaths();
        Boolean[] isCustoms = customPresetConfigInfo.getAreSamplesCustom();
        String[] fileNamesInDirectory = workingDirectory.list();
        // remove files that are not used by any custom sample
        for (int i = 0; i < fileNamesInDirectory.length; i++) {
            boolean isUnused = true;
            for (int j = 0; j < files.length; j++) {
                if (files[j] != null) {
                    if (isCustoms[j]) {
                        if (new File(files[j]).getName().equals(fileNamesInDirectory[i])) {
                            isUnused = false;
                            break;
                        }
                    }
                }
            }
            if (isUnused) {
                File fileToDelete = new File(workingDirectory, fileNamesInDirectory[i]);
                if (!fileToDelete.delete()) {
                    ToastFactory.makeText(activity, activity.getString(R.string.project_save_io_error), Toast.LENGTH_LONG).show();
                    MiscUtils.log("Can't save project!", true);
                    return false;
                }
            }
        }

        if (!customPresetConfigInfo.saveToJSON(new File(workingDirectory, Constants.LDP_CUSTOM_PRESET_CONFIG_INFO_FILENAME), projectName, basePresetConfigInfo)) {
            ToastFactory.makeText(activity, activity.getString(R.string.project_save_io_error), Toast.LENGTH_LONG).show();
            MiscUtils.log("Can't save project config file!", true);
            return false;
        }

        // Pruning and writing the config happen before these name checks, so a rejected name still
        // leaves the folder pruned and the new config written.
        File file = new File(FileSystemHelper.getSpecialDirectory("/projects/"), projectName);
        if (file.exists() && file.isDirectory()) {
            // A name that already exists is rejected only for new projects. An existing project
            // saves under its own name, which is already taken.
            if (isNewProject) {
                ToastFactory.makeText(activity, activity.getString(R.string.dialog_save_project_already_exists), Toast.LENGTH_LONG).show();
                
                return false;
            }
        }

        if (projectName.equals("current_project")){
            ToastFactory.makeText(activity, activity.getString(R.string.dialog_save_project_wrong_name), Toast.LENGTH_LONG).show();

            return false;
        }

        // For an existing project, the source folder and the destination are the same path.
        File destination = new File(FileSystemHelper.getSpecialDirectory("/projects/"), projectName);
        if (!workingDirectory.renameTo(destination)){
            ToastFactory.makeText(activity, activity.getString(R.string.save_file_error), Toast.LENGTH_LONG).show();

            return false;
        }

        // The project name is recorded for the session only after the rename has succeeded.
        customPresetConfigInfo.saveProjectNameForCurrentSession(projectName);

        return true;
    }

    /**
     * Tries "<name>.wav", then "<name> 1.wav", "<name> 2.wav" and so on, with each "@" replaced by
     * "_". For example, if "a_b.wav" and "a_b 1.wav" exist, input "a@b" gives "a_b 2.wav". When
     * the directory cannot be listed, the input plus ".wav" is returned with no replacement.
     */
    public static String getAvailableWavFileName(String directory, String inputFileName) {
        String fileName = null;
        File samplesDirectory = new File(directory);
        String[] fileList = samplesDirectory.list();
        int index = 0;
        boolean isExist = true;
        if (fileList == null) {
            fileName = inputFileName + ".wav";
        } else {
            // Each pass rescans the whole listing for the current candidate, and a match raises
            // the index. The loop ends on the first pass with no match.
            while(isExist) {
                isExist = false;
                for (String name: fileList) {
                    if (index != 0) {
                        if ((inputFileName.replace("@", "_") + " " + index + ".wav").equals(name)){
                            isExist = true;
                            index++;
                            break;
                        }
                    } else {
                        if ((inputFileName.replace("@", "_") + ".wav").equals(name)){
                            isExist = true;
                            index++;
                            break;
                        }
                    }
                }
            }
            if (index != 0) {
                fileName = inputFileName.replace("@", "_") + " " + index + ".wav";
            } else {
                fileName = inputFileName.replace("@", "_") + ".wav";
            }

        }

        return fileName;
    }
}
