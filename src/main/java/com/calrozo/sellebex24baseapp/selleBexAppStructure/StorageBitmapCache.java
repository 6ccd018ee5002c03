/*
 * Stores images and raw downloads as files in a cache directory, each named after its URL with the
 * scheme removed, so the rest of the URL becomes a relative path that may contain subfolders. The
 * writers create that directory and the file's parent folders before writing. The readers check
 * that the file exists and then decode it, optionally downsampled. renameTempBitmapInCache lets a
 * caller write under the URL plus "temp" (for example through saveStreamToCache) and then move the
 * file to its final name. Each public method looks the directory up again on every call and, when
 * it is null, does nothing and returns null or false.
 */
package com.calrozo.sellebex24baseapp.selleBexAppStructure;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calrozo.sellebex24constants.FileSystemUtils;
import com.calrozo.sellebex24constants.MiscUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageBitmapCache {

    private static String formatUrl(String url){
        String result = url;
        if (url.contains("://")){
            result = url.substring(url.indexOf("://") + 3);
        }

        return result;
    }

    public static Bitmap getBitmapFromCache(String fileUrl){
        Bitmap result = null;

        String fileName = formatUrl(fileUrl);

        // A null directory skips the lookup and returns null.
        File cacheDirectory = FileSystemUtils.getSpecialDirectory("/cache/");
        if (cacheDirectory != null){
            File fileToLoad = new File(cacheDirectory, fileName);
            if(fileToLoad.exists()){

                try {
                    // getCanonicalPath can throw IOException, which is logged here, and null is
                    // returned. decodeFile itself returns null for data it cannot decode.
                    result = BitmapFactory.decodeFile(fileToLoad.getCanonicalPath());
                } catch (IOException e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Same lookup as the single-argument overload, but it decodes at a power-of-two reduction so
     * the image stays at least reqWidth by reqHeight.
     */
    public static Bitmap getBitmapFromCache(String fileUrl, int reqWidth, int reqHeight){
        Bitmap result = null;

        String fileName = formatUrl(fileUrl);

        File cacheDirectory = FileSystemUtils.getSpecialDirectory("/cache/");
        if (cacheDirectory != null){
            File fileToLoad = new File(cacheDirectory, fileName);
            if(fileToLoad.exists()){

                try {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight
                    // and allocates no pixels, so the real size is known before the full decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fileToLoad.getCanonicalPath(), options);

                    // Raw height and width of image
                    final int height = options.outHeight;
                    final int width = options.outWidth;
                    int inSampleSize = 1;

                    // Example: a 4000x3000 image with 500x500 requested gives halves of 2000 and
                    // 1500. The factor doubles from 1 to 2 to 4 and stops when 1500/4 = 375 is no
                    // longer above 500, so the image decodes at about 1000x750. Images already
                    // within the requested size keep a factor of 1.
                    if (height > reqHeight || width > reqWidth) {

                        final int halfHeight = height / 2;
                        final int halfWidth = width / 2;

                        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                        // height and width larger than the requested height and width.
                        while ((halfHeight / inSampleSize) > reqHeight
                                && (halfWidth / inSampleSize) > reqWidth) {
                            inSampleSize *= 2;
                        }
                    }


                    // A fresh Options object has inJustDecodeBounds off, so this second call
                    // decodes the pixels at the chosen sample size.
                    BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
                    decodingOptions.inSampleSize = inSampleSize;

                    result = BitmapFactory.decodeFile(fileToLoad.getCanonicalPath(), decodingOptions);
                } catch (IOException e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Checks only that something exists at the path. Nothing is decoded, and a directory at that
     * path also counts.
     */
    public static boolean isBitmapInCache(String fileUrl){
        boolean result = false;

        String fileName = formatUrl(fileUrl);

        File cacheDirectory = FileSystemUtils.getSpecialDirectory("/cache/");
        if (cacheDirectory != null){
            File bitmapFile = new File(cacheDirectory, fileName);
            if(bitmapFile.exists()){
                result = true;
            }
        }

        return result;
    }

    public static boolean renameTempBitmapInCache(String fileUrl){
        boolean result = false;
        String tag = "temp";
        String fileName = formatUrl(fileUrl + tag);

        File cacheDirectory = FileSystemUtils.getSpecialDirectory("/cache/");
        if (cacheDirectory != null){
            File bitmapFile = new File(cacheDirectory, fileName);
            if(bitmapFile.exists()){
                // Removes the trailing "temp" again to get the final name.
                fileName = fileName.substring(0, fileName.length() - tag.length());
                File newBitmapFile = new File(cacheDirectory, fileName);

                if(bitmapFile.renameTo(newBitmapFile)){
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * A quality below 100 writes JPEG at that quality; 100 or more writes lossless PNG. Failures
     * are logged, and the caller gets no result.
     */
    public static void saveBitmapToCache(String fileUrl, Bitmap bitmap, int quality){
        String fileName = formatUrl(fileUrl);

        File cacheDirectory = FileSystemUtils.getSpecialDirectory("/cache/");
        if (cacheDirectory != null){
            if(cacheDirectory.exists()
                    || cacheDirectory.mkdirs()){

                File bitmapFile = new File(cacheDirectory, fileName);
                // When the file is missing, mkdirs creates the whole path as directories, leaf
                // included, and delete then removes only the empty leaf. The parent folders from
                // the URL path stay in place so the stream can create the file. An existing file
                // is overwritten.
                if(bitmapFile.exists()
                        || (bitmapFile.mkdirs()
                        && bitmapFile.delete())){

                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(cacheDirectory.getCanonicalPath() + "/" + fileName);
                        if (quality < 100) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }

                    } catch (Exception e) {
                        MiscUtils.log("Exception: " + e.getMessage(), true);
                        e.printStackTrace();
                    } finally {
                        try{
                            if (out != null) out.close();
                        }catch(IOException ioEx){
                            MiscUtils.log("Exception: " + ioEx.getMessage(), true);
                            ioEx.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the stream into the cache file in 1 KB chunks until read returns -1. Returns true
     * only when the directory and parent folders were ready and both the copy and the close
     * succeeded. The input stream is not closed here, so closing it is left to the caller.
     */
    public static boolean saveStreamToCache(String fileUrl, InputStream inputStream){
        boolean result = false;

        String fileName = formatUrl(fileUrl);
        File cacheDirectory = FileSystemUtils.getSpecialDirectory("/cache/");
        if (cacheDirectory != null){
            if(cacheDirectory.exists()
                    || cacheDirectory.mkdirs()){

                File bitmapFile = new File(cacheDirectory, fileName);
                if(bitmapFile.exists()
                        || (bitmapFile.mkdirs()
                        && bitmapFile.delete())){

                    // Set to true before writing; any exception in the copy or the close resets it
                    // to false.
                    result = true;

                    FileOutputStream out = null;
                    try {

                        out = new FileOutputStream(cacheDirectory.getCanonicalPath() + "/" + fileName);

                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;
                        while((bytesRead = inputStream.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }

                    } catch (Exception e) {
                        MiscUtils.log("Exception: " + e.getMessage(), true);
                        e.printStackTrace();
                        result = false;
                    } finally {
                        try{
                            if (out != null) out.close();
                        }catch(IOException ioEx){
                            MiscUtils.log("Exception: " + ioEx.getMessage(), true);
                            ioEx.printStackTrace();
                            result = false;
                        }
                    }

                }
            }
        }

        return result;
    }
}
