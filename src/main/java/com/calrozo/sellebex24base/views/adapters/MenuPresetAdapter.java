/*
 * Lists up to ten presets followed by a final "see all presets" tile, and keeps a table of the
 * progress bar views of visible rows for a background status thread. The table is indexed by
 * adapter position and sized by getItemCount. Rows register their views when bound or attached and
 * clear them when detached or recycled, each time under the mutex shared with
 * PresetDownloadStatusUpdateThread. changeDataSet replaces both the data and the table under that
 * mutex. onDestroy stops the thread and drops the activity and table, after which binding does
 * nothing.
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
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24constants.FileSystemUtils;
import com.calrozo.sellebex24constants.MiscUtils;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;

public class MenuPresetAdapter extends RecyclerView.Adapter<MenuPresetAdapter.ViewHolder>
{

    private PresetsDataSet mDataSet;
    private boolean mIsBottom = false;
    private MainActivity mActivity;

    /**
     * Per-position slots also handed to the update thread's side through
     * getPresetDownloadProgressBars; replaced by changeDataSet and null after onDestroy.
     */
    private PresetDownloadProgressBars mPresetDownloadProgressBars;

    /**
     * Started in the constructor with a reference to this adapter; updatePresetList is called on
     * it whenever a row registers its views.
     */
    private PresetDownloadStatusUpdateThread mUpdateThread;

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout mContainer;
        ImageView mImageView;
        TextView mTextView;

        int mBoundPosition;
        Bitmap mAttachedBitmap;
        String mPresetId;

        public ViewHolder(LinearLayout itemContainer)
        {
            super(itemContainer);

            mAttachedBitmap = null;

            mContainer = itemContainer;
            mImageView = (ImageView) itemContainer.findViewById(R.id.recycler_item_image_button);
            mTextView = (TextView) itemContainer.findViewById(R.id.recycler_item_text_view);
        }
    }

    public MenuPresetAdapter(PresetsDataSet dataSet, boolean bottom, MainActivity activity)
    {
        super();
        mDataSet = dataSet;
        mIsBottom = bottom;
        mActivity = activity;

        // getItemCount reads mDataSet, so the table can only be sized after the data set is
        // stored.
        mPresetDownloadProgressBars = new PresetDownloadProgressBars(getItemCount());

        mUpdateThread = new PresetDownloadStatusUpdateThread(this, null, mActivity);
        // The thread starts last, once the table exists.
        mUpdateThread.start();
    }

    public void changeDataSet(PresetsDataSet dataSet)
    {
        // Guard against concurrent access from the download status update thread.
        synchronized (PresetDownloadStatusUpdateThread.mutex)
        {
            mDataSet = dataSet;
            // The table is rebuilt at the new item count inside the same lock, so the new data set
            // and a table of matching size are swapped in together.
            mPresetDownloadProgressBars = new PresetDownloadProgressBars(getItemCount());
        }
    }

    public void onDestroy()
    {
        mActivity = null;

        mUpdateThread.onDestroy();
        mUpdateThread = null;

        mPresetDownloadProgressBars = null;
    }

    @Override
    public int getItemCount()
    {
        // One item more than the presets shown, for the closing tile: 3 presets give 4 items, and
        // 15 presets give 11 (ten presets plus the tile).
        if (mDataSet.getPresetCount() > 10)
        {
            return 11;
        }
        else
        {
            return mDataSet.getPresetCount() + 1;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        LinearLayout newView = (LinearLayout)
                LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.menu_preset_view_item, viewGroup, false);
        return new ViewHolder(newView);
    }

    /**
     * Stores the row's progress bar container, progress bar and preset id at its bound position,
     * then asks the update thread to refresh its list.
     */
    private void holdProgressBarContainer(ViewHolder holder)
    {
        synchronized (PresetDownloadStatusUpdateThread.mutex)
        {
            mPresetDownloadProgressBars.mProgressBarContainers[holder.mBoundPosition] =
                    (FrameLayout) holder.mContainer.findViewById(R.id.ldp_menu_progress_bar_container);
            mPresetDownloadProgressBars.mPresetIds[holder.mBoundPosition] = holder.mPresetId;
            mPresetDownloadProgressBars.mProgressBars[holder.mBoundPosition] =
                    holder.mContainer.findViewById(R.id.ldp_menu_progress_bar);
        }

        mUpdateThread.updatePresetList();
    }

    private void releaseProgressBarContainer(ViewHolder holder)
    {
        synchronized (PresetDownloadStatusUpdateThread.mutex)
        {
            // The table may have been replaced by a shorter one since the row was bound. For
            // example, after changeDataSet shrinks it to 4 slots, a holder still at position 7 is
            // skipped.
            if (holder.mBoundPosition >= mPresetDownloadProgressBars.mProgressBarContainers.length)
                return;
            mPresetDownloadProgressBars.mProgressBarContainers[holder.mBoundPosition] = null;
            mPresetDownloadProgressBars.mPresetIds[holder.mBoundPosition] = null;
            mPresetDownloadProgressBars.mProgressBars[holder.mBoundPosition] = null;
        }
    }

    // This method called when view is attached to window.
    @Override
    public void onViewAttachedToWindow(ViewHolder holder)
    {
        holdProgressBarContainer(holder);
    }

    // This method called when view is detached from window.
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder)
    {
        releaseProgressBarContainer(holder);
    }

    // This method called when view is disappeared from screen.
    @Override
    public void onViewRecycled(ViewHolder holder)
    {
        releaseProgressBarContainer(holder);

        if (holder.mAttachedBitmap != null)
        {
            // Bitmap is not recycled here because it can be attached to a view again later.
        }
    }

    /**
     * Returns the current table; it is a different object after changeDataSet and null after
     * onDestroy.
     */
    public PresetDownloadProgressBars getPresetDownloadProgressBars()
    {
        return mPresetDownloadProgressBars;
    }

    private void setupPresetListItem(ViewHolder holder, final int position)
    {
        // onBindViewHolder sets holder.mBoundPosition to position just before this call, so both
        // indices name the same preset.
        PresetConfigInfo presetInfo = mDataSet.getPresetConfigInfo(holder.mBoundPosition);
        final String presetId = presetInfo.getId();
        final PresetConfigInfo info = presetInfo;

        // Bottom lists use one fixed icon. Otherwise the preset's cover image is loaded, with a
        // default cover when none exists.
        if (!mIsBottom)
        {
            holder.mAttachedBitmap = FileSystemUtils.getCoverImageFile(presetId);
            if (holder.mAttachedBitmap == null) // if preset doesn't have a cover image - setup default image
            {
                holder.mImageView.setImageResource(R.drawable.img_menu_cover_default);
            }
            else
            {
                holder.mImageView.setImageBitmap(holder.mAttachedBitmap);
            }
        }
        else
            holder.mImageView.setImageResource(R.drawable.img_menu_pads);

        holder.mTextView.setText(mDataSet.getPresetConfigInfo(position).getName());
        // The preset last opened in the activity is drawn in the light grey, and all others in the
        // dark grey.
        if (mDataSet.getPresetConfigInfo(position).getId().equals(mActivity.getLastOpenedPresetId()))
        {
            holder.mTextView.setTextColor(mActivity.getResources().getColor(R.color.ldp_menu_item_grey_light));
        }
        else
        {
            holder.mTextView.setTextColor(mActivity.getResources().getColor(R.color.ldp_menu_item_grey_dark));
        }

        holder.mContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mActivity.markPresetVisited(presetId);
                // Presets with a preview open the preview screen. Otherwise, a downloaded preset
                // is loaded asynchronously and the activity switches fragment, while one not yet
                // downloaded is queued and a downloading dialog is shown.
                if (info.hasPreview())
                {
                    mActivity.moveToPresetPreviewFragment(position);
                }
                else
                {
                    if (FileSystemUtils.isPresetDownloaded(mActivity, presetId, false))
                    {
                        GoogleAnalyticsUtil.trackOpenPreset(mActivity, info.getName());
                        MiscUtils.log("Loading preset by menu adapter click.", false);
                        mActivity.loadSoundPoolPlayerPresetAsync(
                                info,
                                null,
                                null,
                                false);
                        mActivity.replaceFragment(0, false);
                    }
                    else
                    {
                        mActivity.addPresetDownloadToQueue(info);
                        mActivity.showDownloadingDialog(info);
                    }
                }

            }
        });

        // holdProgressBarContainer copies mPresetId into the table, so the id is set before
        // registering.
        holder.mPresetId = presetInfo.getId();

        holdProgressBarContainer(holder);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        // After onDestroy there is no activity for resources or clicks, so the row is left
        // unbound.
        if (mActivity == null)
            return;

        holder.mBoundPosition = position;

        // Every position but the last is a preset; the last one, getItemCount() - 1, is the "see
        // all presets" tile.
        if (position < getItemCount() - 1)
        {
            setupPresetListItem(holder, position);
        }
        else
        {
            holder.mImageView.setImageResource(R.drawable.btn_see_all_presets);
            holder.mTextView.setText(mActivity.getString(R.string.see_all_presets_button));
            holder.mTextView.setTextColor(mActivity.getResources().getColor(R.color.ldp_menu_item_grey_dark));

            holder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    mActivity.replaceFragment(6, false);
                }
            });
        }
    }


}
