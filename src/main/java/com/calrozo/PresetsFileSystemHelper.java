/*
 * Reads and writes two marker files inside a preset directory: an insurance file, which
 * checkInsuranceExists tests for presence only, and a version file holding text. The write and
 * delete methods report whether the directory ends in the wanted state, so an already present or
 * already absent file counts as success.
 */
package com.calrozo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Marker files of a preset directory: "preset_downloaded" (the insurance file, written when the
 * preset is completely on disk) and "version" (the preset's version text).
 */
public class PresetsFileSystemHelper {

    public static final String INSURANCE_FILE_NAME = "preset_downloaded";
    public static final String VERSION_FILE_NAME = "version";

    public static boolean checkInsuranceExists(File presetDirectory) {
        return new File(presetDirectory, INSURANCE_FILE_NAME).exists();
    }

    /**
     * @return true when the insurance file is there afterwards
     */
    public static boolean writeInsuranceFile(File presetDirectory) throws IOException {
        File insuranceFile = new File(presetDirectory, INSURANCE_FILE_NAME);
        // createNewFile returns false when the file is already there, so the exists check turns
        // that case into success; an IOException from creating it reaches the caller.
        return insuranceFile.createNewFile() || insuranceFile.exists();
    }

    /**
     * @return true when there is no insurance file afterwards
     */
    public static boolean deleteInsuranceFile(File presetDirectory) {
        File insuranceFile = new File(presetDirectory, INSURANCE_FILE_NAME);
        // Short-circuits on a missing file, so delete runs only when there is something to remove;
        // deleteVersionFile below keeps the same rule.
        return !insuranceFile.exists() || insuranceFile.delete();
    }

    /**
     * @return true when there is no version file afterwards
     */
    public static boolean deleteVersionFile(File presetDirectory) {
        File versionFile = new File(presetDirectory, VERSION_FILE_NAME);
        return !versionFile.exists() || versionFile.delete();
    }

    /**
     * @return the trimmed version text, or null when the preset has no version file
     */
    public static String readVersionFile(File presetDirectory) throws IOException {
        File versionFile = new File(presetDirectory, VERSION_FILE_NAME);
        if (!versionFile.exists()) {
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(versionFile), "UTF-8"));
        try {
            StringBuilder text = new StringBuilder();
            String line;
            // readLine strips line breaks and the lines are appended with no separator, so a file
            // holding "1.2" and "3" on two lines yields "1.23"; an empty file yields an empty
            // string, not null.
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            return text.toString().trim();
        } finally {
            reader.close();
        }
    }
}
