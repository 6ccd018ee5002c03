/*
 * Feeds a RecyclerView with file-browser rows, each carrying a name, a path and a numeric type
 * code that picks its icon and how a click on it is treated. Callers hand over a list through
 * setNewDataSet, which sorts it (navigation and preset entries first, then directories, then
 * everything else, by name) and can restore a selection by path. A click passes the row's path and
 * type to an OnFileSelectedListener. The returned Bundle decides whether that row becomes the
 * single selected row, which shows a grey background, the load and auto-slice buttons and a
 * duration. mSelectedPosition and mSelectedDuration are shared between binding and the click
 * handler, and every click rebinds all rows.
 */
package com.calrozo.sellebex24base.projectsEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24constants.FileSystemUtils;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24presets.PresetConfigInfo;

import java.util.ArrayList;

public class FileChooserTreeAdapter extends RecyclerView.Adapter<FileChooserTreeAdapter.ViewHolder> {

    // Item types: 1 wav sound, 2 mp3/ogg sound, 3 directory, 4 go back, 5 project directory,
    // 6 downloaded preset, 7 sound inside a downloaded preset, 8 back to first page
    public static class FileChooserTreeItemData {
        public String name;
        public String path;
        public int type;
    }

    private ArrayList<FileChooserTreeItemData> mDataSet;
    private Bitmap mIconDir;
    private Bitmap mIconSound;
    private Bitmap mIconSoundActive;
    private Bitmap mIconProject;
    private Bitmap mDefaultPresetCover;
    private int mGreyColor;
    private OnFileSelectedListener mOnFileSelectedListener;
    private View.OnClickListener mOnLoadClickListener;
    private View.OnClickListener mOnAutoSliceClickListener;
    private PresetsDataSet mPresetsDataSet;

    /**
     * Index into the current mDataSet, or -1 for no selection; it is reset whenever the list is
     * replaced, because old indices no longer match.
     */
    private int mSelectedPosition = -1;
    /**
     * Milliseconds taken from the listener's Bundle, shown only on the selected row.
     */
    private int mSelectedDuration = 0;

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mIcon;
        TextView mTitleText;
        LinearLayout mClickableContainer;
        LinearLayout mButtonsContainer;
        TextView mLoadButton;
        TextView mAutoSliceButton;
        TextView mDuration;
        /**
         * Set on every bind; the click handler stores this as the new selection index.
         */
        int mBoundPosition;
        public ViewHolder(LinearLayout linearLayout) {
            super(linearLayout);
            mIcon = (ImageView)linearLayout.findViewById(R.id.file_chooser_tree_list_item_icon);
            mTitleText = (TextView)linearLayout.findViewById(R.id.file_chooser_tree_list_item_text);
            mClickableContainer = (LinearLayout)linearLayout.findViewById(R.id.file_chooser_tree_list_item_clickable_container);
            mButtonsContainer = (LinearLayout) linearLayout.findViewById(R.id.file_chooser_tree_list_item_buttons);
            mLoadButton = (TextView) linearLayout.findViewById(R.id.file_chooser_tree_load_button);
            mAutoSliceButton = (TextView) linearLayout.findViewById(R.id.file_chooser_tree_auto_slice);
            mDuration = (TextView)linearLayout.findViewById(R.id.file_chooser_tree_list_item_duration);
        }
    }

    public FileChooserTreeAdapter(ArrayList<FileChooserTreeItemData> tracksDataSet,
                                  OnFileSelectedListener onFileSelectedListener,
                                  Bitmap iconDir, Bitmap iconSound,
                                  Bitmap iconSoundActive, Bitmap iconProject,
                                  Bitmap defPresetCover,
                                  Context context) {
        mDataSet = tracksDataSet;
        mOnFileSelectedListener = onFileSelectedListener;
        mIconDir = iconDir;
        mIconSound = iconSound;
        mIconSoundActive = iconSoundActive;
        mIconProject = iconProject;
        mDefaultPresetCover = defPresetCover;
        // The colour is resolved once here; the Context itself is not kept.
        mGreyColor = context.getResources().getColor(R.color.ldp_background_grey);
    }

    /**
     * Empties the current list and rebuilds it in two groups. Types 4, 8, 5 and 6 keep their
     * original relative order at the front, directories (type 3) follow in name order, and all
     * other entries come last in name order. For example [back(4), "b.wav"(1), "a"(3), "c.mp3"(2)]
     * becomes [back, "a", "b.wav", "c.mp3"]. The list object passed into setNewDataSet ends up
     * empty, since mDataSet is replaced by a new list.
     */
    private void sortDataSetByName() {
        ArrayList<FileChooserTreeItemData> service = new ArrayList<>();
        ArrayList<FileChooserTreeItemData> sounds = new ArrayList<>();
        int i = 0;
        while (i < mDataSet.size()) {
            // i is not advanced after a removal, because the next element shifts down into slot i.
            if ((mDataSet.get(i).type == 4)
                    || (mDataSet.get(i).type == 8)
                    || (mDataSet.get(i).type == 5)
                    || (mDataSet.get(i).type == 6)) {
                service.add(mDataSet.get(i));
                mDataSet.remove(i);
            }
            else {
                i++;
            }
        }

        // Selection sort: each pass finds the smallest remaining name, moves it to a group and
        // removes it, so cost grows with the square of the entry count.
        while (mDataSet.size() > 0) {
            int candidate = 0;
            for (i = 0; i < mDataSet.size() ; i++) {
                // String.compareTo is case-sensitive, so "Zoo" sorts before "apple". With <= the
                // last of several equal names is taken first.
                if (mDataSet.get(i).name.compareTo(mDataSet.get(candidate).name) <= 0) {
                    candidate = i;
                }
            }
            if (mDataSet.get(candidate).type == 3) {
                service.add(mDataSet.get(candidate));
            }
            else {
                sounds.add(mDataSet.get(candidate));
            }
            mDataSet.remove(candidate);
        }

        mDataSet = new ArrayList<>();

        for (i = 0; i < service.size(); i++) {
            mDataSet.add(service.get(i));
        }

        for (i = 0; i < sounds.size(); i++) {
            mDataSet.add(sounds.get(i));
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Records which list index this recycled holder now shows; the click handler reads it
        // back.
        holder.mBoundPosition = position;
        final boolean isSoundFile;

        FileChooserTreeItemData item = mDataSet.get(position);
        holder.mTitleText.setText(item.name);

        int itemType = mDataSet.get(position).type;

        // Only these sound types swap between the normal and active sound icons below and in the
        // touch listener.
        if ((itemType == 2)
                || (itemType == 1)
                || (itemType == 7)) {
            isSoundFile = true;
        }
        else {
            isSoundFile = false;
        }

        switch (itemType) {
            case 1:
                // Each bind gets its own non-mutable ARGB_8888 copy of the shared icon bitmap.
                holder.mIcon.setImageBitmap(mIconSound.copy(Bitmap.Config.ARGB_8888, false));
                break;
            case 2:
                holder.mIcon.setImageBitmap(mIconSound.copy(Bitmap.Config.ARGB_8888, false));
                break;
            case 3:
                holder.mIcon.setImageBitmap(mIconDir.copy(Bitmap.Config.ARGB_8888, false));
                break;
            case 5:
                holder.mIcon.setImageBitmap(mIconProject.copy(Bitmap.Config.ARGB_8888, false));
                break;
            case 4:
                holder.mIcon.setImageBitmap(null);
                break;
            case 8:
                holder.mIcon.setImageBitmap(null);
                break;
            case 6: {
                // A preset row is looked up by its directory name: the cover comes from
                // FileSystemUtils, with the default cover as fallback.
                Bitmap coverBm = FileSystemUtils.getCoverImageFile(item.name);
                if (coverBm != null) {
                    holder.mIcon.setImageBitmap(coverBm);
                }
                else {
                    holder.mIcon.setImageBitmap(mDefaultPresetCover.copy(Bitmap.Config.ARGB_8888, false));
                }

                // mPresetsDataSet must have been set through setPresetsDataSet before any type-6
                // row is bound. When it knows the id, the row shows the preset's configured name
                // instead of the directory name.
                PresetConfigInfo config = mPresetsDataSet.getPresetConfigInfoById(item.name);

                if (config != null) {
                    holder.mTitleText.setText(config.getName());
                }
                break;
            }
            case 7:
                holder.mIcon.setImageBitmap(mIconSound.copy(Bitmap.Config.ARGB_8888, false));
                break;
        }

        // Selected row: highlighted, buttons shown and wired, active icon for sounds, and the
        // duration shown.
        if (mSelectedPosition == position) {
            holder.mClickableContainer.setBackgroundColor(mGreyColor);
            holder.mButtonsContainer.setVisibility(View.VISIBLE);
            holder.mLoadButton.setOnClickListener(mOnLoadClickListener);
            holder.mAutoSliceButton.setOnClickListener(mOnAutoSliceClickListener);
            if (isSoundFile) {
                holder.mIcon.setImageBitmap(mIconSoundActive.copy(Bitmap.Config.ARGB_8888, false));
            }
            holder.mDuration.setVisibility(View.VISIBLE);
            // The stored milliseconds are formatted by MiscUtils.msToMinSecTime, with "s"
            // appended.
            holder.mDuration.setText(MiscUtils.msToMinSecTime(mSelectedDuration) + "s");
        }
        else {
            holder.mClickableContainer.setBackgroundColor(Color.TRANSPARENT);
            holder.mButtonsContainer.setVisibility(View.GONE);
            // Only the load button's listener is cleared; the auto-slice listener stays, but its
            // container is hidden.
            holder.mLoadButton.setOnClickListener(null);
            if (isSoundFile) {
                holder.mIcon.setImageBitmap(mIconSound.copy(Bitmap.Config.ARGB_8888, false));
            }
            holder.mDuration.setVisibility(View.GONE);
        }

        // Built fresh on each bind, so it captures this bind's position. With no listener a click
        // does nothing. Otherwise the Bundle's boolean decides between selecting this row with the
        // reported duration and clearing the selection.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data;
                if (mOnFileSelectedListener != null) {
                    data = mOnFileSelectedListener.OnFileSelected(mDataSet.get(position).path,
                            mDataSet.get(position).type);
                }
                else {
                    return;
                }

                if (data.getBoolean("bunlde_param_boolean")) {
                    mSelectedPosition = holder.mBoundPosition;
                    mSelectedDuration = data.getInt("bunlde_param_duration_ms");
                }
                else {
                    mSelectedPosition = -1;
                    mSelectedDuration = 0;
                }
                // A full rebind is needed so that the previously selected row loses its highlight
                // and buttons.
                notifyDataSetChanged();
            }
        };


        holder.mClickableContainer.setOnClickListener(onClickListener);
        final boolean justForNAR = isSoundFile;
        // Gives press feedback as soon as the finger goes down, and undoes it on ACTION_CANCEL. It
        // returns false, so the click listener still receives the gesture.
        holder.mClickableContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (justForNAR) {
                        holder.mIcon.setImageBitmap(mIconSoundActive.copy(Bitmap.Config.ARGB_8888, false));
                    }
                    holder.mClickableContainer.setBackgroundColor(mGreyColor);
                }
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (justForNAR) {
                        holder.mIcon.setImageBitmap(mIconSound.copy(Bitmap.Config.ARGB_8888, false));
                    }
                    holder.mClickableContainer.setBackgroundColor(Color.TRANSPARENT);
                }
                return false;
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.file_chooser_tree_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Replaces the list, sorts it, then selects the row whose path equals selectedPath. There is
     * no break, so if several paths match, the last one wins. A null selectedPath leaves nothing
     * selected.
     */
    public void setNewDataSet(ArrayList<FileChooserTreeItemData> dataSet, String selectedPath) {
        mDataSet = dataSet;
        mSelectedPosition = -1;
        sortDataSetByName();
        if (selectedPath != null) {
            for (int i = 0; i < mDataSet.size(); i++) {
                if (mDataSet.get(i).path.equals(selectedPath)) {
                    mSelectedPosition = i;
                }
            }
        }

        notifyDataSetChanged();
    }

    public void setOnAutoSliceClickListener(View.OnClickListener onAutoSliceClickListener) {
        mOnAutoSliceClickListener = onAutoSliceClickListener;
    }

    public void setOnFileSelectedListener(OnFileSelectedListener onFileSelectedListener) {
        mOnFileSelectedListener = onFileSelectedListener;
    }

    public void setOnLoadFileClickListener(View.OnClickListener onLoadClickListener) {
        mOnLoadClickListener = onLoadClickListener;
    }

    /**
     * Required before rows of type 6 are bound; see onBindViewHolder.
     */
    public void setPresetsDataSet(PresetsDataSet presetsDataSet) {
        mPresetsDataSet = presetsDataSet;
    }
}
