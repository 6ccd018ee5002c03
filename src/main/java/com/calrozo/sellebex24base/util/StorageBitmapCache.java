/*
 * Maps URLs to files under the directory that FileSystemUtils returns for "/cache/", and tests,
 * reads, writes and renames those files. Every public method strips the scheme with formatUrl and
 * then resolves the path with getFileInCache. A null cache directory or a null resolved file makes
 * a method return false or null, or write nothing. Writers create any missing parent folders
 * before opening the output stream. The "temp" naming lets a download be written under one name
 * and then moved to its final name with renameTempBitmapInCache.
 */
package com.calrozo.sellebex24base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StorageBitmapCache {

    /**
     * Only existence is checked, so a file that cannot be decoded still reports true.
     */
    public static boolean isBitmapInCache (String url) {
        boolean result = false;
        final String formattedUrl = formatUrl(url);
        final File cacheDir = FileSystemUtils.getSpecialDirectory("/cache/");

        if (cacheDir == null) {
            result = false;
        } else {
            File fileInCache = getFileInCache(cacheDir, formattedUrl);
            if (fileInCache != null && fileInCache.exists()) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Decodes the image at full size; the result is also null when the file is not a decodable
     * image, since decodeFile returns null rather than throwing.
     */
    public static Bitmap getBitmapFromCache (String url) {
        Bitmap result = null;
        final String formattedUrl = formatUrl(url);
        final File cacheDir = FileSystemUtils.getSpecialDirectory("/cache/");

        if (cacheDir != null) {
            File fileInCache = getFileInCache(cacheDir, formattedUrl);
            if (fileInCache != null && fileInCache.exists()) {
                try {
                    result = BitmapFactory.decodeFile(fileInCache.getCanonicalPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result; // may return null, if no such bitmap exists
    }

    /**
     * The first pass reads only the stored dimensions without allocating pixels, and the second
     * pass decodes using a power-of-two sample size. For a 4000x3000 image in a 1000x700
     * container, the halves are 2000 and 1500. At sample size 1 both exceed the container, so it
     * doubles to 2. Then 2000/2 equals 1000, which is not greater than 1000, so the loop stops and
     * the image decodes at 2000x1500.
     */
    public static Bitmap getBitmapFromCache (String url, int containerWidth, int containerHeight) {
        Bitmap result = null;
        final String formattedUrl = formatUrl(url);
        final File cacheDir = FileSystemUtils.getSpecialDirectory("/cache/");

        if (cacheDir != null) {
            File fileInCache = getFileInCache(cacheDir, formattedUrl);
            if (fileInCache != null && fileInCache.exists()) {
                try {
                    // create a reduced-size image
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fileInCache.getCanonicalPath(), options);
                    // If the bounds pass cannot read the file, both values are -1, the size check
                    // fails, and the image is decoded with sample size 1.
                    int height = options.outHeight;
                    int width = options.outWidth;
                    int inSampleSize = 1;

                    if (height > containerHeight || width > containerWidth) {
                        final int halfHeight = height / 2;
                        final int halfWidth = width / 2;

                        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                        // height and width larger than the requested height and width.
                        while ((halfHeight / inSampleSize) > containerHeight
                                && (halfWidth / inSampleSize) > containerWidth) {
                            inSampleSize *= 2;
                        }
                    }

                    // Decode bitmap with inSampleSize set
                    BitmapFactory.Options secondOptions = new BitmapFactory.Options();
                    secondOptions.inSampleSize = inSampleSize;
                    result = BitmapFactory.decodeFile(fileInCache.getCanonicalPath(), secondOptions);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result; // may return null, if no such bitmap exists
    }

    /**
     * Strips the scheme from url plus "temp", then cuts the four trailing characters off again to
     * get the final name. The result stays false when the temp file is missing or the rename
     * fails.
     */
    public static boolean renameTempBitmapInCache (String url) {
        boolean result = false;
        final String formattedUrl = formatUrl(url + "temp");
        final File cacheDir = FileSystemUtils.getSpecialDirectory("/cache/");

        if (cacheDir != null) {
            File fileInCache = getFileInCache(cacheDir, formattedUrl);
            if (fileInCache != null && fileInCache.exists()) {
                String newFormattedUrl = formattedUrl.substring(0, formattedUrl.length() - "temp".length());
                File renamedFile = getFileInCache(cacheDir, newFormattedUrl);
                if (renamedFile != null && fileInCache.renameTo(renamedFile)) {
                    result = true;
                }
            }
        }

        return result;
    }

    // create a cache file url
    private static String formatUrl (String url) {
        String result = url;
        if (url.contains("://")) {
            int index = url.indexOf("://");
            result = result.substring(index + 3);
        }
        return result;
    }

    // resolve a cache file, or null if it would lie outside the cache directory
    private static File getFileInCache (File cacheDir, String formattedUrl) {
        try {
            // Canonical paths resolve ".." segments and links before the comparison, so
            // "h/../../x" lands above the cache folder and yields null.
            File file = new File(cacheDir, formattedUrl);
            String basePath = cacheDir.getCanonicalPath();
            // The trailing separator stops a sibling folder whose name merely begins with the
            // cache folder's name from passing the prefix test.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (file.getCanonicalPath().startsWith(basePath)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A jpegQuality below 100 selects JPEG at that quality; 100 or more selects PNG, where the
     * quality argument has no effect. Failures are only logged, and the method returns without
     * writing when the cache path is missing or escapes the cache folder.
     */
    public static void saveBitmapToCache (String url, Bitmap bitmap, int jpegQuality) {
        final String formattedUrl = formatUrl(url);
        final File cacheDir = FileSystemUtils.getSpecialDirectory("/cache/");

        if (cacheDir != null) {
            if (cacheDir.exists() || cacheDir.mkdirs()) {
                File destinationFile = getFileInCache(cacheDir, formattedUrl);
                if (destinationFile == null) {
                    return;
                }
                if (!destinationFile.exists()) {
                    // Creating the target path as folders and then deleting only its last level
                    // leaves the parent folders in place for the FileOutputStream. If either step
                    // fails, the write is skipped.
                    if (!(destinationFile.mkdirs() && destinationFile.delete())) {
                        return;
                    }
                }

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(cacheDir.getCanonicalPath() + "/" + formattedUrl);
                    if (jpegQuality < 100) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                } catch (Exception e) {
                    MiscUtils.logException(e);
                    e.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            MiscUtils.logException(e);
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the stream in 1 KB chunks into the cache file for url. It does not close the input
     * stream, so the caller keeps ownership of it. True means every byte was written and the
     * output was closed without error.
     */
    public static boolean saveStreamToCache (String url, InputStream inputStream) {
        // stays false unless the cache file could be prepared and written
        boolean result = false;

        final String formattedUrl = formatUrl(url);
        final File cacheDir = FileSystemUtils.getSpecialDirectory("/cache/");

        if (cacheDir != null) {
            if (cacheDir.exists() || cacheDir.mkdirs()) {
                File destinationFile = getFileInCache(cacheDir, formattedUrl);
                if (destinationFile == null) {
                    return false;
                }
                if (!destinationFile.exists()) {
                    // A false here reaches downloadBinaryFileToCacheAsync, which then reports the
                    // download as failed.
                    if (!(destinationFile.mkdirs() && destinationFile.delete())) {
                        return false;
                    }
                }

                // Set before the copy, so only a write or close failure below can clear it.
                result = true;
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(cacheDir.getCanonicalPath() + "/" + formattedUrl);
                    int bytesRead = -1;
                    byte[] buffer = new byte[1024];
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                } catch (Exception e) {
                    MiscUtils.logException(e);
                    e.printStackTrace();
                    result = false;
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            MiscUtils.logException(e);
                            e.printStackTrace();
                            result = false;
                        }
                    }
                }
            }
        }

        return result;
    }
}
