/*
 * Lists saved project directories as expandable rows whose open, duplicate and delete buttons load
 * a project, copy its directory, or remove it. The RecyclerView binds rows by position. mListItems
 * mirrors the row view currently attached at each position, and mLastExpandedItem remembers the
 * single expanded index, so rows re-expand when rebound or reattached and are reset when detached
 * or recycled. Tapping a title toggles its row and collapses any other expanded row. Duplication
 * copies on a background thread, then a UI-thread runnable inserts the copy at the top; mutex
 * keeps that thread from using the activity after onDestroy clears it.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.views.animations.AnimationHelper;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24baseapp.selleBexAppStructure.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24constants.FileSystemUtils;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24constants.ToastFactory;
import com.calrozo.sellebex24presets.ProjectConfig;

import java.io.File;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MyPresetsAdapter extends RecyclerView.Adapter<MyPresetsAdapter.ViewHolder> {
  private MainActivity mActivity;
  private ArrayList<File> mDataSet;
  /**
   * Row views indexed by adapter position. A slot is filled on bind or attach and cleared on
   * detach or recycle, so null means no live row at that position.
   */
  private LinearLayout[] mListItems;
  private int mItemHeight;
  private int mCollapsedItemHeight;
  private int mNoColor;
  private int mGreyColor;
  /**
   * Position of the one expanded row, or -1 when none. It outlives the row view, so a rebound row
   * can be redrawn expanded.
   */
  private int mLastExpandedItem = -1;

  /**
   * Result of the latest duplication: the new directory path, or null while copying or after a
   * failed copy.
   */
  private String mCopyPath;

  public class ViewHolder extends RecyclerView.ViewHolder {
    LinearLayout mContainer;
    /**
     * Set in onBindViewHolder and used as the index into both mListItems and mDataSet for this
     * row.
     */
    int mBoundPosition;

    public ViewHolder(LinearLayout _container) {
      super(_container);
      mContainer = _container;
    }
  }

  // lock for on duplicate complete handler. Locked when adapter is not valid anymore
  private final Object mutex = new Object();

  // lock for whole adapter
  private final Object adapterMutex = new Object();

  /**
   * Handles taps on a row title. The title carries its position and expanded flag as tags set in
   * setupRecordsListItem. The flag is flipped after each tap, so the next tap does the opposite.
   */
  private OnClickListener onClickItemHandler = new OnClickListener() {
    @Override
    public void onClick(View v) {
      int currentListElementIndex = (int)v.getTag(R.id.tag_records_container_index);
      boolean expanded = (boolean)v.getTag(R.id.tag_records_state);

      // A tap on a title whose row slot has been cleared is ignored.
      View listItem = mListItems[currentListElementIndex];
      if (mListItems[currentListElementIndex] != null) {
        final FrameLayout expandableContent = (FrameLayout) listItem.findViewById(R.id.records_list_item_expandable_content);

        if (expanded) {
          AnimationHelper.expandOrCollapseView(expandableContent, mItemHeight, mCollapsedItemHeight, 1f, null);
          mListItems[currentListElementIndex].setBackgroundColor(mNoColor);
          v.setBackgroundColor(mNoColor);
          mLastExpandedItem = -1;
        }
        else {
          AnimationHelper.expandOrCollapseView(expandableContent, mCollapsedItemHeight, mItemHeight, 1f, null);
          mListItems[currentListElementIndex].setBackgroundColor(mGreyColor);
          v.setBackgroundColor(mGreyColor);
          // Keeps only one row expanded: the previous one is animated closed unless it is this
          // same row.
          collapseCurrentlyExpandedView(currentListElementIndex, false);
          mLastExpandedItem = currentListElementIndex;
        }

        v.setTag(R.id.tag_records_state, !expanded);
      }
    }
  };

  /**
   * numberOfItems sets the initial row array length; the fragment passes the data set size. The
   * array only grows later, when a duplicate is added.
   */
  public MyPresetsAdapter(ArrayList<File> dataSet, MainActivity activity, int numberOfItems) {
    mDataSet = dataSet;
    mActivity = activity;
    mListItems = new LinearLayout[numberOfItems];

    mNoColor = mActivity.getResources().getColor(R.color.ldp_no_color);
    mGreyColor = mActivity.getResources().getColor(R.color.ldp_background_grey);

    mItemHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.ldp_records_item_height);
    mCollapsedItemHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.ldp_records_collapsed_item_height);
  }

  /**
   * Returns early when nothing is expanded or the expanded row is exceptIndex, so passing -1
   * collapses any expanded row. instant skips the animation by setting the height directly.
   * mLastExpandedItem is left for the caller to update.
   */
  private void collapseCurrentlyExpandedView(int exceptIndex, boolean instant) {
    if (mLastExpandedItem == -1 || mLastExpandedItem == exceptIndex)
      return;

    View listItem = mListItems[mLastExpandedItem];
    if (mListItems[mLastExpandedItem] != null) {
      final FrameLayout expandableContent = (FrameLayout) listItem.findViewById(R.id.records_list_item_expandable_content);

      if (!instant)
        AnimationHelper.expandOrCollapseView(expandableContent, mItemHeight, mCollapsedItemHeight, 1f, null);
      else
        collapseViewImmediately(expandableContent);

      listItem.setBackgroundColor(mNoColor);

      TextView listItemTitle = (TextView) listItem.findViewById(R.id.my_presets_filename);
      listItemTitle.setBackgroundColor(mNoColor);
      listItemTitle.setTag(R.id.tag_records_state, false);
    }
  }

  /**
   * Sets the height in pixels and requests layout, with no animation.
   */
  private void collapseViewImmediately(View view) {
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    layoutParams.height = mCollapsedItemHeight;
    view.requestLayout();
  }

  /**
   * Removes the directory tree, then the list entry at listItemIndex. It instantly collapses any
   * expanded row before a full refresh, because positions after the removed one shift down by one.
   */
  private void deleteCustomPreset(final String path, int listItemIndex) {
    deleteDirectory(new File(path));
    mDataSet.remove(listItemIndex);
    collapseCurrentlyExpandedView(-1, true);
    mLastExpandedItem = -1;
    notifyDataSetChanged();
  }

  /**
   * Returns the path of the new copy, or null when copying threw an IOException. Runs off the UI
   * thread, called from onDuplicateButtonClickHandler.
   */
  private String duplicateProject(String filePath) {
    String copyFilePath = null;
    copyFilePath = findMatchingNameForCopy(filePath);

    try {
      FileSystemUtils.copyDir(new File(filePath), new File(copyFilePath));
    } catch (IOException e) {
      MiscUtils.log("Couldn't copy directory", true);
      e.printStackTrace();
      copyFilePath = null;
    }

    return copyFilePath;
  }

  private void expandViewImmediately(View view) {
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    layoutParams.height = mItemHeight;
    view.requestLayout();
  }

  /**
   * Appends " Copy " and the lowest counter from 1 whose path does not exist. For "/p/Song" with
   * "/p/Song Copy 1" present, the result is "/p/Song Copy 2".
   */
  private String findMatchingNameForCopy(String filePath) {
    boolean isCopyNameCorrect = false;

    String candidateCopyPath = filePath + " Copy ";
    int i = 1;
    while (!isCopyNameCorrect) {
      File file = new File(candidateCopyPath + i);
      if (!file.exists()) {
        isCopyNameCorrect = true;
      }
      else
        i++;
    }

    return candidateCopyPath + i;
  }

  @Override
  public int getItemCount() {
    return mDataSet.size();
  }

  /**
   * Reads the project's config. If it loads and the stored presets data set is available, the base
   * preset named in the config is loaded asynchronously together with this project. Otherwise
   * nothing happens and no message is shown.
   */
  private void loadProject(String filePath) {
    ProjectConfig projectConfig = new ProjectConfig(mActivity, new File(filePath), false);

    if (projectConfig.isLoadedSuccessfully()) {
      String basePresetId = projectConfig.getBasePresetId();
      PresetsDataSet presetsDataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(mActivity);
      if (presetsDataSet != null) {
        Runnable onEngineLoadedRunnable = new Runnable() {
          @Override
          public void run() {
            // Runs once the engine has loaded. It is skipped if the activity is finishing;
            // otherwise it switches to fragment type 0 and pops the previous fragment type.
            if (!mActivity.isFinishing()) {
              mActivity.replaceFragment(0, true);
              mActivity.popPreviousFragmentType();
            }
          }
        };

        mActivity.loadSoundPoolPlayerPresetAsync(presetsDataSet.getPresetConfigInfoById(basePresetId), null, projectConfig, onEngineLoadedRunnable, false);
      }
    }
  }

  /**
   * Fills the title from the bound file and wires the row. If the canonical path throws, the
   * finally block still sets up the row, with a null path for its buttons.
   */
  private void loadRecordsListItem(ViewHolder viewHolder) {
    File file = mDataSet.get(viewHolder.mBoundPosition);

    LinearLayout newListItem = viewHolder.mContainer;

    TextView listItemTitle = (TextView) newListItem.findViewById(R.id.my_presets_filename);
    listItemTitle.setText(file.getName());
    listItemTitle.setOnClickListener(onClickItemHandler);

    String filePath = null;
    try {
      filePath = file.getCanonicalPath();
    } catch (IOException e) {
      MiscUtils.log("Exception: " + e.getMessage(), true);
      e.printStackTrace();
    } finally {
      setupRecordsListItem(listItemTitle, newListItem, file, filePath, viewHolder.mBoundPosition);
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    LinearLayout newListItem = (LinearLayout)LayoutInflater
        .from(viewGroup.getContext())
        .inflate(R.layout.my_presets_list_item, viewGroup, false);

    ViewHolder vh = new ViewHolder(newListItem);

    return vh;
  }

  /**
   * Called from the fragment's onDetach. Under mutex it hides the wait panel and nulls mActivity.
   * A duplicate thread still running then sees null and neither shows a toast nor posts its
   * completion runnable. Bind, attach, detach and recycle callbacks also do nothing after this.
   */
  public void onDestroy() {
    synchronized (mutex) {
      mActivity.hideWaitPanel(false);
      mActivity = null;
    }

    if (mListItems != null) {
      for (int i = 0; i < mListItems.length; i++)
        mListItems[i] = null;
    }
  }

  /**
   * Runs on the UI thread. The copy is inserted at position 0, the top of the newest-first list.
   * The row array grows to at least the new data set size, and existing entries keep their
   * indexes. Setting the expanded index to 0 makes the new copy appear expanded once it is bound.
   */
  private Runnable onDuplicateCompletedRunnable = new Runnable() {
    @Override
    public void run() {
      if (mActivity != null && !mActivity.isFinishing()) {
        mActivity.hideWaitPanel(true);
        if (mCopyPath != null) {
          mDataSet.add(0, new File(mCopyPath));

          LinearLayout[] tempArray = new LinearLayout[Math.max(mDataSet.size(), mListItems.length)];
          for (int i = 0; i < mListItems.length; i++) {
            tempArray[i] = mListItems[i];
          }

          mListItems = tempArray;
          if (mDataSet.size() > 0)
            mLastExpandedItem = 0;
          else
            mLastExpandedItem = -1;

          notifyDataSetChanged();
        }
      }
    }
  };

  /**
   * Shows the wait panel, clears the previous result and copies on a new thread. The completion
   * runnable is posted even on failure, so the wait panel is hidden; only a non-null mCopyPath
   * adds a row.
   */
  private void onDuplicateButtonClickHandler(final String filePath) {
    mActivity.showWaitPanel("Duplicating preset, please wait");
    mCopyPath = null;

    new Thread() {
      @Override
      public void run() {
        String copyPath = duplicateProject(filePath);
        // Holding mutex while checking mActivity and posting means onDestroy cannot null the
        // activity between the check and its use.
        synchronized (mutex) {
          if (mActivity != null) {
            mCopyPath = copyPath;
            if (mCopyPath == null) {
              String text = "An error has occurred while copying preset. Please try again later.";
              ToastFactory.makeText(mActivity, text, Toast.LENGTH_LONG).show();
            }

            mActivity.runOnUiThread(onDuplicateCompletedRunnable);
          }
        }
      }
    }.start();
  }

  /**
   * Resets the leaving row to its collapsed look and frees its slot. mLastExpandedItem is kept, so
   * restoreViewHolder expands the row again if it is reattached.
   */
  @Override
  public void onViewDetachedFromWindow(ViewHolder holder) {
    if (mActivity != null && mListItems[holder.mBoundPosition] != null)
    {
      synchronized (adapterMutex) {
        resetView(mListItems[holder.mBoundPosition]);
        mListItems[holder.mBoundPosition] = null;
      }
    }
  }

  /**
   * Collapsed look: height set to mCollapsedItemHeight, no background colour, and the title flag
   * set to false so the next tap expands.
   */
  private void resetView(View view) {
    final FrameLayout expandableContent = (FrameLayout) view.findViewById(R.id.records_list_item_expandable_content);

    collapseViewImmediately(expandableContent);
    view.setBackgroundColor(mNoColor);

    TextView listItemTitle = (TextView) view.findViewById(R.id.my_presets_filename);
    listItemTitle.setBackgroundColor(mNoColor);
    listItemTitle.setTag(R.id.tag_records_state, false);
  }

  /**
   * Opposite of resetView: full height, grey background, and the title flag set to true so the
   * next tap collapses.
   */
  private void restoreView(View view) {
    final FrameLayout expandableContent = (FrameLayout) view.findViewById(R.id.records_list_item_expandable_content);

    expandViewImmediately(expandableContent);
    view.setBackgroundColor(mGreyColor);

    View listItemTitle = view.findViewById(R.id.my_presets_filename);
    listItemTitle.setBackgroundColor(mGreyColor);
    listItemTitle.setTag(R.id.tag_records_state, true);
  }

  /**
   * Records the holder's row in its slot and redraws it expanded when its position is the
   * remembered expanded one.
   */
  private void restoreViewHolder(ViewHolder holder) {
    mListItems[holder.mBoundPosition] = holder.mContainer;
    if (mLastExpandedItem == holder.mBoundPosition) {
      restoreView(holder.mContainer);
    }
  }

  @Override
  public void onViewAttachedToWindow(ViewHolder holder) {
    if (mActivity != null) {
      restoreViewHolder(holder);
    }
  }

  @Override
  public void onViewRecycled(ViewHolder holder) {
    if (mActivity != null) {
      synchronized (adapterMutex) {
        mListItems[holder.mBoundPosition] = null;
      }
    }
  }

  /**
   * Order matters: loadRecordsListItem resets the title's state flag to false, then
   * restoreViewHolder sets it back to true for the expanded position.
   */
  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    if (mActivity != null) {
      synchronized (adapterMutex) {
        holder.mBoundPosition = position;
        loadRecordsListItem(holder);
        restoreViewHolder(holder);
      }
    }
  }

  /**
   * Tags the title with its position and a collapsed flag for onClickItemHandler. Each button
   * listener captures the path and position as they were at bind time.
   */
  private void setupRecordsListItem(TextView listItemTitle, LinearLayout newListItem, File file, String filePath, int recordsListIndex) {
    listItemTitle.setTag(R.id.tag_records_container_index, recordsListIndex);
    listItemTitle.setTag(R.id.tag_records_state, false);

    final TextView deleteButton = (TextView) newListItem.findViewById(R.id.records_list_delete_button);
    final String fileName = file.getName();
    final String finalFilePath = filePath;
    final int position = recordsListIndex;
    deleteButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showConfirmDeleteDialog(finalFilePath, fileName, position);
      }
    });

    TextView listOpenButton = (TextView) newListItem.findViewById(R.id.records_list_open_button);
    final String finalFilePath1 = filePath;
    listOpenButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        loadProject(finalFilePath1);
      }
    });

    TextView listDuplicateButton = (TextView) newListItem.findViewById(R.id.records_list_duplicate_button);
    final String finalFilePath2 = filePath;
    listDuplicateButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        onDuplicateButtonClickHandler(finalFilePath2);
      }
    });

    TextView modificationDate = (TextView) newListItem.findViewById(R.id.my_presets_modify_date);
    // Reads the config again to get the date. A stored value in yyyyMMdd_HHmmss form is shown as
    // yyyy.MM.dd. An unparsable value shows an empty string, because parse with a ParsePosition
    // returns null. A config that fails to load shows "ERROR".
    ProjectConfig projectConfig = new ProjectConfig(mActivity, new File(finalFilePath2), false);
    if (projectConfig.isLoadedSuccessfully()) {
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
      Date dateTime = simpleDateFormat.parse(projectConfig.getModificationDate(), new ParsePosition(0));
      simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd");
      String outputDate = dateTime != null ? simpleDateFormat.format(dateTime) : "";

      modificationDate.setText(outputDate);
    }
    else {
      modificationDate.setText("ERROR");
    }
  }

  /**
   * Deletes only after the positive button. The negative button has no listener and just closes
   * the dialog.
   */
  private void showConfirmDeleteDialog(final String path, final String fileName, final int position) {
    String text = mActivity.getResources().getString(R.string.dialog_text_delete);
    new AlertDialog.Builder(mActivity)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.dialog_title_delete)
        .setMessage(text + " " + fileName + " ?")
        .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            deleteCustomPreset(path, position);
          }})
        .setNegativeButton(R.string.dialog_no, null)
        .show();
  }

  /**
   * Works depth-first: files in a directory are deleted, subdirectories recurse, and the directory
   * itself goes last, since File.delete fails on a non-empty directory. A path that does not exist
   * is left alone.
   */
  public void deleteDirectory(File file) {
    if (file.exists()) {
      if (file.isDirectory()) {
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
          if (files[i].isDirectory())
            deleteDirectory(files[i]);
          else
            files[i].delete();
        }
      }
      file.delete();
    }
  }
}
