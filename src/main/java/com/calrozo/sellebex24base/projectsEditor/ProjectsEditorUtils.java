/*
 * Static helpers for the projects editor's files. They pick unused WAV and project names by
 * scanning a directory listing, locate and clear the current_project working directory, and save a
 * project. Saving removes files that no sample references, writes projectConfig.json and moves the
 * working directory into the projects directory under the chosen name. Failures are shown as
 * toasts and returned as null, an empty string or false.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24constants.FileSystemUtils;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24constants.ToastFactory;
import com.calrozo.sellebex24presets.ProjectConfig;

import java.io.File;
import java.io.IOException;

public class ProjectsEditorUtils
{
    /**
     * Returns the first free name among "name.wav", "name 1.wav", "name 2.wav" and so on, after
     * replacing '@' with '_'. Each match raises the version and rescans the whole listing, so the
     * listing's order does not matter. For example, a listing with "a.wav" and "a 1.wav" leads to
     * version 1, then version 2, then a clean scan that returns "a 2.wav".
     */
    public static String getAvailableWavFileName(String dirPath, String fileName)
    {
        File tmpDir = new File(dirPath);
        String[] list = tmpDir.list();

        // Check against the same sanitized name that is returned
        String safeName = fileName.replace("@", "_");

        boolean fileExists = true;
        int version = 0;

        while (fileExists)
        {
            fileExists = false;

            for (int i = 0; i < list.length; i++)
            {
                if (version != 0)
                {
                    if ((safeName + " " + version + ".wav").equals(list[i]))
                    {
                        fileExists = true;
                        version++;
                        break;
                    }
                }
                else
                {
                    if ((safeName + ".wav").equals(list[i]))
                    {
                        fileExists = true;
                        version++;
                        break;
                    }
                }
            }
        }

        if (version == 0)
            return safeName + ".wav";
        else
            return safeName + " " + version + ".wav";
    }

    /**
     * Returns the canonical path of current_project, or null when the directory is unavailable or
     * resolving its path throws an IOException.
     */
    public static String getCurrentProjectDirectory(Context context)
    {
        File mediaPlayerWorkingDirectory = null;
        String resultPath = null;

        try
        {
            mediaPlayerWorkingDirectory = FileSystemUtils.getSpecialDirectory("/projects/current_project/");
            if (mediaPlayerWorkingDirectory != null)
            {
                resultPath = mediaPlayerWorkingDirectory.getCanonicalPath();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return resultPath;
    }

    /**
     * Project directories are named "<name> edition N", with N starting at 1. If "Beat edition 1"
     * and "Beat edition 2" exist, this returns "Beat edition 3". It returns an empty string when
     * the projects directory is unavailable.
     */
    public static String getSuggestedProjectFileName(String experimentName)
    {
        File projectsDir = FileSystemUtils.getSpecialDirectory("/projects/");

        if (projectsDir == null)
            return "";

        String[] filesInProjectsDir = projectsDir.list();

        boolean isFileAlreadyExists = true;
        int version = 1;

        // Every increment triggers a full rescan, so the editions can appear in the listing in any
        // order.
        while (isFileAlreadyExists)
        {
            isFileAlreadyExists = false;
            for (int i = 0; i < filesInProjectsDir.length; i++)
            {
                String fileName = experimentName + " edition " + version;
                if (filesInProjectsDir[i].equals(fileName))
                {
                    isFileAlreadyExists = true;
                    version++;
                    break;
                }
            }
        }

        return experimentName + " edition " + version;
    }

    /**
     * Empties current_project so that a new project starts from an empty working directory; on
     * failure it shows a toast and returns false.
     */
    public static boolean prepareCurrentProjectDirectory(Context context)
    {
        if (!FileSystemUtils.clearSpecialDirectory("/projects/current_project/"))
        {
            ToastFactory.makeText(context, context.getString(R.string.memory_fatal_error), Toast.LENGTH_LONG).show();
            return false;
        }
        else
            return true;
    }

    public static boolean saveProjectAndCleanUp(Activity activity, String projectWorkingDirectory, boolean currentProject,
                                                String fileName, ProjectConfig config)
    {
        boolean status = false;

        File projectDirectory = new File(projectWorkingDirectory + "/" + fileName);
        // The current project is saved from current_project rather than from a subdirectory named
        // after fileName.
        if (currentProject)
        {
            projectDirectory = new File(projectWorkingDirectory + "/current_project");
        }

        MiscUtils.log("Saving project with working directory: " + projectDirectory.getAbsolutePath(), false);

        // Remove files that are not used as samples in this project.

        String[] samplePaths = config.getSamplePaths();
        // Files are matched by name only, against the last path segment of each sample path, and
        // null sample entries are skipped. Any failed deletion aborts the save before the config
        // is written.
        String[] filesInDir = projectDirectory.list();

        for (int i = 0; i < filesInDir.length; i++)
        {
            boolean fileIsReferenced = false;

            for (int j = 0; j < samplePaths.length; j++)
            {
                if (samplePaths[j] == null)
                    continue;

                File f = new File(samplePaths[j]);

                if (f.getName().equals(filesInDir[i]))
                {
                    fileIsReferenced = true;
                    break;
                }
            }

            if (!fileIsReferenced)
            {
                if (!new File(projectDirectory, filesInDir[i]).delete())
                {
                    ToastFactory.makeText(activity, activity.getString(R.string.project_save_io_error), Toast.LENGTH_LONG).show();
                    MiscUtils.log("Can't save project!", true);

                    return false;
                }
            }
        }

        // The config is written after the pruning, so the loop cannot delete the new
        // projectConfig.json.
        status = config.saveToJSON(new File(projectDirectory, "projectConfig.json"), fileName);

        if (status == false)
        {
            ToastFactory.makeText(activity, activity.getString(R.string.project_save_io_error), Toast.LENGTH_LONG).show();
            MiscUtils.log("Can't save project config file!", true);
        }
        else
        {
            File projectsDir = FileSystemUtils.getSpecialDirectory("/projects/");
            File projectFileTest = new File(projectsDir, fileName);
            // When saving the current project, an existing project directory with the same name
            // refuses the save, and the written config remains in current_project.
            if (projectFileTest.exists() && projectFileTest.isDirectory() && currentProject)
            {
                // Project already exists
                ToastFactory.makeText(activity, activity.getString(R.string.dialog_save_project_already_exists), Toast.LENGTH_LONG).show();
                status = false;
            }
            else if (!fileName.equals("current_project"))
            {
                // Moving the directory is the last step, and only a successful move records the
                // name for the session.
                status = projectDirectory.renameTo(new File(projectsDir, fileName));

                if (status == false)
                {
                    ToastFactory.makeText(activity, activity.getString(R.string.save_file_error), Toast.LENGTH_LONG).show();
                }
                else
                    config.saveProjectNameForCurrentSession(fileName);
            }
            else
            {
                status = false;
                ToastFactory.makeText(activity, activity.getString(R.string.dialog_save_project_wrong_name), Toast.LENGTH_LONG).show();
            }
        }

        return status;
    }
}
