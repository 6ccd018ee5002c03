/*
 * Binds presets from a PresetsDataSet to RecyclerView rows (cover, title, author, localized
 * description, tags, price and a new label) and turns a row click into a preview, a load or a
 * queued download. It also keeps a PresetDownloadProgressBars table, indexed by adapter position,
 * that holds each bound and attached row's progress bar views and preset id. A
 * PresetDownloadStatusUpdateThread is started in the constructor with this adapter, and
 * getPresetDownloadProgressBars exposes the table. Every change to the table or the data set is
 * made under that thread class's static mutex, so the two stay paired.
 */
package com.calrozo.sellebex24base.views.adapters;

import android.graphics.Bitmap;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24constants.FileSystemUtils;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;

public class OpenPresetListAdapter
        extends RecyclerView.Adapter<OpenPresetListAdapter.ViewHolder> {

    /**
     * Set to null by onDestroy; onBindViewHolder checks it so no binding happens after teardown.
     */
    private MainActivity mActivity;
    private PresetsDataSet mDataSet;
    private PresetDownloadStatusUpdateThread mUpdateThread;
    /**
     * Parallel arrays indexed by adapter position and sized to getItemCount() when built; rebuilt
     * whenever the data set is swapped.
     */
    private PresetDownloadProgressBars mPresetDownloadProgressBars;

    /**
     * Looks up the row's child views once, and remembers the position and preset id last bound,
     * which the hold and release methods use as slot index and id.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mContainer;

        LinearLayout mPresetContainer;

        TextView mTextViewTitle;
        TextView mTextViewCreatedBy;
        TextView mTextViewDescription;
        TextView mTextViewTags;
        TextView mTextViewPrice;
        TextView mNewLabel;
        ImageView mCoverImage;
        /**
         * Written on every bind and used as the slot index in the progress bar table, so it must
         * be set before holdProgressBarContainer runs.
         */
        int mBoundPosition;
        String mPresetId;

        Bitmap mAttachedBitmap;

        public ViewHolder(LinearLayout container) {
            super(container);
            mContainer = container;

            mCoverImage = (ImageView) container.findViewById(R.id.preset_list_cover_image);
            mTextViewTitle = (TextView) container.findViewById(R.id.preset_list_item_title);
            mTextViewCreatedBy = (TextView) container.findViewById(R.id.preset_list_item_created_by);
            mTextViewDescription = (TextView) container.findViewById(R.id.preset_list_item_description);
            mTextViewTags = (TextView) container.findViewById(R.id.preset_list_item_tags);
            mTextViewPrice = (TextView) container.findViewById(R.id.preset_list_item_price);
            mNewLabel = (TextView) container.findViewById(R.id.preset_list_item_new_label);

            mPresetContainer = (LinearLayout) container.findViewById(R.id.preset_list_item_container);

        }


    }

    public OpenPresetListAdapter(PresetsDataSet dataSet, MainActivity activity) {
        mDataSet = dataSet;
        mActivity = activity;

        // Sized from the data set assigned just above, so the order of these assignments matters.
        mPresetDownloadProgressBars = new PresetDownloadProgressBars(getItemCount());

        mUpdateThread = new PresetDownloadStatusUpdateThread(null, this, mActivity);
        mUpdateThread.start();

    }

    public void changeDataSet(PresetsDataSet dataSet){
        MiscUtils.log("Open preset list changeDataSet", false);
        // Swapping the data set and rebuilding the table together under the shared mutex keeps
        // arrays sized for the current data set, e.g. going from 10 to 12 presets gives arrays of
        // length 12; rows register again as they are bound or attached.
        synchronized (PresetDownloadStatusUpdateThread.mutex) {
            mDataSet = dataSet;
            mPresetDownloadProgressBars = new PresetDownloadProgressBars(getItemCount());
        }

    }

    @Override
    public OpenPresetListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because RecyclerView adds the row itself; the layout root must be
        // a LinearLayout for this cast.
        LinearLayout v = (LinearLayout) inflater
                .inflate(R.layout.preset_list_item, parent, false);

        ViewHolder vh = new ViewHolder(v);

        return vh;
    }

    public void onDestroy(){
        mActivity = null;

        mPresetDownloadProgressBars = null;

        mUpdateThread.onDestroy();
        mUpdateThread = null;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(OpenPresetListAdapter.ViewHolder holder, final int position) {

        // After onDestroy there is no activity to resolve resources or state from, so the row is
        // left as it is.
        if(mActivity == null) return;

        holder.mBoundPosition = position;

        final PresetConfigInfo info = mDataSet.getPresetConfigInfo(position);
        String id = info.getId();

        //Fill cover image
        holder.mAttachedBitmap = FileSystemUtils.getCoverImageFile(id);
        // A missing cover falls back to the default drawable, which also replaces the bitmap left
        // by the row's previous preset.
        if (holder.mAttachedBitmap != null) {
            holder.mCoverImage.setImageBitmap(holder.mAttachedBitmap);
        }
        else {
            holder.mCoverImage.setImageResource(R.drawable.img_menu_cover_default);
        }

        //Fill text fields
        holder.mTextViewTitle.setText(info.getName());
        // The last opened preset gets a white title and every other one light grey; both branches
        // set a colour because recycled rows keep the old one.
        if(mDataSet.getPresetConfigInfo(position).getId().equals(mActivity.getLastOpenedPresetId())){
            holder.mTextViewTitle.setTextColor(mActivity.getResources().getColor(R.color.ldp_white));
        }
        else {
            holder.mTextViewTitle.setTextColor(mActivity.getResources().getColor(R.color.ldp_menu_item_grey_light));
        }

        //setup created by
        String createdBy = info.getCreatedBy();
        if(!createdBy.equals("")){
            holder.mTextViewCreatedBy.setText(createdBy);
            holder.mTextViewCreatedBy.setVisibility(View.VISIBLE);
        }
        else {
            holder.mTextViewCreatedBy.setVisibility(View.GONE);
        }

        //setup description
        holder.mTextViewDescription.setVisibility(View.VISIBLE);
        // The description is a per-locale map; a null result for the current locale hides the
        // field with GONE.
        String description = MiscUtils.getHashMapStringForCurrentLocale(info.getDescription(), mActivity);
        if(description != null) {
            holder.mTextViewDescription.setText(description);
            holder.mTextViewDescription.setVisibility(View.VISIBLE);
        }
        else {
            holder.mTextViewDescription.setVisibility(View.GONE);
        }

        //setup tags
        String tags = info.getTags();
        // Tags are stored semicolon-separated and shown as hashtags, e.g. "rock;drums" becomes
        // "#rock #drums ".
        String[] tagsList = tags.split(";");
        tags = "";
        for(int i = 0; i < tagsList.length; i++){
            tags += "#" + tagsList[i] + " ";
        }
        if(!tags.equals("")) {
            holder.mTextViewTags.setText(tags);
            holder.mTextViewTags.setVisibility(View.VISIBLE);
        }
        else {
            holder.mTextViewTags.setVisibility(View.GONE);
        }

        //setup price
        String price = info.getPrice();
        // A price of "" or "0" counts as free: build version 1 hides it, any other build shows
        // "FREE"; any other value is shown as stored.
        if(!price.equals("") && !price.equals("0")) {
            holder.mTextViewPrice.setVisibility(View.VISIBLE);
            holder.mTextViewPrice.setText(price);
        }
        else {
            if(VersionConfig.BUILD_VERSION != 1){
                holder.mTextViewPrice.setVisibility(View.VISIBLE);
                holder.mTextViewPrice.setText("FREE");
            }
            else {
                holder.mTextViewPrice.setVisibility(View.GONE);
            }
        }

        // Owned presets, bought directly or unlocked by a batch bonus through their paid preset
        // id, never show a price, overriding the branch above.
        if(mDataSet.isPresetPurchased(mActivity, mDataSet.getPresetConfigInfo(position))
                || MiscUtils.isPresetUnlockedByBatchBonus(mActivity, mDataSet.getPresetConfigInfo(position).getPaidPresetId())){
            holder.mTextViewPrice.setVisibility(View.GONE);
        }

        setupNewLabel(holder, id);

        //setup click listeners
        holder.mPresetContainer.setOnClickListener(getPresetContainerClickHandler(info, position, id));

        holder.mPresetId = info.getId();
        // Runs last so that mBoundPosition and mPresetId are both set before the row claims its
        // slot.
        holdProgressBarContainer(holder);

    }

    private void setupNewLabel(ViewHolder holder, String id) {
        // The label stays visible until the activity reports the preset as visited, which the
        // click handler sets.
        if(mActivity.isPresetVisited(id)){
            holder.mNewLabel.setVisibility(View.GONE);
        }
        else {
            holder.mNewLabel.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Captures the info, position and id from bind time, so a click acts on the preset the row
     * showed when it was bound.
     */
    private View.OnClickListener getPresetContainerClickHandler(final PresetConfigInfo info, final int position, final String id) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marking the preset visited first means the refresh below hides its new label.
                mActivity.markPresetVisited(id);
                if(info.hasPreview()) {
                    mActivity.moveToPresetPreviewFragment(position);
                }
                else {
                    // A downloaded preset is loaded asynchronously and the view switches to
                    // fragment 0; otherwise it is queued for download and the downloading dialog
                    // is shown.
                    if(FileSystemUtils.isPresetDownloaded(mActivity, info.getId(), false)) {

                        GoogleAnalyticsUtil.trackOpenPreset(mActivity, info.getName());
                        MiscUtils.log("Loading preset by click in presets fragment.", false);
                        mActivity.loadSoundPoolPlayerPresetAsync(info, null, null, false);
                        mActivity.replaceFragment(0, false);
                    }
                    else {
                        mActivity.addPresetDownloadToQueue(info);
                        mActivity.showDownloadingDialog(info);
                    }
                    // Rebinds every row so the visited state and the last opened highlight are
                    // redrawn; the preview branch does not refresh here.
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public void onViewRecycled(OpenPresetListAdapter.ViewHolder holder) {
        releaseProgressBarContainer(holder);

        if(holder.mAttachedBitmap != null){
        }
    }

    @Override
    public void onViewAttachedToWindow(OpenPresetListAdapter.ViewHolder holder) {
        // Attach and detach mirror bind and recycle, so only rows on screen hold a slot in the
        // table.
        holdProgressBarContainer(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        releaseProgressBarContainer(holder);
    }

    /**
     * Stores the row's container, progress bar and preset id in the three arrays at mBoundPosition
     * under the mutex. A null table or an index at or past the array length returns early without
     * notifying the thread, e.g. position 10 in a table of length 10.
     */
    private void holdProgressBarContainer(ViewHolder holder) {
        synchronized (PresetDownloadStatusUpdateThread.mutex) {

            if(mPresetDownloadProgressBars == null
                    || holder.mBoundPosition >= mPresetDownloadProgressBars.mProgressBarContainers.length) {
                return;
            }

            //Find progress bar container
            View container = holder.mContainer.findViewById(R.id.ldp_preset_list_progress_bar_container);
            mPresetDownloadProgressBars.mProgressBarContainers[holder.mBoundPosition] = (FrameLayout) container;

            //Setup preset id
            mPresetDownloadProgressBars.mPresetIds[holder.mBoundPosition] = holder.mPresetId;

            //find progress bar itself
            View progressBar = holder.mContainer.findViewById(R.id.ldp_preset_list_progress_bar);
            mPresetDownloadProgressBars.mProgressBars[holder.mBoundPosition] = progressBar;
        }

        // The thread is notified after the lock is released and the slot is filled.
        mUpdateThread.updatePresetList();
    }


    /**
     * Clears all three slots for the bound position under the same mutex and bounds check as
     * holdProgressBarContainer; no thread notification follows.
     */
    private void releaseProgressBarContainer(ViewHolder holder) {
        synchronized (PresetDownloadStatusUpdateThread.mutex) {

            if(mPresetDownloadProgressBars != null
                    && holder.mBoundPosition < mPresetDownloadProgressBars.mProgressBarContainers.length) {

                mPresetDownloadProgressBars.mProgressBarContainers[holder.mBoundPosition] = null;
                mPresetDownloadProgressBars.mPresetIds[holder.mBoundPosition] = null;
                mPresetDownloadProgressBars.mProgressBars[holder.mBoundPosition] = null;
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Also sizes the progress bar table, so it must reflect mDataSet at the moment the table
        // is built.
        return mDataSet.getPresetCount();
    }

    public PresetDownloadProgressBars getPresetDownloadProgressBars(){
        return mPresetDownloadProgressBars;
    }

}
