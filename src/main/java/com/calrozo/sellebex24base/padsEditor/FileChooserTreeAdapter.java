/*
 * RecyclerView adapter for a file chooser list whose rows are directories, parent-directory
 * entries, sound files and presets, each told apart by an integer type code. setNewDataSet
 * replaces the rows, sorts them and restores the selected row from a path. onBindViewHolder styles
 * each row by its type and installs a touch handler that reports taps to the
 * OnFileSelectedListener and moves the selection. onViewAttachedToWindow reads sound durations on
 * background tasks run through AsyncUpdateTaskPool, keyed by adapter position, and caches them in
 * mDurations; onViewDetachedFromWindow cancels them. The selected position and the duration cache
 * are shared by all rows and are reset whenever the data set is replaced.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.myutillibrary.androidViews.AsyncUpdateTaskPool;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.wavfiletools.WavFileUtils;
import com.yelp.android.webimageview.WebImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class FileChooserTreeAdapter extends RecyclerView.Adapter<FileChooserTreeAdapter.ViewHolder> {

    /**
     * Cached durations in milliseconds, keyed by adapter position rather than by path, so they are
     * only valid for the current data set and setNewDataSet clears them.
     */
    private HashMap<Integer, Integer> mDurations = new HashMap<>();

    public class ViewHolder extends RecyclerView.ViewHolder {
        WebImageView mIcon;
        WebImageView mPresetCover;
        TextView mTitleText;
        LinearLayout mClickableContainer;
        LinearLayout mMainContainer;
        LinearLayout mButtonsContainer;
        TextView mLoadButton;
        TextView mAutoSliceButton;
        TextView mDuration;

        View mLeftMargin;
        View mTextMargin;
        /**
         * Stays -1 until onViewAttachedToWindow starts a duration task; it then holds the adapter
         * position at launch, which is the key used to cancel that task in AsyncUpdateTaskPool.
         */
        int mAsyncTaskTag = -1;

        FrameLayout mLargeIconContainer;
        ImageView mLargeIcon;

        public ViewHolder(LinearLayout v) {
            super(v);
            mLeftMargin = v.findViewById(R.id.file_chooser_left_margin);
            mTextMargin = v.findViewById(R.id.file_chooser_text_margin);
            mIcon = (WebImageView) v.findViewById(R.id.file_chooser_tree_list_item_icon);
            mPresetCover = (WebImageView) v.findViewById(R.id.file_chooser_tree_preset_cover);
            mTitleText = (TextView) v.findViewById(R.id.file_chooser_tree_list_item_text);
            mClickableContainer = (LinearLayout) v.findViewById(R.id.file_chooser_tree_list_item_clickable_container);
            mMainContainer = (LinearLayout) v.findViewById(R.id.file_chooser_tree_list_item_main_container);
            mButtonsContainer = (LinearLayout) v.findViewById(R.id.file_chooser_tree_list_item_buttons);
            mLoadButton = (TextView) v.findViewById(R.id.file_chooser_tree_load_button);
            mAutoSliceButton = (TextView) v.findViewById(R.id.file_chooser_tree_auto_slice);
            mDuration = (TextView) v.findViewById(R.id.file_chooser_tree_list_item_duration);
            mLargeIconContainer = (FrameLayout) v.findViewById(R.id.file_chooser_tree_large_icon_container);
            mLargeIcon = (ImageView) v.findViewById(R.id.file_chooser_tree_large_icon);

            ColorStateList colorStateList = v.getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light);
            MiscUtils.setViewBackgroundTint(mMainContainer, colorStateList);
        }
    }
    /**
     * Type codes used by this adapter: 1, 2 and 7 are sound files (7 is also repaired with
     * WavFileUtils before reading), 3 is a directory, 10 a recordings directory, 4 and 8
     * parent-directory entries, and 6 a preset whose name holds the preset id. Type 5 is only
     * pinned to the top by the sort. dirOnFirstPageIconColorId is a color resource id, read only
     * for first-page directories.
     */
    public static class FileChooserTreeItemData{
        public int type;
        public String name;
        public String path;
        public boolean isDirOnFirstPage = false;
        public int dirOnFirstPageIconColorId;
    }

    private ArrayList<FileChooserTreeItemData> mDataSet;
    private OnFileSelectedListener mOnFileSelectedListener;

    private Bitmap mIconDir;
    private Bitmap mIconDirWhite;
    private Bitmap mIconSound;
    private Bitmap mIconSoundActive;
    private Bitmap mIconProject;
    private Bitmap mIconBack;
    private Bitmap mIconMic;
    private Bitmap mDefaultPresetCover;

    private PresetsDataSet mPresetsDataSet;

    /**
     * Index into the sorted mDataSet of the highlighted row, or -1 for none.
     */
    private int mSelectedPosition = -1;
    private int mSelectionColor;
    private int mIconSoundPadding;
    private int mDefaultContainerHeight;
    private int mFirstPageContainerHeight;

    private View.OnClickListener mOnLoadClickListener;
    private View.OnClickListener mOnMicRecordSelected;
    private View.OnClickListener mOnAutoSliceClickListener;

    /**
     * The bitmaps serve as templates; each bind puts a fresh copy into the view. The context is
     * only used here to read colors and sizes once.
     */
    public FileChooserTreeAdapter(  ArrayList<FileChooserTreeItemData> dataSet,
                                    OnFileSelectedListener onFileSelectedListener,
                                    Bitmap iconDir,
                                    Bitmap iconDirWhite,
                                    Bitmap iconSound,
                                    Bitmap iconSoundActive,
                                    Bitmap iconProject,
                                    Bitmap defaultPresetCover,
                                    Bitmap iconBack,
                                    Bitmap iconMic,
                                    Context context){
        mDataSet = dataSet;
        mOnFileSelectedListener = onFileSelectedListener;

        mIconDir = iconDir;
        mIconDirWhite = iconDirWhite;
        mIconSound = iconSound;
        mIconSoundActive = iconSoundActive;
        mIconProject = iconProject;
        mIconBack = iconBack;
        mIconMic = iconMic;

        mDefaultPresetCover = defaultPresetCover;

        mSelectionColor = context.getResources().getColor(R.color.ldp_main_background_light);
        mIconSoundPadding = context.getResources().getDimensionPixelSize(R.dimen.space_x1by2);
        mDefaultContainerHeight = context.getResources().getDimensionPixelSize(R.dimen.space_x6);
        mFirstPageContainerHeight = context.getResources().getDimensionPixelSize(R.dimen.space_x7);
    }

    public void setPresetsDataSet(PresetsDataSet presetsDataSet){
        mPresetsDataSet = presetsDataSet;
    }

    public PresetsDataSet getPresetsDataSet(){
        return mPresetsDataSet;
    }

    /**
     * Pending duration tasks are cleared first so none of them writes a duration for an old
     * position into the new rows. The sort runs before the path search because mSelectedPosition
     * must index the sorted order. If the path occurs more than once the last match wins; a null
     * or unmatched path leaves nothing selected. The sort removes every element from the list
     * passed in and keeps a new list of its own.
     */
    public void setNewDataSet(ArrayList<FileChooserTreeItemData> dataSet, String pathToFindInSet){
        AsyncUpdateTaskPool.clearAll();
        mDataSet = dataSet;
        mSelectedPosition = -1;
        sortDataSetByName();
        if(pathToFindInSet != null){
            for( int i = 0; i < mDataSet.size(); i++){
                if (mDataSet.get(i).path.equals(pathToFindInSet)){
                    mSelectedPosition = i;
                }
            }
        }
        mDurations.clear();

        notifyDataSetChanged();
    }

    public void setOnLoadFileClickListener(View.OnClickListener onPadsNumberClickListener){
        mOnLoadClickListener = onPadsNumberClickListener;
    }

    public void setOnMicRecordClickListener(View.OnClickListener onPadsNumberClickListener){
        mOnMicRecordSelected = onPadsNumberClickListener;
    }

    public void setOnAutoSliceClickListener(View.OnClickListener onPadsNumberClickListener){
        mOnAutoSliceClickListener = onPadsNumberClickListener;
    }

    /**
     * Builds the order: pinned rows (types 4, 8, 5, 6 and first-page directories) in their
     * original order, then type 3 directories by name, then everything else by name.
     * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
     */
    private void sortDataSetByName(){
        ArrayList<FileChooserTreeItemData> lBuffer0 = new ArrayList<>();
        ArrayList<FileChooserTreeItemData> lBuffer1 = new ArrayList<>();

        // put parent dirs, preset items and first page dirs to 0
        int i = 0;
        // The index only advances when nothing is removed, because remove(i) shifts the next
        // element into slot i.
        while (i < mDataSet.size()){
            if(
                mDataSet.get(i).type == 4 ||
                mDataSet.get(i).type == 8 ||
                mDataSet.get(i).type == 5 ||
                mDataSet.get(i).type == 6 ||
                mDataSet.get(i).isDirOnFirstPage ){
                lBuffer0.add(mDataSet.get(i));
                mDataSet.remove(i);
            }else{
                i++;
            }
        }

        // put dirs to 0, put files to 1
        while (mDataSet.size() > 0) {
            // Selection sort: each pass finds the smallest remaining name and moves it to a
            // bucket, so it costs quadratic time in the list size. Example: dir "Drums", files
            // "b.wav" and "a.wav" give Drums, a.wav, b.wav. Type 10 rows that are not on the first
            // page fall into the file bucket.
            int k = 0;
            for (i = 0; i < mDataSet.size(); i++) {
                // Using <= makes the last of several equal names win, so equal names come out in
                // reverse of their input order.
                if (mDataSet.get(i).name.compareTo(mDataSet.get(k).name) <= 0) {
                    k = i;
                }
            }
            if (mDataSet.get(k).type == 3) {
                lBuffer0.add(mDataSet.get(k));
            } else {
                lBuffer1.add(mDataSet.get(k));
            }
            mDataSet.remove(k);
        }

        // Pinned rows and directories come first, then files.
        mDataSet = new ArrayList<>();
        for (int l = 0; l < lBuffer0.size(); l++) {
            mDataSet.add(lBuffer0.get(l));
        }
        for (int l = 0; l < lBuffer1.size(); l++) {
            mDataSet.add(lBuffer1.get(l));
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public FileChooserTreeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing false lets RecyclerView attach the view itself while the layout params still
        // come from the parent.
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.file_chooser_tree_item, parent,false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i) {
        FileChooserTreeItemData data = mDataSet.get(i);
        holder.mTitleText.setText(data.name);

        holder.mTitleText.setTextColor(
                holder.mTitleText.getResources()
                        .getColorStateList(R.color.clickable_font_color_body_to_primary));

        // default
        holder.mIcon.setImageUrl(null);
        // Clearing the text also matters for onViewAttachedToWindow, which skips a row whose
        // duration text is not empty.
        holder.mDuration.setText("");
        // types 1, 2 and 7 are sound files
        boolean isSoundType = mDataSet.get(i).type == 1
                || mDataSet.get(i).type == 7
                || mDataSet.get(i).type == 2;

        // Views are recycled, so everything a type case below may change (cover, margins, height,
        // padding, icon visibility, large icon) is reset first; otherwise a row keeps the look of
        // the item it last showed.
        holder.mPresetCover.setVisibility(View.GONE);
        holder.mTextMargin.setVisibility(View.GONE);

        holder.mMainContainer.getLayoutParams().height = mDefaultContainerHeight;
        holder.mIcon.setPadding(0,0,0,0);
        holder.mIcon.setVisibility(View.VISIBLE);

        holder.mLargeIconContainer.setVisibility(View.GONE);

        boolean showDuration = false;
        switch (mDataSet.get(i).type){
            case 1:
                showDuration = true;
                // Each bind sets its own immutable ARGB_8888 copy of the template bitmap.
                holder.mIcon.setImageBitmap(mIconSound.copy(Bitmap.Config.ARGB_8888,false));
                holder.mIcon.setPadding(mIconSoundPadding, mIconSoundPadding, mIconSoundPadding, mIconSoundPadding);
                break;
            case 7:
                showDuration = true;
                holder.mIcon.setImageBitmap(mIconSound.copy(Bitmap.Config.ARGB_8888,false));
                holder.mIcon.setPadding(mIconSoundPadding, mIconSoundPadding, mIconSoundPadding, mIconSoundPadding);
                break;
            case 2:
                showDuration = true;
                holder.mIcon.setImageBitmap(mIconSound.copy(Bitmap.Config.ARGB_8888,false));
                holder.mIcon.setPadding(mIconSoundPadding, mIconSoundPadding, mIconSoundPadding, mIconSoundPadding);
                break;
            // 3: directory, 10: recordings directory
            case 3: case 10:
                if(mDataSet.get(i).type == 10) {
                    holder.mLargeIcon.setImageBitmap(mIconMic.copy(Bitmap.Config.ARGB_8888, false));
                }else{
                    holder.mIcon.setImageBitmap(mIconDir.copy(Bitmap.Config.ARGB_8888, false));
                }
                holder.mTextMargin.setVisibility(View.VISIBLE);
                // First-page directories get a taller row, hide the small icon and show the large
                // icon on a tinted circle; the mic icon set above stays for type 10, other
                // directories get the white folder icon.
                if(data.isDirOnFirstPage){
                    holder.mMainContainer.getLayoutParams().height = mFirstPageContainerHeight;
                    holder.mTextMargin.setVisibility(View.VISIBLE);
                    holder.mIcon.setVisibility(View.GONE);

                    if(mDataSet.get(i).type != 10) {
                        holder.mLargeIcon.setImageBitmap(mIconDirWhite.copy(Bitmap.Config.ARGB_8888, false));
                    }

                    holder.mLargeIconContainer.setVisibility(View.VISIBLE);

                    // The circle drawable is wrapped, tinted with the item's color resource, and
                    // set as the large icon container background.
                    Drawable circleWhite = DrawableCompat.wrap(holder.mLargeIconContainer.getContext().getResources().getDrawable(R.drawable.circle_for_tint));
                    DrawableCompat.setTint(circleWhite, holder.mLargeIconContainer.getResources().getColor(data.dirOnFirstPageIconColorId));
                    circleWhite.mutate();
                    holder.mLargeIconContainer.setBackgroundDrawable(circleWhite);
                    holder.mTitleText.setTextColor(holder.mTitleText.getResources().getColor(R.color.ldp_font_color_primary));
                }
                break;
            // parent directory entries
            case 4: case 8:
                holder.mIcon.setImageBitmap(mIconBack.copy(Bitmap.Config.ARGB_8888,false));
                holder.mTextMargin.setVisibility(View.VISIBLE);
                holder.mTitleText.setTextColor(holder.mTitleText.getResources().getColor(R.color.ldp_font_color_primary));
                break;

            // preset entry
            case 6:
                // setPresetsDataSet must have been called before any type 6 row binds. When the id
                // is unknown the row shows the raw id as title and no icon.
                PresetConfigInfo presetConfigInfo = mPresetsDataSet.getPresetConfigInfoById (data.name);
                holder.mIcon.setVisibility(View.GONE);
                if(presetConfigInfo != null){
                    holder.mTitleText.setText(presetConfigInfo.getName());
                    holder.mPresetCover.setVisibility(View.VISIBLE);
                    holder.mPresetCover.setImageUrl(presetConfigInfo.getCoverImage());
                }
                break;
            default:
                break;
        }

        // Only sound rows show a duration, and they drop the left margin to make room for it.
        holder.mDuration.setVisibility(showDuration ? View.VISIBLE : View.GONE);
        if(showDuration){
            holder.mLeftMargin.setVisibility(View.GONE);
        }else{
            holder.mLeftMargin.setVisibility(View.VISIBLE);
        }

        // Applied after the type cases, so for the selected row it swaps in the active sound icon
        // and shows the action buttons.
        highlightCurrentPosition(holder, i, isSoundType);

        boolean finalIsSoundType = isSoundType;
        // The handler always returns false so the event keeps flowing to the view's other
        // handlers.
        holder.mClickableContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // -1 means the holder is not bound to a current item, for example during a data
                // set change, so the touch is ignored.
                if (holder.getAdapterPosition() == -1){
                    return false;
                }

                // The selected row ignores touches here so its highlight is not undone by CANCEL
                // or UP.
                if (holder.getAdapterPosition() == mSelectedPosition){
                    return false;
                }
                // DOWN shows press feedback, CANCEL reverts it, and UP reverts it and reports the
                // tap.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if(finalIsSoundType) {
                        holder.mIcon.setImageBitmap(mIconSoundActive.copy(Bitmap.Config.ARGB_8888,false));
                    }
                    holder.mClickableContainer.setBackgroundColor(mSelectionColor);
                    holder.mClickableContainer.setSelected(true);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    if(finalIsSoundType) {
                        holder.mIcon.setImageBitmap(mIconSound.copy(Bitmap.Config.ARGB_8888,false));
                    }
                    holder.mClickableContainer.setBackgroundColor(Color.TRANSPARENT);
                    holder.mClickableContainer.setSelected(false);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    holder.mClickableContainer.setBackgroundColor(Color.TRANSPARENT);
                    holder.mClickableContainer.setSelected(false);

                    if (null != mOnFileSelectedListener) {
                        // The listener must return a non-null Bundle. If its mic-record flag is
                        // true, mOnMicRecordSelected (which must then be set) runs with a null
                        // view and the selection is left as it is; otherwise the boolean flag
                        // selects or clears this row. The keys here must match those the listener
                        // writes. notifyDataSetChanged rebinds every row so the old highlight goes
                        // away.
                        Bundle result = mOnFileSelectedListener.OnFileSelected(mDataSet.get(holder.getAdapterPosition()).path, mDataSet.get(holder.getAdapterPosition()).type);
                        if(result.getBoolean("bunlde_param_is_mic_record")){
                            mOnMicRecordSelected.onClick(null);
                        }else {
                            if (result.getBoolean("bunlde_param_boolean")) {
                                mSelectedPosition = holder.getAdapterPosition();
                            } else {
                                mSelectedPosition = -1;
                            }
                        }
                        notifyDataSetChanged();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onViewAttachedToWindow (final ViewHolder holder){
        // Only sound rows need a duration; others return at once.
        int type = mDataSet.get(holder.getAdapterPosition()).type;
        final String path = mDataSet.get(holder.getAdapterPosition()).path;

        boolean isSoundType = type == 1
                || type == 7
                || type == 2;

        if (!isSoundType){
            return;
        }

        // don't run several times
        if(!holder.mDuration.getText().toString().equals("")){
            return;
        }

        // A cached value is shown without starting a new task.
        if(mDurations.get(holder.getAdapterPosition()) != null){
            holder.mDuration.setText(MiscUtils.msToMinSecTime(mDurations.get(holder.getAdapterPosition())));
            return;
        }

        boolean isFixedWav = false;
        // Type 7 files are repaired before reading; the matching protectWavFile runs in
        // onPostExecute or onCancelled, so each repair is followed by a protect call whichever way
        // the task ends.
        if (type == 7){
            WavFileUtils fileUtils = new WavFileUtils();
            fileUtils.fixWavFile(path);
            isFixedWav = true;
        }

        // Recording the tag lets onViewDetachedFromWindow cancel this task if the row scrolls away
        // before it finishes.
        holder.mAsyncTaskTag = holder.getAdapterPosition();
        final boolean finalIsFixedWav = isFixedWav;
        AsyncUpdateTaskPool.addTask( new AsyncTask<Void, Void, Boolean>() {
                int duration = 0;

                @Override
                protected Boolean doInBackground(Void... params) {
                    // Runs off the main thread because MediaMetadataRetriever reads the file.
                    duration = getDuration(path);
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    if (finalIsFixedWav){
                        WavFileUtils fileUtils = new WavFileUtils();
                        fileUtils.protectWavFile(path);
                    }

                    // A task whose holder lost its position ends here without caching or updating
                    // the view.
                    if (holder.getAdapterPosition() == -1){
                        return;
                    }

                    // The cache key is the holder's current position, which may differ from the
                    // position at launch if rows moved meanwhile. The task is then removed from
                    // the pool under its launch tag.
                    holder.mDuration.setText(MiscUtils.msToMinSecTime(duration));
                    mDurations.put(holder.getAdapterPosition(), duration);
                    AsyncUpdateTaskPool.cancelTask(holder.mAsyncTaskTag);
                }

                @Override
                protected void onCancelled() {
                    if (finalIsFixedWav){
                        WavFileUtils fileUtils = new WavFileUtils();
                        fileUtils.protectWavFile(path);
                    }
                }
            },
            holder.mAsyncTaskTag);
    }

    /**
     * Returns the duration in milliseconds, or 0 when anything fails, including a missing file or
     * missing metadata, since Integer.parseInt(null) throws. A 0 is still shown and cached like a
     * real value.
     */
    private int getDuration(String path){
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        int duration = 0;
        try{
            mediaMetadataRetriever.setDataSource(path);
            String durationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Integer.parseInt(durationString);
        }catch (Exception e){
            MiscUtils.log("Exception: " + e.getMessage(), true);
        }
        return duration;
    }

    @Override
    public void onViewDetachedFromWindow (final ViewHolder holder){
        // Cancelling leads to onCancelled, which protects a repaired type 7 file again. A holder
        // that never started a task still carries -1 here.
        AsyncUpdateTaskPool.cancelTask(holder.mAsyncTaskTag);
    }

    /**
     * For the selected row it shows the buttons and wires the load and auto-slice listeners,
     * though the auto-slice button stays hidden. Other rows hide the buttons and drop the load
     * listener. The result tells whether the row is selected; onBindViewHolder ignores it.
     */
    private boolean highlightCurrentPosition(ViewHolder holder, int i, boolean isSoundType){
        if(mSelectedPosition == i){
            holder.mMainContainer.setBackgroundColor(mSelectionColor);
            holder.mButtonsContainer.setVisibility(View.VISIBLE);
            holder.mLoadButton.setOnClickListener(mOnLoadClickListener);
            holder.mAutoSliceButton.setOnClickListener(mOnAutoSliceClickListener);
            holder.mAutoSliceButton.setVisibility(View.GONE);
            if (isSoundType){
                holder.mIcon.setImageBitmap(mIconSoundActive.copy(Bitmap.Config.ARGB_8888,false));
            }
            holder.mClickableContainer.setSelected(true);
            return true;
        }else {
            holder.mMainContainer.setBackgroundColor(Color.TRANSPARENT);
            holder.mButtonsContainer.setVisibility(View.GONE);
            holder.mLoadButton.setOnClickListener(null);
            if (isSoundType){
                holder.mIcon.setImageBitmap(mIconSound.copy(Bitmap.Config.ARGB_8888,false));
            }
            holder.mClickableContainer.setSelected(false);
            return false;
        }
    }

    public void setOnFileSelectedListener(OnFileSelectedListener onFileSelectedListener){
        mOnFileSelectedListener = onFileSelectedListener;
    }
    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts the sorted list that setNewDataSet built, or the constructor's list, which is
        // never sorted.
        return mDataSet.size();
    }
}
