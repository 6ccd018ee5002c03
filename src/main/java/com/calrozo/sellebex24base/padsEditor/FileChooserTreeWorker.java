/*
 * Drives a file-chooser list for the pad editor: it builds a first page of shortcut entries, lists
 * the contents of a chosen directory as typed items, and handles taps through the listener it
 * registers on the tree in the constructor. Each tap reaches OnFileSelected, which opens a
 * directory (pushing the one being left onto a back stack), goes back by popping that stack,
 * returns to the first page, flags a mic-record request, or loads a sound file into the media
 * player. The current directory, the back stack and the shortcut root paths are shared by these
 * methods. The root paths are only recorded by loadInitialPageFileChooser, so root-specific
 * handling in loadDataSetForDirectory applies only after that has run.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.sellebex24soundlibrary.MemoryStorage;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import java.io.File;
import java.util.ArrayList;

public class FileChooserTreeWorker {
    private PadsEditorControllers mControllerContainer;
    private PadEditor mPadEditor;
    private FileChooserTree mFileChooserTree;
    /**
     * Directory currently listed, or null while the first page is shown; it changes only after a
     * directory proves readable.
     */
    private String mCurrentDirPath;
    private String mCurrentProjectDirPath;
    private String mDownloadedPresetsPath;
    private String mCustomPresetsPath;
    /**
     * Directories left by opening a subdirectory; the last element is the one a back item returns
     * to.
     */
    private ArrayList<String> mFileChooserBackStack;
    private Context mContext;
    private View.OnClickListener mOnLoadFileClickListener;
    private View.OnClickListener mOnMicRecordClickListener;

    /**
     * External storage root, used both as the browse-filesystem shortcut and to recognise that
     * root when a directory is loaded.
     */
    private String mFileSystemRoot;

    /**
     * Lets loadInitialPageFileChooser skip a rebuild unless it is forced.
     */
    private boolean mIsFileChooserInitialized = false;

    /**
     * Only stores its arguments and hooks the tap listener; the first page is built later by
     * loadInitialPageFileChooser. The context is taken from the tree view.
     */
    public FileChooserTreeWorker(PadEditor padEditor, PadsEditorControllers controllerContainer,
                                 FileChooserTree fileChooserTree,
                                 View.OnClickListener onLoadFileClickListener,
                                 View.OnClickListener onMicRecordClickListener,
                                 String currentProjectDirPath){
        mFileChooserBackStack = new ArrayList<>();
        mCurrentDirPath = null;

        mPadEditor = padEditor;
        mFileChooserTree = fileChooserTree;
        mOnLoadFileClickListener = onLoadFileClickListener;
        mOnMicRecordClickListener = onMicRecordClickListener;
        mCurrentProjectDirPath = currentProjectDirPath;
        mContext = fileChooserTree.getContext();

        mControllerContainer = controllerContainer;

        fileChooserTree.setOnFileSelectedListener(mOnFileSelectedListener);
    }

    /**
     * The first page and any listing keep the old project path until they are rebuilt.
     */
    public void setNewCurrentProjectDirPath(String currentProjectDirPath){
        mCurrentProjectDirPath = currentProjectDirPath;
    }

    public FileChooserTree getFileChooserTree(){
        return mFileChooserTree;
    }

    /**
     * Drops the view, editor and context references; most other methods dereference them, so
     * nothing else should be called afterwards.
     */
    public void recycle(){
        mControllerContainer = null;
        mPadEditor = null;
        mContext = null;
        mFileChooserTree = null;
    }

    /**
     * Rebuilds the shortcut page unless it was already built and force is false. Clearing the back
     * stack and current path starts a fresh history for the next directory tap.
     */
    public void loadInitialPageFileChooser(boolean force){
        if(!force && mIsFileChooserInitialized){
            return;
        }

        mIsFileChooserInitialized = true;

        ArrayList<FileChooserTreeAdapter.FileChooserTreeItemData> fileChooserTreeData = new ArrayList<>();

        mFileChooserBackStack.clear();
        mCurrentDirPath = null;

        new FileChooserTreeAdapter.FileChooserTreeItemData();

        File externalStoragePath = Environment.getExternalStorageDirectory();
        // The download and user-preset shortcuts appear only when FileSystemHelper returns a
        // directory; their paths are kept so later directory loads can recognise them.
        File downloadedFilesPath = FileSystemHelper.getSpecialDirectory("/Download/");

        // item type 3: directory
        if(downloadedFilesPath != null){
            FileChooserTreeAdapter.FileChooserTreeItemData downloadedDirItem = new FileChooserTreeAdapter.FileChooserTreeItemData();
            downloadedDirItem.name = mContext.getResources().getString(R.string.downloaded_presets);
            downloadedDirItem.path = downloadedFilesPath.getAbsolutePath();
            mDownloadedPresetsPath  = downloadedDirItem.path;
            downloadedDirItem.type = 3;

            downloadedDirItem.isDirOnFirstPage = true;
            downloadedDirItem.dirOnFirstPageIconColorId = R.color.ldp_color_icon_blue;

            fileChooserTreeData.add(downloadedDirItem);

            MiscUtils.log("Presets download path for pad editor: "+downloadedDirItem.path,
                    false);
        }

        //кнопка микрофона
        FileChooserTreeAdapter.FileChooserTreeItemData micData = new FileChooserTreeAdapter.FileChooserTreeItemData();
        // Type 10 makes the tap listener report a mic-record request instead of loading a
        // directory; the path is the project directory.
        micData.name = mPadEditor.getResources().getString(R.string.mic_record_menu_title);
        micData.path = mCurrentProjectDirPath;
        micData.type = 10;
        micData.isDirOnFirstPage = true;
        micData.dirOnFirstPageIconColorId = R.color.ldp_color_icon_purple;

        fileChooserTreeData.add(micData);

        FileChooserTreeAdapter.FileChooserTreeItemData fileSystemDir;
        fileSystemDir = new FileChooserTreeAdapter.FileChooserTreeItemData();
        mFileSystemRoot = externalStoragePath.getAbsolutePath();
        fileSystemDir.name = mContext.getResources().getString(R.string.browse_filesystem);
        fileSystemDir.path = mFileSystemRoot;
        fileSystemDir.type = 3;

        fileSystemDir.isDirOnFirstPage = true;
        fileSystemDir.dirOnFirstPageIconColorId = R.color.ldp_color_icon_green;

        fileChooserTreeData.add(fileSystemDir);

        FileChooserTreeAdapter.FileChooserTreeItemData recordsDirItem = new FileChooserTreeAdapter.FileChooserTreeItemData();
        mFileSystemRoot = externalStoragePath.getAbsolutePath();
        recordsDirItem.name = mContext.getResources().getString(R.string.records_directory_menu_label);
        // Built the same way as in loadDataSetForDirectory, which compares paths with equals
        // against getRecordsDirectory.
        recordsDirItem.path = getRecordsDirectory();
        recordsDirItem.type = 3;
        recordsDirItem.isDirOnFirstPage = true;
        recordsDirItem.dirOnFirstPageIconColorId = R.color.ldp_color_icon_red;

        fileChooserTreeData.add(recordsDirItem);

        File customPresetsPath = FileSystemHelper.getSpecialDirectory("/user_presets/");

        if(customPresetsPath != null){
            FileChooserTreeAdapter.FileChooserTreeItemData customPresetDirItem = new FileChooserTreeAdapter.FileChooserTreeItemData();
            customPresetDirItem.name = mContext.getResources().getString(R.string.my_presets_file_chooser_item);
            customPresetDirItem.path = customPresetsPath.getAbsolutePath();
            mCustomPresetsPath  = customPresetDirItem.path;
            customPresetDirItem.type = 3;

            customPresetDirItem.isDirOnFirstPage = true;
            customPresetDirItem.dirOnFirstPageIconColorId = R.color.ldp_color_icon_orange;

            fileChooserTreeData.add(customPresetDirItem);

            MiscUtils.log("Presets download path for pad editor: "+customPresetDirItem.path,
                    false);
        }

        FileChooserTreeAdapter.FileChooserTreeItemData projectDirItemData =
                new FileChooserTreeAdapter.FileChooserTreeItemData();
        projectDirItemData.name = mContext.getResources().getString(R.string.current_project);
        projectDirItemData.path = mCurrentProjectDirPath;
        projectDirItemData.type = 3;
        projectDirItemData.isDirOnFirstPage = true;
        projectDirItemData.dirOnFirstPageIconColorId = R.color.ldp_color_icon_grey;

        fileChooserTreeData.add(projectDirItemData);

        // Click listeners are handed over before the new data set replaces the list, which is
        // scrolled to the top first.
        mFileChooserTree.setOnLoadFileClickListener(mOnLoadFileClickListener);
        mFileChooserTree.setOnMicRecordClickListener(mOnMicRecordClickListener);
        mFileChooserTree.scrollToPosition(0);
        mFileChooserTree.setNewDataSet(fileChooserTreeData, null);

        printBackStackLog();
    }

    /**
     * Rebuilt on each call with a trailing slash; directory comparisons use equals on this exact
     * string, so the slash is part of the match.
     */
    private String getRecordsDirectory(){
        return MemoryStorage.getSdCardPath() + mContext.getResources().getString(R.string.records_directory) + "/";
    }

    /**
     * Reloads only when the project directory is the one on screen, then scrolls back to the row
     * that was first visible so the position is kept. The cast requires the tree to use a
     * LinearLayoutManager.
     */
    public void updateCurrentProjectDirectory(){
        if(mCurrentProjectDirPath.equals(mCurrentDirPath)){
            int firstVisibleItemPosition = ((LinearLayoutManager) mFileChooserTree.getLayoutManager()).findFirstVisibleItemPosition();
            loadDataSetForDirectory(mCurrentDirPath, false, null);
            mFileChooserTree.scrollToPosition(firstVisibleItemPosition);
        }
    }

    /**
     * Replaces the list with the entries of path. prependBackItem asks for a back row, shown only
     * when the back stack is non-empty; desiredTitleLabel overrides that row's name.
     */
    public void loadDataSetForDirectory(String path, boolean prependBackItem, String desiredTitleLabel){
        boolean requestedDownloadDir = false;

        // Inside the download directory, subfolders become type 6 and every entry is filtered by
        // download and purchase status below; this directory and the project directory never get a
        // back row.
        if(path.equals(mDownloadedPresetsPath)){
            requestedDownloadDir = true;
            prependBackItem = false;
        }

        if(path.equals(mCurrentProjectDirPath)){
            prependBackItem = false;
        }

        mFileChooserTree.scrollToPosition(0);

        File targetDir = new File(path);
        // On an unreadable directory the top of the back stack is dropped, since the tap listener
        // pushed it or left it there expecting this load to succeed, a toast names the path and
        // the current list stays.
        if(! targetDir.canRead()){
            //error, go back
            if(mFileChooserBackStack.size() > 0) {
                mFileChooserBackStack.remove(mFileChooserBackStack.size() - 1);
            }
            ToastFactory.makeText(mContext, mContext.getResources().getString(R.string.cant_open_dir) +path,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // list() can return null, for example on an I/O error; that case is treated as an empty
        // directory.
        String[] dirContents = targetDir.list();
        if(dirContents == null)
            dirContents = new String[0];

        // Files in a direct subfolder of the download directory are marked as type 7 wavs below.
        String parentPath = targetDir.getParent();
        boolean parentIsDownloadedDir = false;
        if(parentPath != null && parentPath.equals(mDownloadedPresetsPath))
            parentIsDownloadedDir = true;

        // Set only after the readability check, so a failed load leaves the previous directory
        // current.
        mCurrentDirPath = path;

       ArrayList<FileChooserTreeAdapter.FileChooserTreeItemData> loadedData = new ArrayList<>();

        // Each first-page root gets a leading close row named like its shortcut, and the choice is
        // reported to analytics with a label for that option. This happens on every load of a
        // root, including going back to it and project-directory refreshes.
        if(path.equals(mDownloadedPresetsPath) || path.equals(mCurrentProjectDirPath) ||
                path.equals(mFileSystemRoot) || path.equals(mCustomPresetsPath) ||
                path.equals(getRecordsDirectory())) {
            FileChooserTreeAdapter.FileChooserTreeItemData downloadedDirItem = new FileChooserTreeAdapter.FileChooserTreeItemData();

            if (path.equals(mDownloadedPresetsPath)) {
                downloadedDirItem.name = mContext.getResources().getString(R.string.downloaded_presets);

                GoogleAnalyticsUtil.trackPadEditorLoadSoundOptionChosen(
                        mContext,
                        "Store presets");

            } else if (path.equals(mCurrentProjectDirPath)) {
                downloadedDirItem.name = mContext.getResources().getString(R.string.current_project);

                GoogleAnalyticsUtil.trackPadEditorLoadSoundOptionChosen(
                        mContext,
                        "This preset");

            } else if (path.equals(mFileSystemRoot)){
                downloadedDirItem.name = mContext.getResources().getString(R.string.browse_filesystem);

                GoogleAnalyticsUtil.trackPadEditorLoadSoundOptionChosen(
                        mContext,
                        "Filesystem");
            } else if (path.equals(mCustomPresetsPath)){
                downloadedDirItem.name = mContext.getResources().getString(R.string.my_presets_file_chooser_item);

                GoogleAnalyticsUtil.trackPadEditorLoadSoundOptionChosen(
                        mContext,
                        "Custom presets");
            } else if (path.equals(getRecordsDirectory())){
                downloadedDirItem.name = mContext.getResources().getString(R.string.records_directory_menu_label);

                GoogleAnalyticsUtil.trackPadEditorLoadSoundOptionChosen(
                        mContext,
                        "Records");
            }

            downloadedDirItem.path = "";
            // item type 8: close directory and go back to the first page
            downloadedDirItem.type = 8;
            loadedData.add(downloadedDirItem);
        }

        // Entering from the first page pushes nothing, so the first directory opened has only its
        // close row; one level deeper the stack holds the root and a back row named after the
        // folder appears.
        if(prependBackItem && (mFileChooserBackStack.size() > 0)) {
            // add special item for back action
            FileChooserTreeAdapter.FileChooserTreeItemData prevDirItem = new FileChooserTreeAdapter.FileChooserTreeItemData();
            prevDirItem.name = new File(path).getName();
            if(desiredTitleLabel != null){
                prevDirItem.name = desiredTitleLabel;
            }
            prevDirItem.path = "";
            // item type 4: back
            prevDirItem.type = 4;
            loadedData.add(prevDirItem);
        }

        // Each readable entry is kept if it is a directory or ends in .wav, .mp3 or .ogg; endsWith
        // is case-sensitive, so a file named X.WAV is skipped.
        for (int i=0; i<dirContents.length; ++i) {

            File currentFile = new File(targetDir, dirContents[i]);

            // Skips names that are gone by the time of this check.
            if(! currentFile.exists())
                continue;

            if(currentFile.isDirectory() || checkApplicableExtension(dirContents[i])) {
                if (currentFile.canRead()) {
                    FileChooserTreeAdapter.FileChooserTreeItemData newItemData = new FileChooserTreeAdapter.FileChooserTreeItemData();
                    newItemData.name = dirContents[i];
                    newItemData.path = currentFile.getAbsolutePath();
                    if (currentFile.isDirectory()) {

                        if(requestedDownloadDir){
                            // item type 6: downloaded preset directory
                            newItemData.type = 6;
                        } else {
                            newItemData.type = 3;
                        }

                    } else {
                        if(dirContents[i].endsWith(".wav")) {

                            if(parentIsDownloadedDir) {
                                // item type 7: wav inside a downloaded preset
                                newItemData.type = 7;
                            } else {
                                // item type 1: wav
                                newItemData.type = 1;
                            }

                        } else if( (dirContents[i].endsWith(".mp3") || dirContents[i].endsWith(".ogg"))  && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)) {
                            // item type 2: mp3 / ogg
                            newItemData.type = 2;
                        }
                    }
                    // downloaded presets are listed only if they are available to the user
                    if(requestedDownloadDir){

                        // A download-directory entry is listed only if FileSystemHelper reports it
                        // downloaded, a preset config exists with the entry name as its id, and
                        // the preset is purchased or its price is the empty string.
                        PresetConfigInfo presetConfigInfo =
                                PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(mPadEditor.getMainActivity())
                                .getPresetConfigInfoById(newItemData.name);

                        if(FileSystemHelper.isPresetDownloaded(mPadEditor.getMainActivity(), newItemData.name, true) &&
                                presetConfigInfo != null &&
                                (PresetsDataSet.isPresetPurchased(mPadEditor.getMainActivity(), presetConfigInfo) ||
                                        presetConfigInfo.getPrice().equals(""))){

                            loadedData.add(newItemData);
                        }
                    } else if(!path.equals(mCustomPresetsPath) ||
                            (!newItemData.path.endsWith("current_project") && !newItemData.path.endsWith("tempUnsavedPreset"))){
                        loadedData.add(newItemData);
                    }
                }
            }
        }
        mFileChooserTree.setNewDataSet(loadedData, null);
        printBackStackLog();
    }

    /**
     * Case-sensitive suffix check for the three audio formats; mp3 and ogg pass here at any SDK
     * level, and the SDK check is made only when the item type is chosen.
     */
    private boolean checkApplicableExtension(String filename){

        if(filename.endsWith(".wav")){
            return true;
        } else {
            if(filename.endsWith(".mp3") || filename.endsWith(".ogg")) {
               return true;
            } else {
                return false;
            }
        }
    }

    private void printBackStackLog(){
    }

    /**
     * Handles a tapped item by type and returns a Bundle whose bunlde_param_boolean is true only
     * when a sound file was loaded; bunlde_param_duration_ms stays 0 here.
     */
    private OnFileSelectedListener mOnFileSelectedListener = new OnFileSelectedListener() {
        @Override
        public Bundle OnFileSelected(String path, int fileType) {

            Bundle returnBundle = new Bundle();
            returnBundle.putBoolean("bunlde_param_boolean", false);
            returnBundle.putInt("bunlde_param_duration_ms", 0);

            // don't forget to pause media player before loading file
            mControllerContainer.getMediaPlayerController().pauseMediaPlayer();

            // 10: mic record item
            if(fileType == 10){

                returnBundle.putBoolean("bunlde_param_is_mic_record", true);
                return returnBundle;

            } else if(fileType == 4){
                printBackStackLog();
                // Going back reopens the last saved directory with a back row; an unreadable one
                // is left for loadDataSetForDirectory to pop. With an empty stack the first page
                // is rebuilt.
                if(mFileChooserBackStack.size() > 0) {
                    String backPath = mFileChooserBackStack.get(mFileChooserBackStack.size() - 1);
                    // An unreadable entry stays here; loadDataSetForDirectory removes it.
                    if(new File(backPath).canRead()) {
                        mFileChooserBackStack.remove(mFileChooserBackStack.size() - 1);
                    }
                    loadDataSetForDirectory(backPath, true, null);
                    return returnBundle;
                } else {
                    loadInitialPageFileChooser(true);
                    mCurrentDirPath = null;
                    return returnBundle;
                }
            } else if (fileType == 8){
                // Type 8 rebuilds the first page and then passes the remaining checks, none of
                // which match 8, so the default bundle is returned.
                loadInitialPageFileChooser(true);
            }

            if(fileType == 3 ||
                    fileType == 6){
                // The directory being left is saved unless the first page is showing, where the
                // current path is null.
                if(mCurrentDirPath != null)
                    mFileChooserBackStack.add(mCurrentDirPath);

                String desiredTitle = null;
                // For a folder directly inside the download directory, the back row title becomes
                // the preset name found by folder id in the tree's presets data set.
                if(fileType == 6){
                    File choosedDirForTitle = new File(path);
                    if(choosedDirForTitle.getParentFile() != null &&
                            choosedDirForTitle.getParentFile().getAbsolutePath().equals(mDownloadedPresetsPath)) {
                        desiredTitle = mFileChooserTree.getPresetsDataSet().getPresetConfigInfoById(choosedDirForTitle.getName()).getName();
                    }
                }
                loadDataSetForDirectory(path, true, desiredTitle);
            }

            // Type 2 (mp3 or ogg) and types 1 and 7 (wav) take the same steps: remember the path
            // in the editor, load it into the media player, track playback and mark the bundle
            // true.
            if(fileType == 2){
                mPadEditor.setLastLoadFilePath(path);

                mControllerContainer.getMediaPlayerController().loadFileIntoMediaPlayer(path, true, null, true, mContext);

                GoogleAnalyticsUtil.trackPadEditorSoundPlayed(mContext, (new File(path)).getName());

                returnBundle.putBoolean("bunlde_param_boolean", true);
            }

            if(fileType == 1 ||
                    fileType == 7){
                mPadEditor.setLastLoadFilePath(path);

                mControllerContainer.getMediaPlayerController().loadFileIntoMediaPlayer(path, true, null, true, mContext);

                GoogleAnalyticsUtil.trackPadEditorSoundPlayed(mContext, (new File(path)).getName());

                returnBundle.putBoolean("bunlde_param_boolean", true);
            }

            return returnBundle;
        }
    };

}
