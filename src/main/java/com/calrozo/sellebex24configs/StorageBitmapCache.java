/*
 * Stores and loads files in a cache directory obtained from FileSystemUtils, naming each entry by
 * its URL with the scheme removed, so the host and path become nested folders. Writes go through
 * saveBitmapToCache for compressed bitmaps or saveStreamToCache for raw bytes. Reads go through
 * isBitmapInCache and the two getBitmapFromCache variants. renameTempBitmapInCache moves an entry
 * written under url + "temp" to its final name. Every public method looks up the cache directory
 * on each call and treats a null directory as a miss or a failure.
 */
package com.calrozo.sellebex24configs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageBitmapCache {
    //Strips the protocol prefix from the url
    private static String formatUrl(String url) {
        if (url.contains("://")) {
            int pos = url.indexOf("://");
            url = url.substring(pos + 3);
        }
        return url;
    }

    /**
     * True if anything, file or directory, exists at the formatted path; whether it decodes is not
     * checked.
     */
    public static boolean isBitmapInCache(String url) {
        String formattedUrl = formatUrl(url);
        boolean ans = false;

        File cacheDir = FileSystemUtils.getSpecialDirectory("/cache/");
        if (cacheDir == null) {
            ans = false;
        } else {
            File imageFile = new File(cacheDir, formattedUrl);
            ans = imageFile.exists();
        }

        return ans;
    }

    /**
     * Decodes at full size; returns null when the directory is unavailable, the file is missing or
     * decoding fails.
     */
    public static Bitmap getBitmapFromCache(String url) {
        String formattedUrl = formatUrl(url);
        Bitmap ans = null;

        File cacheDir = FileSystemUtils.getSpecialDirectory("/cache/");
        if (cacheDir != null) {
            File imageFile = new File(cacheDir, formattedUrl);
            if (imageFile.exists()) {
                try {
                    ans = BitmapFactory.decodeFile(imageFile.getCanonicalPath());
                } catch (IOException e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            }
        }

        return ans;
    }

    /**
     * Decodes with a power-of-two subsample chosen so the result stays larger than viewW by viewH,
     * falling back to full size for small images.
     */
    public static Bitmap getBitmapFromCache(String url, int viewW, int viewH) {
        String formattedUrl = formatUrl(url);
        Bitmap ans = null;

        File cacheDir = FileSystemUtils.getSpecialDirectory("/cache/");
        if (cacheDir != null) {
            File imageFile = new File(cacheDir, formattedUrl);
            if (imageFile.exists()) {
                try {
                    //First decode with inJustDecodeBounds=true to check dimensions
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // This pass reads only the header, filling outWidth and outHeight without
                    // allocating pixels.
                    BitmapFactory.decodeFile(imageFile.getCanonicalPath(), options);

                    //Calculate inSampleSize:
                    final int height = options.outHeight;
                    final int width = options.outWidth;
                    int reqHeight = viewH;
                    int reqWidth = viewW;
                    int inSampleSize = 1;
                    // Example: a 2000x1000 image with a 300x200 view. At 1, 500>200 and 1000>300,
                    // so the sample becomes 2. At 2, 250>200 and 500>300, so it becomes 4. At 4,
                    // 125>200 fails, so the image decodes at 4, giving 500x250.
                    if (height > reqHeight || width > reqWidth) {
                        //Calculate the largest inSampleSize value that is a power of 2 and keeps both
                        //height and width larger than the requested height and width.
                        while ((height / 2)/inSampleSize > reqHeight
                                && (width / 2)/inSampleSize > reqWidth) {
                            inSampleSize *= 2;
                        }
                    }

                    //Decode bitmap with inSampleSize set
                    BitmapFactory.Options options2 = new BitmapFactory.Options();
                    options2.inSampleSize = inSampleSize;
                    ans = BitmapFactory.decodeFile(imageFile.getCanonicalPath(), options2);

                } catch (IOException e) {
                    MiscUtils.log("Exception: " + e.getMessage(), true);
                    e.printStackTrace();
                }
            }
        }

        return ans;
    }

    /**
     * Returns false when the directory is unavailable, the temp entry is missing or renameTo
     * fails.
     */
    public static boolean renameTempBitmapInCache (String url) {
        boolean ans = false;
        // The suffix is added before formatting so the name matches what
        // downloadBitmapDirectlyToFile writes through saveStreamToCache(url + "temp").
        String formattedUrl = formatUrl(url + "temp");
        File cacheDir = FileSystemUtils.getSpecialDirectory("/cache/");
        if (cacheDir != null) {
            File imageFile = new File(cacheDir, formattedUrl);
            if (imageFile.exists()) {
                //trimming "temp" from name
                String newFileName = formattedUrl.substring(0, formattedUrl.length() - "temp".length());
                File newImageFile = new File(cacheDir, newFileName);
                if (imageFile.renameTo(newImageFile)) {
                    ans = true;
                }
            }
        }
        return ans;
    }

    /**
     * Returns without writing when the cache directory is unavailable or cannot be created, or
     * when the entry's folders cannot be made; an existing entry is overwritten.
     */
    public static void saveBitmapToCache (String url, Bitmap imageToSave, int compressionRatio) {
        String formattedUrl = formatUrl(url);
        File cacheDir = FileSystemUtils.getSpecialDirectory("/cache/");
        if (cacheDir == null) {
            return;
        }

        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                return;
            }
        }

        File imageFile = new File(cacheDir, formattedUrl);
        if (!imageFile.exists()) {
            //creates parent directories, then removes the leaf directory
            if (!imageFile.mkdirs()) {
                return;
            }
            // Without this delete the leaf would stay a directory and the FileOutputStream below
            // could not open it.
            if (!imageFile.delete()) {
                return;
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cacheDir.getCanonicalPath() + "/" + formattedUrl);
            // Below 100 the bitmap is saved as JPEG at that quality, so 80 gives quality 80; 100
            // or more saves lossless PNG.
            if (compressionRatio < 100) {
                imageToSave.compress(Bitmap.CompressFormat.JPEG, compressionRatio, fos);
            } else {
                imageToSave.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        } catch (Exception e) {
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                e.printStackTrace();
            }
        }
    }

    //Writes stream contents directly to cache
    public static boolean saveStreamToCache (String url, InputStream inputStream) {
        // Returns false on the same setup failures as saveBitmapToCache, or when reading, writing
        // or closing fails; the input stream is left for the caller to close.
        boolean ans = true;

        String formattedUrl = formatUrl(url);
        File cacheDir = FileSystemUtils.getSpecialDirectory("/cache/");
        if (cacheDir == null) {
            return false;
        }

        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                return false;
            }
        }

        File imageFile = new File(cacheDir, formattedUrl);
        if (!imageFile.exists()) {
            //creates parent directories, then removes the leaf directory
            if (!imageFile.mkdirs()) {
                return false;
            }
            // Removes the leaf directory made by mkdirs so a file can be created at that path.
            if (!imageFile.delete()) {
                return false;
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(cacheDir.getCanonicalPath() + "/" + formattedUrl);

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            int len = 0;
            // Copies in 1024-byte chunks until read returns -1, writing only the len bytes each
            // read returns.
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } catch (Exception e) {
            ans = false;
            MiscUtils.log("Exception: " + e.getMessage(), true);
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                ans = false;
                MiscUtils.log("Exception: " + e.getMessage(), true);
                e.printStackTrace();
            }
        }

        return ans;
    }
}
