/*
 * Keeps an in-memory map from an original file link to its converted copy; a repeated add replaces
 * the earlier entry, and unknown links return null.
 */
package com.calrozo.sellebex24base.projectsEditor;

import java.util.HashMap;

public class ConvertedFilesCache {
    HashMap<String, String> mConvertedFilesList = new HashMap<>();

    public void addConvertedLink(String oldLink, String newLink)
    {
        mConvertedFilesList.put(oldLink, newLink);
    }

    public String getConvertedLink(String originalLink)
    {
        return mConvertedFilesList.get(originalLink);
    }
}
