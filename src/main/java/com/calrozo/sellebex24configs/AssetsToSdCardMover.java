/*
 * Copies every entry listed under one asset folder into a directory on storage and returns one of
 * the integer status codes. copy first makes sure the output directory exists, then lists the
 * assets and streams each one through copyFile. Existing files are kept unless overwrite is
 * forced. The first failure ends the run with an error, and files already copied stay in place.
 */
package com.calrozo.sellebex24configs;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsToSdCardMover {

    public static int ASSETSMOVER_OK = 0, ASSETSMOVER_ALREADY_EXIST = 1, ASSETSMOVER_ERROR = 2;

    String mInputDir, mOutputDir;

    public AssetsToSdCardMover(String inputDir, String outputDir) {
        super();
        mInputDir = inputDir;
        mOutputDir = outputDir;
    }

    public int copy(AssetManager assetManager, boolean forceOverwrite) {
        String sourcePath;
        String sources[];
        boolean fileExists;

        // Make sure the output directory exists and is a directory
        File destinationDirCheck = new File(mOutputDir + "/");
        // mkdir creates only the last path level, so a missing parent, or a plain file at this
        // path, yields ASSETSMOVER_ERROR.
        if(!(destinationDirCheck.exists() && destinationDirCheck.isDirectory())) {
            // we make it. no file counting or anything
            if(!destinationDirCheck.mkdir()) {
                Log.e("AssetsToSdCardMover", "Failed to create mDir: " + mOutputDir);
                return ASSETSMOVER_ERROR;
            }
        } else {
            Log.d("AssetsToSdCardMover", "Directory for default preset already exists " + destinationDirCheck.getAbsolutePath());
        }

        try {
            sources = assetManager.list(mInputDir);
        } catch (IOException e) {
            Log.e("AssetsToSdCardMover", "Failed to get asset file list: " + e.getMessage());
            e.printStackTrace();
            return ASSETSMOVER_ERROR;
        }

        for(String source:sources) {
            try {
                // This holds the destination path. The source is opened from the asset folder
                // below.
                sourcePath = mOutputDir + "/" + source;
                File destinationFileCheck = new File(sourcePath);
                fileExists = destinationFileCheck.exists();

                // Copy only missing files, unless overwriting is forced
                if(!fileExists || forceOverwrite) {
                    InputStream in = assetManager.open(mInputDir + "/" + source);
                    // createNewFile is only reached for new files. When overwriting,
                    // FileOutputStream truncates the existing file.
                    if(!fileExists) {
                        destinationFileCheck.createNewFile();
                    }

                    OutputStream out = new FileOutputStream(destinationFileCheck);

                    // Write to file
                    copyFile(in, out);
                    in.close();
                    out.close();

                }
            } catch(IOException e) {
                Log.e("AssetsToSdCardMover", "Failed to copy asset file: " + source + ", " + e.getMessage());
                e.printStackTrace();
                return ASSETSMOVER_ERROR;
            }
        }
        return ASSETSMOVER_OK;
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks and writes only the bytes each read returned, so a 2500-byte
        // asset goes out as 1024, 1024 and 452.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
