/*
 * Shows custom preset directories as expandable rows in a RecyclerView, after three fixed header
 * rows: an image flipper, a type selector and a "preset from song" button. The list has rows only
 * while the adapter is active. Adapter position p maps to data index p - 3. mListItems holds the
 * container currently bound to each data index, so click and collapse logic can reach another
 * row's view. mLastExpandedItem names the one expanded row, which is re-expanded whenever it is
 * rebound. Each row can open, delete or duplicate its preset; duplication runs on a worker thread,
 * which hands its result back through mutex and the UI thread. initTopViews must be called before
 * setActive or any header binding, because both use mFlipper and the containers.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper.MainMenuImageFlipper;
import com.calrozo.sellebex24base.views.widgets.PresetTypeSelector;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24presets.CustomPresetConfigInfo;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CustomPresetsAdapter extends RecyclerView.Adapter<CustomPresetsAdapter.ViewHolder> {
    /**
     * getItemViewType maps active positions 0, 1 and 2 to the first three types and every later
     * position to VIEW_TYPE_PRESET.
     */
    private static int VIEW_TYPE_FLIPPER = 0;
    private static int VIEW_TYPE_TYPE_SELECTOR = 1;
    private static int VIEW_TYPE_PRESET = 2;
    private static int VIEW_TYPE_NEW_PRESET_FROM_SONG = 3;

    private MainActivity mActivity;
    /**
     * One slot per data index, holding the bound container or null. It is sized from recordsCount
     * and grown only after a duplicate; restoreViewHolder does not record rows whose index is past
     * its length.
     */
    private LinearLayout[] mListItems;
    private ArrayList<File> mDataSet;
    private MainMenuImageFlipper mFlipper;
    private PresetTypeSelector mPresetTypeSelector;

    private LinearLayout mFlipperContainer;
    private LinearLayout mPresetTypeSelectorContainer;

    /**
     * While false, getItemCount returns 0, so the list shows nothing; only setActive changes it.
     */
    private boolean mIsViewActive = false;

    /**
     * Data index of the single expanded row, or -1 when none is expanded.
     */
    private int mLastExpandedItem = -1;
    private int mNoColor;
    private int mGreyColor;
    private int mItemHeight;
    private int mCollapsedItemHeight;

    /**
     * Written by the duplicate worker under mutex and read on the UI thread by
     * onDuplicateCompletedRunnable; null means the copy failed, so no row is added.
     */
    private String mCopyPath;

    /**
     * mutex pairs the worker's check of mActivity with onDestroy clearing it; adapterMutex wraps
     * slot updates in bind, detach and recycle.
     */
    private final Object mutex = new Object();
    private final Object adapterMutex = new Object();

    /**
     * Runs on the UI thread after a duplicate. It inserts the copy at data index 0 and makes it
     * the expanded row. Existing slots keep their old indices until notifyDataSetChanged rebinds
     * and refills them.
     */
    private Runnable onDuplicateCompletedRunnable = new Runnable() {
        @Override
        public void run() {
            if (mActivity != null && !mActivity.isFinishing()) {

                mActivity.hideWaitPanel(true);

                if (mCopyPath != null) {

                    mDataSet.add(0, new File(mCopyPath));

                    // The slot array grows to at least the new list size, so indices up to size - 1
                    // fit. Old slots keep their index.
                    LinearLayout [] listItems = new LinearLayout[Math.max(mDataSet.size(), mListItems.length)];
                    for (int i = 0; i < mListItems.length; i++) {
                        listItems[i] = mListItems[i];
                    }
                    mListItems = listItems;

                    // After the add, the size is at least 1, so the copy at index 0 becomes the
                    // expanded row and is opened by restoreViewHolder when it is bound.
                    if (mDataSet.size() > 0) {
                        mLastExpandedItem = 0;
                    } else {
                        mLastExpandedItem = -1;
                    }

                    notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * recordsCount sets the initial slot count; colours and the two heights are read once here for
     * all later expand and collapse steps.
     */
    public CustomPresetsAdapter(ArrayList<File> dataSet, MainActivity activity
            , int recordsCount) {

        mDataSet = dataSet;
        mActivity = activity;
        mListItems = new LinearLayout[recordsCount];

        mNoColor = mActivity.getResources().getColor(R.color.ldp_no_color);
        mGreyColor = mActivity.getResources().getColor(R.color.ldp_background_grey);

        mItemHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.ldp_records_item_height);
        mCollapsedItemHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.ldp_records_collapsed_item_height);
    }

    /**
     * Clearing mActivity under mutex makes a running duplicate thread skip its toast and UI post.
     * The bind, attach, detach and recycle callbacks then return early, because each of them
     * checks mActivity.
     */
    public void onDestroy() {

        synchronized (mutex) {
            mActivity.hideWaitPanel(false);
            mActivity = null;
        }

        if (mListItems != null) {
            for (int i = 0; i < mListItems.length; i++) {
                mListItems[i] = null;
            }
        }
    }

    /**
     * Only the list reference changes; the slot array and mLastExpandedItem keep their current
     * values.
     */
    public void updateDataSet(ArrayList<File> dataSet) {
        mDataSet = dataSet;
        notifyDataSetChanged();
    }

    /**
     * Header holders are marked by flags; preset holders use mContainer, and mBoundPosition holds
     * their data index.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mContainer;

        public boolean mIsFlipper = false;
        public boolean mIsTypeSelector = false;
        public boolean mIsTypeButton = false;
        int mBoundPosition;

        public ViewHolder(LinearLayout linearLayout) {
            super(linearLayout);
            mContainer = linearLayout;
        }

        /**
         * Which view gets the click listener depends on the list size when the holder is created:
         * the whole row when presets exist, or the inner button of the empty-list layout.
         */
        public ViewHolder(View baseView, int type) {
            super(baseView);
            if (type == VIEW_TYPE_FLIPPER) {
                mIsFlipper = true;
            }
            if (type == VIEW_TYPE_TYPE_SELECTOR) {
                mIsTypeSelector = true;
            }

            if (type == VIEW_TYPE_NEW_PRESET_FROM_SONG) {
                mIsTypeButton = true;

                if (mDataSet.size() > 0) {
                    baseView.setOnClickListener(mOnPresetFromSongClickListener);
                } else {
                    baseView.findViewById(R.id.button_choose_song_from_library_no_presets).setOnClickListener(mOnPresetFromSongClickListener);
                }

                // Outside build version 1 the button row is hidden; onCreateViewHolder also
                // shrinks it.
                if (VersionConfig.BUILD_VERSION != 1) {
                    baseView.setVisibility(View.GONE);
                }

            }
        }

        private View.OnClickListener mOnPresetFromSongClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker starts only when the storage permission check passes; the result
                // returns to the activity with request code 1.
                if (mActivity.checkExternalStoragePermissions(5, null, false)) {
                    Intent intent = new Intent("com.alcatel.music5.MEDIA_PICKER");
                    mActivity.startActivityForResult(intent, 1);
                }
            }
        };
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        ViewHolder holder;

        // Preset rows are inflated for each holder, while the flipper and selector holders wrap
        // the single shared containers. Any other type falls through to the flipper.
        if (viewType == VIEW_TYPE_PRESET) {
            LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_presets_list_item, parent, false);
            holder = new ViewHolder(linearLayout);
        } else if (viewType == VIEW_TYPE_TYPE_SELECTOR) {
            holder = new ViewHolder(mPresetTypeSelectorContainer, VIEW_TYPE_TYPE_SELECTOR);
        } else if (viewType == VIEW_TYPE_NEW_PRESET_FROM_SONG) {
            LinearLayout linearLayout = null;

            // With no presets, the row's height is 80% of what is left of the screen after two
            // parts are removed. The first is the width divided by the ratio below; the second is
            // one menu line. For example, with width 1080, height 1920 and a 150 px menu line:
            // 1080 / 2.4691358 = 437, and (1920 - 437 - 150) * 0.8 = 1066 px.
            if (mDataSet.size() == 0) {
                linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.button_create_preset_from_song_no_custom_presets, parent, false);

                float aspectRatio = 2.4691358f;
                int widthSize = MiscUtils.getScreenWidthInPixels(mActivity);
                int heightSize = (int)((widthSize) / aspectRatio);
                int menuLineHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.ldp_menu_item_height);
                int screenHeight = MiscUtils.getScreenHeightInPixels(mActivity);
                int size = (int)((screenHeight - heightSize - menuLineHeight) * 0.80f);
                linearLayout.getLayoutParams().height = size;
                linearLayout.requestLayout();
            } else {
                linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.button_create_preset_from_song, parent, false);
            }

            // The position is kept, at 1 px and invisible, so preset rows still start at adapter
            // position 3.
            if (VersionConfig.BUILD_VERSION != 1) {
                linearLayout.getLayoutParams().height = 1;
                linearLayout.setVisibility(View.INVISIBLE);
                linearLayout.requestLayout();
            }

            holder = new ViewHolder(linearLayout, VIEW_TYPE_NEW_PRESET_FROM_SONG);
        } else {
            holder = new ViewHolder(mFlipperContainer, VIEW_TYPE_FLIPPER);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mActivity != null) {

            // Header rows hold no per-position data; binding any of them only resets the flipper
            // animation.
            if (holder.mIsFlipper || holder.mIsTypeSelector || holder.mIsTypeButton) {

                mFlipper.resetAnimation();

                return;
            }

            synchronized (adapterMutex) {

                // -3 to account for top flipper, selector and "preset from song" button
                holder.mBoundPosition = position - 3;

                // For example, adapter position 5 binds data index 2: its texts and listeners are
                // filled, then its container is recorded in slot 2 and re-expanded if slot 2 is
                // mLastExpandedItem.
                loadCustomPresetsListItem(holder);

                restoreViewHolder(holder);
            }
        }
    }

    /**
     * Detach clears the slot, so attaching registers it again; this covers views that scroll back
     * without being rebound.
     */
    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        if (mActivity != null && !holder.mIsFlipper && !holder.mIsTypeSelector && !holder.mIsTypeButton) {

            restoreViewHolder(holder);
        }
    }

    /**
     * Records the container for its data index so the click handler can reach it, and reapplies
     * the expanded style when this is the remembered row.
     */
    private void restoreViewHolder(ViewHolder holder) {

        if (holder.mBoundPosition < mListItems.length) {
            mListItems[holder.mBoundPosition] = holder.mContainer;

            if (mLastExpandedItem == holder.mBoundPosition) {
                restoreView(holder.mContainer);
            }
        }
    }

    /**
     * The view is collapsed and restyled at once, so a reused container never shows another row as
     * expanded. mLastExpandedItem is kept, so the row reopens when it is attached again.
     */
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        if (mActivity != null && !holder.mIsFlipper && !holder.mIsTypeSelector && !holder.mIsTypeButton) {

            if (holder.mBoundPosition < mListItems.length) {

                if (mListItems[holder.mBoundPosition] != null) {

                    synchronized (adapterMutex) {
                        resetView(mListItems[holder.mBoundPosition]);
                        mListItems[holder.mBoundPosition] = null;
                    }
                }
            }
        }
    }

    /**
     * Recycling only empties the slot; detach has already reset the view's look.
     */
    @Override
    public void onViewRecycled(ViewHolder holder) {
        if (mActivity != null && !holder.mIsFlipper && !holder.mIsTypeSelector && !holder.mIsTypeButton) {

            synchronized (adapterMutex) {
                if (holder.mBoundPosition < mListItems.length) {
                    mListItems[holder.mBoundPosition] = null;
                }
            }
        }
    }

    /**
     * For example, 4 presets while active give 7 positions: 0 to 2 for the headers and 3 to 6 for
     * the presets.
     */
    @Override
    public int getItemCount() {
        return !mIsViewActive ? 0 : mDataSet.size() + 3;
    }

    /**
     * Looks up the preset directory by data index; tapping the name toggles the row through
     * onClickItemHandler.
     */
    private void loadCustomPresetsListItem(ViewHolder holder) {
        int position = holder.mBoundPosition;
        File currentFile = mDataSet.get(position);

        LinearLayout recordsListItem = holder.mContainer;

        TextView tvName = (TextView)recordsListItem.findViewById(R.id.my_presets_filename);
        tvName.setText(currentFile.getName());
        tvName.setOnClickListener(onClickItemHandler);

        String filePath = currentFile.getAbsolutePath();
        setupCustomPresetsListItem(tvName, recordsListItem, currentFile, filePath, position);
    }

    private void setupCustomPresetsListItem(TextView tvName, LinearLayout recordsListItem, File currentFile, String filePath, int position) {
        // The index tag lets the shared click handler find the slot. The state starts collapsed on
        // every bind, and restoreView sets it to true for the expanded row.
        tvName.setTag(R.id.tag_records_container_index, position);
        tvName.setTag(R.id.tag_records_state, false);

        // The listeners keep this bind's path and index; the rebind after notifyDataSetChanged
        // replaces them.
        final String finalFilePath = filePath;
        final String fileName = currentFile.getName();
        final int recordIndex = position;

        TextView tvDelete = (TextView) recordsListItem.findViewById(R.id.records_list_delete_button);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConfirmDeleteDialog(finalFilePath, fileName, recordIndex);
            }
        });

        TextView tvOpen = (TextView) recordsListItem.findViewById(R.id.records_list_open_button);
        tvOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadProject(mActivity, filePath);
            }
        });

        TextView tvDuplicate = (TextView) recordsListItem.findViewById(R.id.records_list_duplicate_button);
        tvDuplicate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDuplicateButtonClickHandler(filePath);
            }
        });

        TextView tvDate = (TextView)recordsListItem.findViewById(R.id.my_presets_modify_date);

        // The preset config is read from disk on every bind. If loading fails, the row shows ERROR
        // and skips both the date and the selection line.
        CustomPresetConfigInfo customPresetConfigInfo = new CustomPresetConfigInfo(mActivity, new File(filePath), false);

        if (! customPresetConfigInfo.isLoadedSuccessfully()) {
            tvDate.setText("ERROR");
        } else {
            // The stored modification date in yyyyMMdd_HHmmss form is parsed and shown as
            // yyyy.MM.dd.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");

            Date date = sdf.parse(customPresetConfigInfo.getModificationDate(), new ParsePosition(0));

            SimpleDateFormat sdfout = new SimpleDateFormat("yyyy.MM.dd");

            String modifyDate = sdfout.format(date);

            tvDate.setText(modifyDate);

            View selectionLine = recordsListItem.findViewById(R.id.custom_preset_selection_line);

            // The selection line marks the row whose directory name equals the activity's current
            // project name.
            if (mActivity.getProjectConfig() != null &&
                    mActivity.getProjectConfig().getProjectName().equals(fileName))
            {
                selectionLine.setVisibility(View.VISIBLE);
            } else {
                selectionLine.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * The wait panel goes up before the worker starts, and it is hidden by
     * onDuplicateCompletedRunnable on the UI thread.
     */
    private void onDuplicateButtonClickHandler(final String filePath) {
        mActivity.showWaitPanel("Duplicating preset, please wait");

        mCopyPath = null;

        Thread duplicateThread = new Thread() {
            @Override
            public void run() {

                String copyPath = duplicateProject(filePath);

                // Checking and using mActivity inside mutex stops onDestroy from clearing it
                // between the check and the UI post.
                synchronized (mutex) {
                    if (mActivity != null) {
                        mCopyPath = copyPath;

                        if (copyPath == null) {
                            ToastFactory.makeText(mActivity, "An error has occurred while copying preset. Please try again later.", Toast.LENGTH_LONG).show();
                        }

                        mActivity.runOnUiThread(onDuplicateCompletedRunnable);
                    }
                }
            }
        };

        duplicateThread.start();
    }

    /**
     * The preset's config names a base preset id. That base preset's config is looked up in the
     * stored dataset, and the custom preset is loaded over it asynchronously. If the config fails
     * to load or the dataset is null, nothing happens. When the load completes, fragment 0
     * replaces the current one, unless the activity is finishing.
     */
    public static void loadProject(final MainActivity activity, String filePath) {
        // 2. Load xml project config and extract base preset from it
        CustomPresetConfigInfo customPresetConfigInfo = new CustomPresetConfigInfo(activity, new File(filePath), false);

        if (customPresetConfigInfo.isLoadedSuccessfully()) {
            // 3. Extract base preset id
            String presetId = customPresetConfigInfo.getBasePresetId();

            // 4. Load base preset
            PresetsDataSet mDataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(activity);

            if (mDataSet != null) {
                // 5. Load custom preset over base preset
                Runnable onCompleteRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (! activity.isFinishing()) {
                            activity.replaceFragment(0, true);
                            activity.popPreviousFragmentType();
                        }
                    }
                };

                activity.loadSoundPoolPlayerPresetAsync(mDataSet.getPresetConfigInfoById(presetId), null, customPresetConfigInfo, onCompleteRunnable, false);
            }
        }
    }

    /**
     * Called on the worker thread; it returns the new directory path, or null if the copy throws
     * an IOException.
     */
    private String duplicateProject(String filePath) {
        String copyPath = findMatchingNameForCopy(filePath);

        try {
            FileSystemUtils.copyDir(new File(filePath), new File(copyPath));
        } catch (IOException e) {
            MiscUtils.log("Couldn't copy directory", true);
            e.printStackTrace();

            copyPath = null;
        }

        return copyPath;
    }

    /**
     * Suffixes are tried upward from 1. For example, if "/p/Drums Copy 1" exists and "/p/Drums
     * Copy 2" does not, the result is "/p/Drums Copy 2".
     */
    private String findMatchingNameForCopy(String dirPath) {
        int i = 1;
        String newName = dirPath + " Copy ";
        boolean found = false;

        while (!found) {
            String currentName = newName + i;

            if (!new File(currentName).exists()) {
                found = true;
            } else {
                i++;
            }
        }

        return newName + i;
    }

    /**
     * Only the positive button deletes; the negative button just dismisses the dialog.
     */
    private void showConfirmDeleteDialog(final String filePath, final String fileName, final int itemNumber) {
        String message = mActivity.getResources().getString(R.string.dialog_text_delete);

        new AlertDialog.Builder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_title_delete)
                .setMessage(message + " " + fileName + " ?")
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCustomPreset(filePath, itemNumber);
                    }

                })
                .setNegativeButton(R.string.dialog_no, null)
                .show();
    }

    /**
     * The expanded row is collapsed at once and the marker cleared, because removing an entry
     * shifts every later data index. The collapse is immediate because notifyDataSetChanged
     * follows.
     */
    private void deleteCustomPreset (String filePath, int itemNumber) {
        File file = new File(filePath);

        deleteDirectory(file);

        mDataSet.remove(itemNumber);

        collapseCurrentlyExpandedView(-1, true);
        mLastExpandedItem = -1;
        notifyDataSetChanged();
    }

    /**
     * Depth-first, so each directory's contents are removed before the directory itself;
     * File.delete does not remove a non-empty directory.
     */
    public void deleteDirectory(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * itemNumber is the row being expanded, which is left alone; -1 collapses any expanded row. If
     * that row has no bound view, nothing is restyled, and it starts collapsed when bound.
     */
    private void collapseCurrentlyExpandedView(int itemNumber, boolean immediately) {
        if (mLastExpandedItem != -1 && mLastExpandedItem != itemNumber) {

            View lastExpandedItem = mListItems[mLastExpandedItem];

            if (mListItems[mLastExpandedItem] != null) {
                FrameLayout secondRow = (FrameLayout)lastExpandedItem.findViewById(R.id.records_list_item_expandable_content);

                if (!immediately) {
                    AnimationHelper.expandOrCollapseView(secondRow, mItemHeight, mCollapsedItemHeight, 1, null);
                } else {
                    collapseViewImmediately(secondRow);
                }

                lastExpandedItem.setBackgroundColor(mNoColor);
                View textView = lastExpandedItem.findViewById(R.id.my_presets_filename);
                textView.setBackgroundColor(mNoColor);
                textView.setTag(R.id.tag_records_state, false);
            }
        }
    }

    /**
     * Applies the expanded style without animation on rebind, and sets the state tag to true so
     * the next tap collapses the row.
     */
    private void restoreView(View view) {
        FrameLayout secondRow = (FrameLayout)view.findViewById(R.id.records_list_item_expandable_content);

        expandViewImmediately(secondRow);

        view.setBackgroundColor(mGreyColor);
        View textView = view.findViewById(R.id.my_presets_filename);
        textView.setBackgroundColor(mGreyColor);
        textView.setTag(R.id.tag_records_state, true);
    }

    /**
     * The collapsed counterpart of restoreView; it also sets the state tag to false so the next
     * tap expands the row.
     */
    private void resetView(View view) {
        FrameLayout secondRow = (FrameLayout)view.findViewById(R.id.records_list_item_expandable_content);

        collapseViewImmediately(secondRow);

        view.setBackgroundColor(mNoColor);
        View textView = view.findViewById(R.id.my_presets_filename);
        textView.setBackgroundColor(mNoColor);
        textView.setTag(R.id.tag_records_state, false);
    }

    private void collapseViewImmediately(View view) {
        view.getLayoutParams().height = mCollapsedItemHeight;
        view.requestLayout();
    }

    private void expandViewImmediately(View view) {
        view.getLayoutParams().height = mItemHeight;
        view.requestLayout();
    }

    /************************************************************
     * OnClick codes
     */
    private View.OnClickListener onClickItemHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int itemNumber = (int)v.getTag(R.id.tag_records_container_index);
            if (mListItems[itemNumber] != null) {
                FrameLayout secondRow = (FrameLayout)mListItems[itemNumber].findViewById(R.id.records_list_item_expandable_content);

                boolean isExpanded = (boolean) v.getTag(R.id.tag_records_state);

                if (isExpanded) {
                    AnimationHelper.expandOrCollapseView(secondRow, mItemHeight, mCollapsedItemHeight, 1, null);

                    mListItems[itemNumber].setBackgroundColor(mNoColor);
                    v.setBackgroundColor(mNoColor);

                    mLastExpandedItem = -1;
                } else {

                    AnimationHelper.expandOrCollapseView(secondRow, mCollapsedItemHeight, mItemHeight, 1, null);

                    mListItems[itemNumber].setBackgroundColor(mGreyColor);
                    v.setBackgroundColor(mGreyColor);
                    // This must run before mLastExpandedItem is updated, because it reads the
                    // previous value; passing itemNumber keeps the tapped row open.
                    collapseCurrentlyExpandedView(itemNumber, false);

                    mLastExpandedItem = itemNumber;
                }

                v.setTag(R.id.tag_records_state, !isExpanded);
            }
        }
    };

    /**
     * For example, while active, position 2 gives VIEW_TYPE_NEW_PRESET_FROM_SONG and position 3
     * gives VIEW_TYPE_PRESET.
     */
    @Override
    public int getItemViewType(int position) {
        return !mIsViewActive ? VIEW_TYPE_PRESET : (position == 0 ? VIEW_TYPE_FLIPPER : (position == 1 ? VIEW_TYPE_TYPE_SELECTOR : (position == 2 ? VIEW_TYPE_NEW_PRESET_FROM_SONG : VIEW_TYPE_PRESET)));
    }

    /**
     * Returns early when the state is unchanged. Activating puts the flipper and selector into
     * their containers; deactivating removes them, so they have a parent only while header rows
     * exist. The notify call then rebuilds the list as 0 rows or size + 3.
     */
    public void setActive(boolean isActive) {

        MiscUtils.log("setActive for custom presets: " + isActive, true);

        if (isActive == mIsViewActive) {
            MiscUtils.log("already the same state, return", true);
            return;
        } else {
            mIsViewActive = isActive;
            MiscUtils.log("notifying dataset", true);


            if (mIsViewActive) {
                LinearLayout.LayoutParams layoutParamsFlipper = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams layoutParamsSelector = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                mFlipperContainer.addView(mFlipper, layoutParamsFlipper);
                mPresetTypeSelectorContainer.addView(mPresetTypeSelector, layoutParamsSelector);
            } else {

                mFlipperContainer.removeAllViews();
                mPresetTypeSelectorContainer.removeAllViews();


            }

            mFlipper.resetAnimation();
            notifyDataSetChanged();
        }
    }

    /**
     * Creates the containers that the header holders wrap. The shared views are added here only if
     * the adapter is already active; otherwise setActive adds them later.
     */
    public void initTopViews(Context context, MainMenuImageFlipper flipper, PresetTypeSelector selector) {

        mFlipper = flipper;
        mPresetTypeSelector = selector;

        mFlipperContainer = new LinearLayout(context);
        mPresetTypeSelectorContainer = new LinearLayout(context);

        LinearLayout.LayoutParams layoutParamsFlipper = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParamsSelector = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (mIsViewActive) {
            mFlipperContainer.addView(mFlipper, layoutParamsFlipper);
            mPresetTypeSelectorContainer.addView(mPresetTypeSelector, layoutParamsSelector);
        }
    }
}
