/*
 * In-memory bookkeeping for preset files. A map links each original path to its copied file path,
 * and a separate single pair holds the most recent origin link and converted link. Nothing here is
 * persisted.
 */
package com.calrozo.sellebex24base.padsEditor;

import java.util.HashMap;

public class ConvertedFilesCache {
    private HashMap<String, String> mDownloadedPresetFileCache;

    private String mLastConvertedFile;
    private String mLastConvertedFilePath;

    public ConvertedFilesCache() {
        mLastConvertedFile = null;
        mLastConvertedFilePath = null;
        mDownloadedPresetFileCache = new HashMap<String, String>();
    }

    public void addFileToDownloadedPresetFileCache(String originalPath, String copiedFilePath) {
        mDownloadedPresetFileCache.put(originalPath, copiedFilePath);
    }

    public String getDownloadedPresetCopyName(String originalPath) {
        // Returns null for a path that was never added or has been removed.
        return mDownloadedPresetFileCache.get(originalPath);
    }

    /**
     * Only one pair is kept, so each call overwrites both fields. Both getters return null until
     * the first call.
     */
    public void setConvertedLink(String originLink, String convertedLink) {
        mLastConvertedFile = originLink;
        mLastConvertedFilePath = convertedLink;
    }

    public void removeDownloadedPresetCopyFromCache(String originalPath) {
        mDownloadedPresetFileCache.remove(originalPath);
    }

    public String getConvertedLink() {
        return mLastConvertedFilePath;
    }

    public String getOriginalLink() {
        return mLastConvertedFile;
    }
}
