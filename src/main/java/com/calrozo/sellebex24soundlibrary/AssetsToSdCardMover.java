/*
 * Copies every asset listed under one asset-manager folder into a directory on the file system and
 * returns one of three int status codes. The caller builds it with both paths and then calls copy.
 * copy decides whether copying is needed, creates the output directory when it is absent, lists
 * the assets, and streams each one through copyFile into a file of the same name. The first
 * failure stops the loop and returns ASSETSMOVER_ERROR.
 */
package com.calrozo.sellebex24soundlibrary;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsToSdCardMover {

    /**
     * Status codes returned by copy: OK after every listed asset was written, ALREADY_EXIST when
     * the count check lets it skip copying, ERROR on the first failure.
     */
    public static int ASSETSMOVER_OK = 0;
    public static int ASSETSMOVER_ALREADY_EXIST = 1;
    public static int ASSETSMOVER_ERROR = 2;

    /**
     * The output directory must hold exactly this many entries for copy to skip its work when
     * checkFileCount is true; 24 or 26 entries both lead to a full recopy.
     */
    private static int DEFAULT_FILES_COUNT = 25;

    String mInputDir, mOutputDir;

    public AssetsToSdCardMover(String inputDir, String outputDir) {
        mInputDir = inputDir;
        mOutputDir = outputDir;
    }

    public int copy(AssetManager assetManager, boolean checkFileCount) {

        File dir = new File(mOutputDir + "/");
        if (dir.exists() && dir.isDirectory()) {
            // Counts every entry of the directory, files and subdirectories alike, and only
            // applies when checkFileCount is true; with false, an existing directory is refilled
            // every time.
            if (dir.list().length == DEFAULT_FILES_COUNT && checkFileCount) {
                Log.d("AssetsToSdCardMover", "Files for default preset already exists");
                return ASSETSMOVER_ALREADY_EXIST;
            }
            else {
                Log.d("AssetsToSdCardMover", "Files for default preset already exists, but file count doesn't match");
            }
        }
        else {
            // mkdir creates only the last path segment, so it returns false and copy fails when a
            // parent directory is missing.
            boolean result = dir.mkdir();
            if (!result) {
                Log.e("AssetsToSdCardMover", "Failed to create mDir: " + mOutputDir);
                return ASSETSMOVER_ERROR;
            }
        }

        String[] files;

        try {
            files = assetManager.list(mInputDir);
        } catch (IOException e) {
            Log.e("AssetsToSdCardMover", "Failed to get asset file list: " + e.getMessage());
            e.printStackTrace();
            return ASSETSMOVER_ERROR;
        }

        // An empty asset list ends in ASSETSMOVER_OK with nothing written. Existing files of the
        // same name are overwritten because FileOutputStream truncates them. A failure partway
        // leaves the files copied before it in place.
        for(String filename : files) {
            try {

                InputStream in = assetManager.open(mInputDir + "/" + filename);

                File newFile = new File(mOutputDir + "/" + filename);
                if (!newFile.exists()) {
                    newFile.createNewFile();
                }

                OutputStream out = new FileOutputStream(newFile);
                copyFile(in, out);

                in.close();
                out.close();
            }
            catch(IOException e)
            {
                Log.e("AssetsToSdCardMover", "Failed to copy asset file: " + filename + ", " + e.getMessage());
                e.printStackTrace();
                return ASSETSMOVER_ERROR;
            }
        }

        return ASSETSMOVER_OK;
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1024-byte chunks until read returns -1, writing only the bytes each read
        // actually returned. Neither stream is closed here; copy does that.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

}
