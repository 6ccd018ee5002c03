/*
 * Drives two FileChooserTree views: one browses the device filesystem for sound files and
 * downloaded presets, the other lists project directories other than the current one. Each view is
 * filled by building FileChooserTreeAdapter item lists from directory listings and passing them to
 * setNewDataSet. Navigation state lives in mCurrentDirPath and mFileChooserBackStack: entering a
 * directory pushes the current path, the "go back" row pops it, and the initial page rebuilds the
 * stack from the parents of external storage. Selecting a sound reloads the fragment's media
 * player and reports its duration so the adapter can mark the row. recycle drops the fragment and
 * view references.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24baseapp.selleBexAppStructure.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24constants.FileSystemUtils;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24constants.ToastFactory;
import com.calrozo.sellebex24presets.PresetConfigInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FileChooserTreeWorker {
    private ProjectsFragment mProjectsFragment;
    private FileChooserTree mFileChooserTree;
    private FileChooserTree mProjectChooserTree;
    private boolean mIsFileChooserInitialized = false;
    private String mCurrentDirPath = null;
    private View.OnClickListener mOnLoadFileClickListener;
    private View.OnClickListener mOnAutoSliceClickListener;
    private OnFileSelectedListener mOnProjectSelectedListener;
    private String mCurrentProjectDirPath;
    /**
     * Directories to return to, with the most recent at the end; the back handler reads and
     * removes from the end.
     */
    private ArrayList<String> mFileChooserBackStack = new ArrayList<String>();
    /**
     * Canonical path of the Download directory, set by loadInitialPageFileChooser. While it is
     * null, no listing is classified as presets (type 6) or preset sounds (type 7).
     */
    private String mDownloadedPresetsPath;

    public FileChooserTreeWorker (ProjectsFragment projectsFragment,
                                  FileChooserTree fileChooserTree, FileChooserTree projectChooserTree,
                                  View.OnClickListener loadFileClickListener,
                                  View.OnClickListener autoSliceClickListener,
                                  OnFileSelectedListener projectSelectedListener,
                                  String currentProjectDirPath) {
        mProjectsFragment = projectsFragment;
        mFileChooserTree = fileChooserTree;
        mProjectChooserTree = projectChooserTree;
        mOnLoadFileClickListener = loadFileClickListener;
        mOnProjectSelectedListener = projectSelectedListener;
        mOnAutoSliceClickListener = autoSliceClickListener;
        mCurrentProjectDirPath = currentProjectDirPath;

        // mOnFileSelectedListener is a field initializer, so it has already been assigned when the
        // constructor body runs.
        mFileChooserTree.setOnFileSelectedListener(mOnFileSelectedListener);
        mProjectChooserTree.setOnFileSelectedListener(mOnProjectSelectedListener);
    }

    public FileChooserTree getFileChooserTree() {
        return mFileChooserTree;
    }

    public FileChooserTree getProjectChooserTree() {
        return mProjectChooserTree;
    }

    /**
     * Case-sensitive suffix test, so "beat.WAV" is rejected.
     */
    private boolean checkApplicableExtension(String fileName) {
        if (fileName.endsWith(".wav")
                || fileName.endsWith(".mp3")
                || fileName.endsWith(".ogg")) return true;
        else return  false;
    }

    /**
     * Lists one directory into the file tree. selectedPath, when non-null, is passed on so the
     * adapter can restore that row's selection.
     */
    public void loadDataSetForDirectory(String path, String selectedPath) {
        final String getPath = path;
        mFileChooserTree.scrollToPosition(0);

        File dir = new File(getPath);

        // The directory and the current path stay as they were, and the last back-stack entry is
        // dropped, matching the note in the back handler. This assumes the stack is not empty;
        // otherwise remove(-1) throws.
        if (!dir.canRead()) {
            mFileChooserBackStack.remove(mFileChooserBackStack.size() - 1);
            ToastFactory.makeText(mProjectsFragment.getActivity(),
                    mProjectsFragment.getString(R.string.cant_open_dir) + path, Toast.LENGTH_LONG).show();

        }
        else {
            String[] dirContents = dir.list();
            // File.list returns null on an I/O error; that case is shown as an empty directory.
            if (dirContents == null) {
                dirContents = new String[0];
            }
            boolean isSoundsCoverDir;
            // A directory sitting directly inside the downloads path is a preset's own folder, so
            // its .wav files become type 7.
            if ((dir.getParent() != null)
                    && (dir.getParent().equals(mDownloadedPresetsPath))) {
                isSoundsCoverDir = true;
            }
            else {
                isSoundsCoverDir = false;
            }

            // Updated only once the directory is known to be readable.
            mCurrentDirPath = getPath;

            ArrayList<FileChooserTreeAdapter.FileChooserTreeItemData> dataSet = new ArrayList<>();

            FileChooserTreeAdapter.FileChooserTreeItemData backToFirstPage;
            FileChooserTreeAdapter.FileChooserTreeItemData backItem;
            backToFirstPage = new FileChooserTreeAdapter.FileChooserTreeItemData();
            backToFirstPage.name = mProjectsFragment.getString(R.string.go_to_first_page);
            backToFirstPage.path = "";
            backToFirstPage.type = 8;
            backItem = new FileChooserTreeAdapter.FileChooserTreeItemData();
            backItem.name = mProjectsFragment.getString(R.string.go_back);
            backItem.path = "";
            backItem.type = 4;

            // The first-page row is always added; the back row only when there is somewhere to go
            // back to. Sorting keeps both at the top.
            dataSet.add(backToFirstPage);
            if (mFileChooserBackStack.size() > 0) {
                dataSet.add(backItem);
            }

            for (int i = 0; i < dirContents.length; i++) {
                try {
                    File f = new File(dir, dirContents[i]);
                    if (f.exists()) {
                        // Only readable directories and .wav, .mp3 or .ogg files are listed; other
                        // files are skipped.
                        if ((f.isDirectory() || (checkApplicableExtension(dirContents[i]))) && f.canRead()) {
                            FileChooserTreeAdapter.FileChooserTreeItemData item = new FileChooserTreeAdapter.FileChooserTreeItemData();
                            item.name = dirContents[i];
                            item.path = f.getCanonicalPath();
                            if (f.isDirectory()) {
                                if (mCurrentDirPath.equals(mDownloadedPresetsPath)) {
                                    item.type = 6;
                                } else {
                                    item.type = 3;
                                }
                            } else if (dirContents[i].endsWith(".wav")) {
                                if (isSoundsCoverDir) {
                                    item.type = 7;
                                }
                                else {
                                    item.type = 1;
                                }
                            } else if (dirContents[i].endsWith(".mp3") || dirContents[i].endsWith(".ogg")) {
                                // Below Jelly Bean, mp3 and ogg entries keep type 0. The adapter
                                // sets no icon for that type, and the selection listener ignores
                                // it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    item.type = 2;
                                }
                            }
                            // Inside the downloads directory, an entry is shown only if
                            // FileSystemUtils reports it as downloaded, a config exists for that
                            // id, and the preset is purchased. The stored presets data set is
                            // loaded again for each entry.
                            if (mCurrentDirPath.equals(mDownloadedPresetsPath)) {
                                PresetsDataSet dataSetPreset = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(mProjectsFragment.getActivity());
                                PresetConfigInfo config = dataSetPreset.getPresetConfigInfoById(item.name);
                                if (FileSystemUtils.isPresetDownloaded(mProjectsFragment.getActivity(), item.name, true)
                                        && (config != null)) {
                                    if (dataSetPreset.isPresetPurchased(mProjectsFragment.getActivity(), config)) {
                                        dataSet.add(item);
                                    }
                                }
                            }
                            else {
                                dataSet.add(item);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    MiscUtils.log(e.getMessage(), true);
                }
            }
            mFileChooserTree.setNewDataSet(dataSet, selectedPath);
        }
    }

    /**
     * Fills the project tree with readable subdirectories of the special "/projects/" directory,
     * with nothing preselected. If the directory is missing or unreadable, only a toast is shown
     * and the tree keeps its previous contents.
     */
    public void loadDataSetForProjectsDirectory() {
        mProjectChooserTree.scrollToPosition(0);

        File projectsDir = FileSystemUtils.getSpecialDirectory("/projects/");

        if ((projectsDir == null) || (!projectsDir.canRead())) {
            ToastFactory.makeText(mProjectsFragment.getActivity(),
                    mProjectsFragment.getString(R.string.cant_open_projects_dir), Toast.LENGTH_LONG).show();
        }
        else {
            String[] dirContents = projectsDir.list();

            ArrayList<FileChooserTreeAdapter.FileChooserTreeItemData> dataSet = new ArrayList<>();
            for (int i = 0; i < dirContents.length; i++) {
                try {
                    File f = new File(projectsDir, dirContents[i]);
                    if (f.exists()) {
                        if (f.isDirectory() && f.canRead()) {
                            File currProjectDir = new File(ProjectsEditorUtils.getCurrentProjectDirectory(mProjectsFragment.getActivity()));
                            // The current project is excluded by comparing directory names only,
                            // not full paths.
                            if (!dirContents[i].equals(currProjectDir.getName())) {
                                FileChooserTreeAdapter.FileChooserTreeItemData item = new FileChooserTreeAdapter.FileChooserTreeItemData();
                                item.name = dirContents[i];
                                item.path = f.getCanonicalPath();
                                item.type = 5;
                                dataSet.add(item);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    MiscUtils.log(e.getMessage(), true);
                }
            }
            mProjectChooserTree.setNewDataSet(dataSet, null);
        }
    }

    /**
     * The adapter's click callback for the file tree. It pauses any playing media, then acts on
     * the type. The Bundle's "bunlde_param_boolean" and "bunlde_param_duration_ms" keys tell the
     * adapter whether to select the row and what duration to show.
     */
    private OnFileSelectedListener mOnFileSelectedListener = new OnFileSelectedListener() {
            @Override
            public Bundle OnFileSelected(String filePath, int fileType) {
                Bundle returnBundle = new Bundle();
                boolean isItemSelected = false;
                int duration_ms = 0;
                // The defaults are stored first, so navigation rows (types 4, 8, 3 and 6) return
                // no selection and a duration of 0.
                returnBundle.putBoolean("bunlde_param_boolean", isItemSelected);
                returnBundle.putInt("bunlde_param_duration_ms", duration_ms);

                if ((mProjectsFragment.getMediaPlayer() != null) && (mProjectsFragment.getMediaPlayer().isPlaying())) {
                    mProjectsFragment.getMediaPlayer().pause();
                }

                if (fileType == 4) {
                    Log.e("DP24", "Backstack contents: ");
                    for (int i = 0; i < mFileChooserBackStack.size(); i++) {
                        Log.e("DP24", mFileChooserBackStack.get(i));
                    }
                    // Reads the top of the stack and removes it only if it is readable. For
                    // example, with stack [/, /storage] and the current directory
                    // /storage/emulated, back loads /storage and leaves [/].
                    if (mFileChooserBackStack.size() > 0) {
                        String backDir = mFileChooserBackStack.get(mFileChooserBackStack.size() - 1);
                        // An unreadable entry stays here; loadDataSetForDirectory removes it.
                        if (new File(backDir).canRead()) {
                            mFileChooserBackStack.remove(mFileChooserBackStack.size() - 1);
                        }
                        loadDataSetForDirectory(backDir, null);
                    } else {
                        // With an empty stack, back returns to the first page. Clearing
                        // mCurrentDirPath means that entering a directory from there pushes
                        // nothing.
                        loadInitialPageFileChooser(true);
                        mCurrentDirPath = null;
                    }
                } else {
                    if (fileType == 8) {
                        loadInitialPageFileChooser(true);
                    }
                    // The directory being left is pushed before descending, so that back can
                    // return to it.
                    if ((fileType == 3)||(fileType == 6)) {
                        if (mCurrentDirPath != null) {
                            mFileChooserBackStack.add(mCurrentDirPath);
                        }
                        loadDataSetForDirectory(filePath, null);
                    }
                    if (fileType == 2) {
                        isItemSelected = true;
                        mProjectsFragment.setLastLoadFilePath(filePath);
                        // reloadMediaPlayer returns a Bundle holding the track length in
                        // milliseconds. The path is also stored on the fragment as the last loaded
                        // file.
                        duration_ms = mProjectsFragment.reloadMediaPlayer(filePath, true).getInt("bunlde_param_duration_ms");
                    }
                    if ((fileType == 1)
                            || (fileType == 7)) {
                        isItemSelected = true;
                        mProjectsFragment.setLastLoadFilePath(filePath);
                        duration_ms = mProjectsFragment.reloadMediaPlayer(filePath, true).getInt("bunlde_param_duration_ms");
                    }
                    // Overwrites the defaults with the outcome for sound rows; other types keep
                    // false and 0.
                    returnBundle.putBoolean("bunlde_param_boolean", isItemSelected);
                    returnBundle.putInt("bunlde_param_duration_ms", duration_ms);
                }
                return returnBundle;
            }
    };

    /**
     * Builds the first page only once unless isReload is true. The page has a "browse filesystem"
     * row pointing at external storage and, when FileSystemUtils finds it, a downloaded-presets
     * row. The back stack is rebuilt from the storage root's ancestors, nearest last. For
     * /storage/emulated/0 the parents collected are /storage/emulated, /storage and /, and the
     * stack becomes [/, /storage, /storage/emulated].
     */
    public void loadInitialPageFileChooser(boolean isReload) {
        if ((isReload) || (!mIsFileChooserInitialized)) {
            mIsFileChooserInitialized = true;

            FileChooserTreeAdapter.FileChooserTreeItemData item;
            ArrayList<FileChooserTreeAdapter.FileChooserTreeItemData> dataSet = new ArrayList<>();

            try {
                File f = Environment.getExternalStorageDirectory();

                item = new FileChooserTreeAdapter.FileChooserTreeItemData();
                item.name = mProjectsFragment.getString(R.string.browse_filesystem);
                item.path = f.getCanonicalPath();
                item.type = 3;

                int i = 0;
                ArrayList<String> parentsList = new ArrayList<>();
                // The walk uses File.getParent on the uncanonicalised path, so the stack holds
                // plain parent path strings.
                while (f.getParent() != null) {
                    String prevPath = f.getParent();
                    f = new File(prevPath);
                    parentsList.add(prevPath);
                    i++;
                }
                mFileChooserBackStack.clear();
                for (int j = 0; j < parentsList.size(); j++) {
                    mFileChooserBackStack.add(parentsList.get(parentsList.size() - 1 - j));
                }

                dataSet.add(item);

                File dowloadPresetsDir = FileSystemUtils.getSpecialDirectory("/Download/");
                if (dowloadPresetsDir != null) {
                    item = new FileChooserTreeAdapter.FileChooserTreeItemData();
                    item.name = mProjectsFragment.getString(R.string.downloaded_presets);
                    item.path = dowloadPresetsDir.getCanonicalPath();
                    // Stored canonical so it can be compared with mCurrentDirPath, which comes
                    // from canonical item paths.
                    mDownloadedPresetsPath = item.path;
                    item.type = 3;
                    dataSet.add(item);
                }

            } catch (IOException e) {
                e.printStackTrace();
                MiscUtils.log(e.getMessage(), true);
            }

            // Both button listeners are attached to the tree here, so the load and auto-slice
            // buttons work only after this method has run once.
            mFileChooserTree.setOnLoadFileClickListener(mOnLoadFileClickListener);
            mFileChooserTree.setOnAutoSliceClickListener(mOnAutoSliceClickListener);
            mFileChooserTree.scrollToPosition(0);
            mFileChooserTree.setNewDataSet(dataSet, null);
        }
    }

    /**
     * Afterwards any method that touches the fragment or either tree throws NullPointerException.
     * mOnFileSelectedListener still references this worker.
     */
    public void recycle() {
        mProjectsFragment = null;
        mFileChooserTree = null;
        mProjectChooserTree = null;
    }
}
