/*
 * Copies every file in one asset directory into an output directory on storage. copy returns one
 * of three status codes. If the output directory already holds exactly the expected number of
 * files and the count check is requested, nothing is copied. Otherwise the directory is created if
 * needed and all assets are written over any existing files. A failure to list or copy the assets
 * stops the run with an error status.
 */
package com.calrozo.sellebex24baseapp.selleBexAppStructure;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsToSdCardMover {
    String mInputDir;
    String mOutputDir;
    private int mFilesCount = 25;

    /**
     * Status codes returned by copy: 0 success, 1 already present, 2 failure.
     */
    public static int ASSETSMOVER_OK = 0;
    public static int ASSETSMOVER_ALREADY_EXIST = 1;
    public static int ASSETSMOVER_ERROR = 2;

    public AssetsToSdCardMover(String inputDir, String outputDir, int filesCount){
        mInputDir = inputDir;
        mOutputDir = outputDir;
        mFilesCount = filesCount;
    }

    /**
     * Streams in 1024-byte chunks until read returns -1; writing only the bytes read handles the
     * shorter last chunk.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    public int copy(AssetManager pAssetManager, boolean checkCount){
        File outputDir = new File(mOutputDir + "/");

        if (outputDir.exists() && outputDir.isDirectory()){
            Log.d("AssetsToSdCardMover", "Directory for default preset already exists " + outputDir.getAbsolutePath());

            String[] files = outputDir.list();
            // With 25 expected files and checkCount true, a directory holding 25 entries returns
            // ALREADY_EXIST; one holding 24 falls through and recopies everything.
            if (files.length == mFilesCount && checkCount){
                Log.d("AssetsToSdCardMover", "Files for default preset already exists");
                return ASSETSMOVER_ALREADY_EXIST;
            } else {
                Log.d("AssetsToSdCardMover", "Files for default preset already exists, but file count doesn't match");
            }
        } else {
            // mkdir creates only the last path segment, so a missing parent directory makes this
            // fail and return ERROR.
            boolean dirCreateResult = outputDir.mkdir();
            if (!dirCreateResult) {
                Log.e("AssetsToSdCardMover", "Failed to create mDir: " + mOutputDir);
                return ASSETSMOVER_ERROR;
            }
        }

        String fileList[];
        try{
            fileList = pAssetManager.list(mInputDir);
        } catch (IOException e){
            Log.e("AssetsToSdCardMover", "Failed to get asset file list: "+e.getMessage());
            e.printStackTrace();
            return ASSETSMOVER_ERROR;
        }

        // An empty asset list skips the loop and still returns OK.
        int result = ASSETSMOVER_OK;
        for (String filename : fileList){
            try{
                InputStream in = pAssetManager.open(mInputDir + "/" + filename);
                File outFile = new File(mOutputDir + "/" + filename);
                if (!outFile.exists()) outFile.createNewFile();
                OutputStream out = new FileOutputStream(outFile);
                copyFile(in, out);
                in.close();
                out.close();

                result = ASSETSMOVER_OK;
            }catch (IOException e){
                Log.e("AssetsToSdCardMover", "Failed to copy asset file: " + filename + ", " + e.getMessage());
                e.printStackTrace();
                // The first failing file aborts the copy, and files copied before it remain in the
                // output directory.
                return ASSETSMOVER_ERROR;
            }
        }

        return result;
    }

}
