/*
 * Feeds a RecyclerView with preset rows: catalog presets from a PresetsDataSet, or custom presets
 * held as a list of directories. It puts a header row in front of them, either the flipper
 * container or a title row. When the list is empty it shows an empty-state row instead. Setting
 * the preset type picks the subset, and changeDataSet swaps it in and resizes the progress-bar
 * arrays that the download-status thread reads; both sides take that thread's static mutex. Row
 * clicks and popup menus open, preview, download, share, rename, duplicate or delete presets
 * through MainActivity and refresh the list afterwards. Call onDestroy when done: it stops the
 * update thread and drops the activity.
 */
package com.calrozo.sellebex24base.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.FileSystemHelper;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnBooleanClickListener;
import com.calrozo.sellebex24base.fragments.PreviewPresetFragmentBase;
import com.calrozo.sellebex24base.fragments.shareCustomPreset.ShareAndFeedUtils;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.padsEditor.PadEditor;
import com.calrozo.sellebex24base.padsEditor.PadEditorUtils;
import com.calrozo.sellebex24base.util.InitialPresetDataProvider;
import com.calrozo.sellebex24base.util.PresetCoverUtils;
import com.calrozo.sellebex24base.views.widgets.MainMenuImageFlipper.MainMenuImageFlipperMaterial;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;
import com.yelp.android.webimageview.WebImageView;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NewOpenPresetListAdapter extends RecyclerView.Adapter<NewOpenPresetListAdapter.ViewHolder> {

    /**
     * Number of rows before the first preset (the flipper or the title row); onBindViewHolder
     * subtracts it to turn an adapter position into a data set index, except in search mode.
     */
    private static final int OTHER_VIEWS_COUNT = 1;
    /**
     * Title row shown at position 0 when there is no flipper (mNoTypeSelector); it is inflated
     * from the share select-pack layout.
     */
    private static final int VIEW_TYPE_SHARE_SELECT_PACK_TITLE = 1;
    private static final int VIEW_TYPE_PRESET = 2;
    private static final int VIEW_TYPE_NO_ITEMS = 3;
    /**
     * Not returned by getItemViewType, so onCreateViewHolder never receives it from this adapter.
     */
    private static final int VIEW_TYPE_NEW_PRESET_FROM_SONG = 5;
    /**
     * Default result of getItemViewType; onCreateViewHolder answers it by falling through to the
     * flipper holder built on mFlipperContainer.
     */
    private static final int VIEW_TYPE_FLIPPER = 0;
    /**
     * Extra row counted after the presets when the flipper is present; onBindViewHolder keeps that
     * last row invisible.
     */
    private final static int BOTTOM_VIEWS_COUNT = 1;
    /**
     * The subset currently shown for non-custom types, replaced by changeDataSet. Its swaps happen
     * under PresetDownloadStatusUpdateThread.mutex.
     */
    private PresetsDataSet mPresetsDataSet;
    private MainActivity mActivity;
    /**
     * Per-position arrays of progress views and preset ids that the update thread reads; recreated
     * with getItemCount() entries on every changeDataSet.
     */
    private PresetDownloadProgressBars mPresetDownloadProgressBars;
    private MainMenuImageFlipperMaterial mFlipper;
    /**
     * Holds the flipper so that a single view can back the position 0 holder; setActive adds the
     * flipper to it or empties it.
     */
    private LinearLayout mFlipperContainer;
    /**
     * Chooses both the data source in getDataSetSize (custom list or PresetsDataSet) and the
     * empty-state text and icon.
     */
    private int mCurrentPresetType = PRESET_TYPE_ALL;
    private boolean mIsPresetTypeSelectorAttached = true;

    public static final int PRESET_TYPE_ALL = 0;
    public static final int PRESET_TYPE_CUSTOM = 1;
    public static final int PRESET_TYPE_FAVOURITES = 2;
    public static final int PRESET_TYPE_DOWNLOADED = 3;
    public static final int PRESET_TYPE_PURCHASED = 4;
    public static final int PRESET_TYPE_ARTIST = 5;

    /**
     * Custom preset directory picked by the edit-cover menu item, remembered until
     * onPresetCoverChanged receives the chosen bitmap.
     */
    private File mPresetToChangeCover = null;

    private final static int VIEW_TYPE_FLIPPER_POSITION = 0;

    /**
     * Background thread that refreshes download progress; started by
     * createNewOpenPresetListAdapter and stopped in onDestroy.
     */
    private PresetDownloadStatusUpdateThread mUpdateThread;

    /**
     * When false, getItemCount returns 0 and the flipper is taken out of its container (see
     * setActive).
     */
    private boolean mIsViewActive = true;

    /**
     * Guards the duplicate worker thread's check of mActivity, which onDestroy sets to null.
     */
    private final Object mutex = new Object();

    /**
     * True when no flipper was supplied; position 0 then becomes the title row, and no trailing
     * hidden row is added.
     */
    private boolean mNoTypeSelector = false;

    /**
     * Search mode drops the header and the trailing row, so adapter positions map one to one onto
     * data set indices.
     */
    private boolean mIsForSearch = false;

    /**
     * Directories listed when the type is PRESET_TYPE_CUSTOM; getDataSetSize dereferences it in
     * that mode, so it must be set by the second constructor or by updateCustomPresetsDataSet
     * first.
     */
    private ArrayList<File> mCustomPresetsDataSet;
    /**
     * Unfiltered source that applyFilterToDataSetAndUpdate filters from, so each search starts
     * again from all presets rather than from the previous result.
     */
    private PresetsDataSet mFullDataSet;

    /**
     * Switches the empty state to the share-specific layout, whose click opens preset creation
     * instead of showing the type-specific message.
     */
    private boolean mIsForCustomPresetShare = false;

    /**
     * Stops the worker and clears references. onBindViewHolder and the duplicate thread check
     * mActivity for null and do nothing once it is cleared.
     */
    public void onDestroy() {
        mActivity = null;
        mPresetDownloadProgressBars = null;
        if (mUpdateThread != null) {
            mUpdateThread.onDestroy();
            mUpdateThread = null;
        }
        mFlipper = null;
    }

    public void setIsForSearch() {
        mIsForSearch = true;
    }

    private boolean mIsButtonMoreEnabled = true;
    /**
     * Rebinds every row because the more button's visibility is only set in onBindViewHolder.
     */
    public void setButtonMoreEnabled(boolean enabled) {
        mIsButtonMoreEnabled = enabled;
        notifyDataSetChanged();
    }

    /**
     * When set, row clicks call this instead of opening, previewing or downloading; custom rows
     * pass their directory and catalog rows pass null.
     */
    public interface OnPresetSelectedListener {
        void onPresetSelected(File presetDirectory, PresetConfigInfo presetConfigInfo);
    }

    private OnPresetSelectedListener mOnPresetSelectedListener = null;

    /**
     * Variant without a flipper, so mNoTypeSelector becomes true. The artist string is passed on
     * as extras[0] for PRESET_TYPE_ARTIST, and no custom list is set.
     */
    public NewOpenPresetListAdapter(int presetType,
                                    PresetsDataSet presetsDataSet,
                                    MainActivity activity,
                                    String artist,
                                    boolean isForCustomPresetShare) {
        mFullDataSet = presetsDataSet;
        createNewOpenPresetListAdapter(presetType, presetsDataSet, activity, null, artist, isForCustomPresetShare);
    }

    /**
     * Variant with a flipper and a custom preset list. The artist extra is "", so
     * PRESET_TYPE_ARTIST would filter by an empty name here.
     */
    public NewOpenPresetListAdapter(int presetType,
                                    PresetsDataSet fullPresetsDataSet,
                                    ArrayList<File> customPresetsDataSet,
                                    MainActivity activity,
                                    MainMenuImageFlipperMaterial flipper,
                                    boolean isForCustomPresetShare) {
        mFullDataSet = fullPresetsDataSet;
        mCustomPresetsDataSet = customPresetsDataSet;
        createNewOpenPresetListAdapter(presetType, fullPresetsDataSet, activity, flipper, "", isForCustomPresetShare);
    }

    public void overrideCustomPresetClickListener(OnPresetSelectedListener listener) {
        mOnPresetSelectedListener = listener;
    }

    /**
     * Takes the update thread's lock, so that thread never sees a new data set paired with
     * progress arrays sized for the old one. The arrays are sized from getItemCount(), which
     * already reflects the new set and the current preset type.
     */
    public void changeDataSet(PresetsDataSet newDataSet) {
        synchronized (PresetDownloadStatusUpdateThread.mutex) {
            mPresetsDataSet = newDataSet;

            mPresetDownloadProgressBars = new PresetDownloadProgressBars(getItemCount());
            MiscUtils.log("Open preset list changeDataSet. New dataset count is: " + mPresetsDataSet.getSize(), false);
            notifyDataSetChanged();
        }
    }

    /**
     * Changes only the source for later filtering; nothing is redrawn until a filter or type
     * change uses it.
     */
    public void updateFullDataSet(PresetsDataSet newDataSet) {
        mFullDataSet = newDataSet;
    }

    /**
     * Keeps the given list by reference, so the in-place filtering in
     * applyFilterToDataSetAndUpdate also shrinks the caller's list.
     */
    public void updateCustomPresetsDataSet(ArrayList<File> customPresetsDataSet) {
        mCustomPresetsDataSet = customPresetsDataSet;
        notifyDataSetChanged();
    }

    /**
     * Does the shared setup for both constructors. mActivity and mFlipper must be set before
     * setPresetType, since changeDataSet calls getItemCount(), which reads mNoTypeSelector. The
     * update thread starts last, once the data set and progress arrays exist.
     */
    public void createNewOpenPresetListAdapter(int presetType,
                                               PresetsDataSet presetsDataSet,
                                               MainActivity activity,
                                               MainMenuImageFlipperMaterial flipper,
                                               String artist,
                                               boolean isForCustomPresetShare) {
        mIsForCustomPresetShare = isForCustomPresetShare;
        mPresetsDataSet = presetsDataSet;

        mActivity = activity;

        mFlipper = flipper;

        // A missing flipper means title row layout; getItemViewType and getItemCount both branch
        // on this flag.
        if (mFlipper == null) {
            mNoTypeSelector = true;
        }

        mFlipperContainer = new LinearLayout(activity);
        LinearLayout.LayoutParams paramsWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramsWrapMatch = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams paramsMatchMatch = new LinearLayout.LayoutParams(MiscUtils.getScreenWidthInPixels(activity),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The flipper goes into the container only when it exists and the adapter is active;
        // setActive adds or removes it later.
        if (mIsViewActive && !mNoTypeSelector){
            mFlipperContainer.addView(mFlipper, paramsWrap);
        }

        // calls changeDataset inside
        setPresetType(presetType, mPresetsDataSet, activity,  false, artist);

        // Given this adapter, so it can read the progress arrays through
        // getPresetDownloadProgressBars.
        mUpdateThread = new PresetDownloadStatusUpdateThread(this, mActivity);
        mUpdateThread.start();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        // The title text switches to the empty-state wording only when a custom list exists and is
        // empty; a null list keeps the layout's own text.
        if (viewType == VIEW_TYPE_SHARE_SELECT_PACK_TITLE) {

            FrameLayout item = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.feed_select_soundpack_title_item, parent, false);

            if ((getCustomPresetsDataSet() != null) && (getCustomPresetsDataSet().size() == 0)) {
                ((TextView) item.findViewById(R.id.create_feed_post_title_text)).setText(item.getResources().getString(R.string.empty_state_share_custom_preset_title));
            }

            return new ViewHolder(item);
        }

        // The empty-state row is sized to fill most of the screen below the header. Example: a
        // 1080 by 1920 screen gives a header of 1080 / 2.4691358 = 437 px; with a 168 px app bar
        // the row becomes 0.8 * (1920 - 437 - 168) = 1052 px.
        if ((viewType == VIEW_TYPE_NO_ITEMS) && (!mIsForCustomPresetShare)) {
            FrameLayout item = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.no_items_in_list_presets_info, parent, false);

            int headerHeight = (int) ((float) MiscUtils.getScreenWidthInPixels(mActivity) / 2.4691358f);
            int appbarHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.ldp_menu_item_height);

            int infoHeight = (int) (0.8f * (MiscUtils.getScreenHeightInPixels(mActivity) - headerHeight - appbarHeight));

            item.getLayoutParams().height = infoHeight;
            item.requestLayout();

            setupEmptyStateItem(item);

            return new ViewHolder((FrameLayout) item);
        }

        // In share mode the empty row gets its own layout and click handler, and keeps its
        // inflated height.
        if ((viewType == VIEW_TYPE_NO_ITEMS) && (mIsForCustomPresetShare)) {
            FrameLayout item = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_state_item_share_custom_preset, parent, false);

            setupEmptyStateItemForShare(item);
            return new ViewHolder((FrameLayout) item);
        }

        // Preset rows; the same layout serves catalog and custom presets, and onBindViewHolder
        // fills it according to mCurrentPresetType.
        if (viewType == VIEW_TYPE_PRESET) {
            FrameLayout item = (FrameLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_preset_list_item, parent, false);
            return new ViewHolder((FrameLayout) item);
        }

        // Any other type, in practice VIEW_TYPE_FLIPPER at position 0, reuses the single flipper
        // container. The int constructor with 0 marks the holder as the flipper, so binding skips
        // it.
        return new ViewHolder(mFlipperContainer, 0);
    }

    /**
     * Maps positions to row kinds. Inactive and search modes report every row as a preset. Without
     * a flipper, position 0 is the title and the rest are presets or the empty row. With a
     * flipper, position 0 is the flipper, and every other position is a preset, or the empty row
     * when the data set is empty.
     */
    @Override
    public int getItemViewType(int position)
    {
        int result = VIEW_TYPE_FLIPPER;

        if (!mIsViewActive) {
            return VIEW_TYPE_PRESET;
        }

        if (mIsForSearch) {
            return VIEW_TYPE_PRESET;
        }

        if (mNoTypeSelector) {
            if (getDataSetSize() == 0) {
                return (position == 0) ? VIEW_TYPE_SHARE_SELECT_PACK_TITLE : VIEW_TYPE_NO_ITEMS;
            } else {
                return (position == 0) ? VIEW_TYPE_SHARE_SELECT_PACK_TITLE : VIEW_TYPE_PRESET;
            }
        }

        // the first view is the flipper, the others are preset list items
        if (position != 0) {
            result = VIEW_TYPE_PRESET;
            if (getDataSetSize() == 0) {
            result = VIEW_TYPE_NO_ITEMS;
            }
        }

        return result;
    }

    /**
     * The click first checks storage permission through the activity and stops if it is not
     * granted. Otherwise it switches fragments and opens the create-new-preset flow in the main
     * menu.
     */
    private void setupEmptyStateItemForShare(View item) {
        item.findViewById(R.id.empty_state_preset_list_item_clickable_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mActivity.checkExternalStoragePermissions(6, null, false)) {
                    return;
                }
                mActivity.replaceFragment(1, false);
                mActivity.showCreateNewPresetInMainMenu();
            }
        });
    }

    /**
     * Only the favourites, purchased and custom types override the layout's default text and icon;
     * the other types keep what the layout shows. The custom icon is drawn at 0.54 alpha, while
     * the other two reset alpha to 1.0 because holders may be reused.
     */
    private void setupEmptyStateItem(View item) {

        if (mCurrentPresetType == PRESET_TYPE_FAVOURITES) {
            ((TextView) item.findViewById(R.id.no_items_in_list_presets_text)).setText(mActivity.getString(R.string.no_favourite_presets_label));
            ImageView icon = ((ImageView) item.findViewById(R.id.no_items_in_list_presets_icon));
            icon.setImageResource(R.drawable.icon_fav_empty_state);
            icon.setAlpha(1.0f);
        }

        if (mCurrentPresetType == PRESET_TYPE_PURCHASED) {
            ((TextView) item.findViewById(R.id.no_items_in_list_presets_text)).setText(mActivity.getString(R.string.no_purchased_presets_label));
            ImageView icon = ((ImageView) item.findViewById(R.id.no_items_in_list_presets_icon));
            icon.setImageResource(R.drawable.icon_purchase_empty_state);
            icon.setAlpha(1.0f);
        }

        if (mCurrentPresetType == PRESET_TYPE_CUSTOM) {
            ((TextView) item.findViewById(R.id.no_items_in_list_presets_text)).setText(mActivity.getString(R.string.no_custom_presets_label_main));
            ImageView icon = ((ImageView) item.findViewById(R.id.no_items_in_list_presets_icon));
            icon.setImageResource(R.drawable.ic_add_circle_outline_white_24dp);
            icon.setAlpha(0.54f);
        }

    }

    /**
     * Counts the data behind the current type: the directory list for custom presets, the preset
     * count of mPresetsDataSet otherwise.
     */
    private int getDataSetSize() {
        if (mCurrentPresetType == PRESET_TYPE_CUSTOM) {
            return mCustomPresetsDataSet.size();
        } else {
            return mPresetsDataSet.getPresetCount();
        }
    }

    /**
     * Fills one row. Flipper holders are skipped, the empty row is refreshed, and the trailing
     * spacer row is hidden. For the rest, the adapter position becomes a data index by removing
     * the header row. Example: with a flipper and 3 presets, getItemCount is 5; position 4 is
     * hidden and position 2 shows element 1.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // After onDestroy no row is bound, since every step below uses the activity.
        if (mActivity == null) {
            return;
        }

        // Recorded before the early returns; it indexes the progress-bar arrays in hold and
        // release.
        holder.mBoundPosition = position;
        if (holder.mIsFlipper) {
            return;
        }

        if (holder.mIsTypeSelector) {
            return;
        }

        // the "no items" view
        if (getDataSetSize() == 0) {
            if (!mIsForCustomPresetShare) {
                setupEmptyStateItem(holder.mContainer);
            }
            return;
        }

        // the last item is the bottom view, so it stays hidden
        if ((position == (getItemCount() - 1)) && (getDataSetSize() > 0)
                && (!mNoTypeSelector)) {
            // The last row is a spacer that keeps its space in the layout but draws nothing. It is
            // turned visible again below because the holder may be reused for a real preset.
            holder.mContainer.setVisibility(View.INVISIBLE);
            return;
        } else {
            holder.mContainer.setVisibility(View.VISIBLE);
        }

        // list item for preset
        // skip the top view unless the list is for search
        int elementPosition = position;
        if (!mIsForSearch) {
            elementPosition -= OTHER_VIEWS_COUNT;
        }

        // Custom rows keep mIsCustomPreset set, so hold and release leave them out of the
        // progress-bar arrays.
        if (mCurrentPresetType == PRESET_TYPE_CUSTOM) {
            if (elementPosition >= 0) {
                holder.mIsCustomPreset = true;
                setupCustomPresetItem(mCustomPresetsDataSet.get(elementPosition), holder);
                holder.mButtonMore.setVisibility(mIsButtonMoreEnabled ? View.VISIBLE : View.GONE);
            }
            return;
        }

        // Position 0 without a type selector is the title row, which gives -1 here and is skipped.
        if (elementPosition < 0) {
            return;
        }

        // Reset because a holder used for a custom preset may come back for a catalog preset.
        holder.mIsCustomPreset = false;

        PresetConfigInfo info = mPresetsDataSet.getPresetConfigInfo(elementPosition);
        String presetId = info.getId();

        setupCoverImage(holder, info);
        setupTitleText(holder, info, elementPosition);
        setupCreatedBy(holder, info);
        setupTags(holder, info);
        setupPrice(holder, elementPosition);
        setupNewLabel(holder, presetId);

        // Without an override listener, a click on the preset that is already open with no custom
        // preset loaded only returns to the player fragment. Any other preset goes through the
        // open, preview or download handler.
        if (mOnPresetSelectedListener == null) {
            if ((mActivity.getCustomPresetConfigInfo() == null) &&
                (mActivity.getLastOpenedPresetId().equals(info.getId()))) {
                holder.mPresetContainer.findViewById(R.id.preset_list_item_clickable_view).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.replaceFragment(0, true);
                        mActivity.popPreviousFragmentType();
                    }
                });
            } else {
                holder.mPresetContainer.findViewById(R.id.preset_list_item_clickable_view).setOnClickListener(getPresetContainerClickHandler(info, false));
            }
        } else {
            holder.mPresetContainer.findViewById(R.id.preset_list_item_clickable_view).setOnClickListener(getOnClickListenerOverride(null, info));
        }
        // The more button captures this row's info and holder so that the popup anchors to this
        // row's button.
        holder.mButtonMore.setOnClickListener(getButtonMoreClickListener(info, presetId, holder));

        // Stored before holdProgressBarContainer, which copies it into the progress arrays so the
        // update thread can match download progress to this row.
        holder.mPresetId = info.getId();

        holder.mButtonMore.setVisibility(mIsButtonMoreEnabled ? View.VISIBLE : View.GONE);

        holdProgressBarContainer(holder);
    }

    /**
     * Fills a row from a custom preset directory: its name as title, the parsed modification date,
     * and its presetCover.png or the default cover. The URL is cleared first so a reused holder
     * does not go on loading an earlier catalog cover.
     */
    private void setupCustomPresetItem(File customPresetDir, final ViewHolder holder) {
        holder.mCoverImage.setImageUrl("");
        holder.mCoverImage.setImageBitmap(BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.img_menu_cover_default), true);
        holder.mTextViewTitle.setText(customPresetDir.getName());
        final PresetConfigInfo info = new PresetConfigInfo(mActivity, customPresetDir, true);
        holder.mViewTag.setVisibility(View.GONE);
        holder.mTagContainer.setVisibility(View.GONE);
        holder.mNewLabel.setVisibility(View.GONE);

        // Parsing with a ParsePosition returns null on a mismatch instead of throwing, so a bad
        // stored date leaves only the label with an empty date.
        SimpleDateFormat storedDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        Date modificationDate = storedDateFormat.parse(info.getModificationDateString(), new ParsePosition(0));
        DateFormat simpleDate = SimpleDateFormat.getDateInstance();
        String dateString = modificationDate != null ? simpleDate.format(modificationDate) : "";
        holder.mTextViewCreatedBy.setText(mActivity.getString(R.string.custom_preset_modified) + " " + dateString);

        // A cover saved in the preset directory wins; without one the default drawable is shown
        // again.
        File coverFile = new File(customPresetDir, "presetCover.png");
        if (coverFile.exists()) {
            holder.mCoverImage.setImageBitmap(BitmapFactory.decodeFile(coverFile.getAbsolutePath()), true);
        } else {
            holder.mCoverImage.setImageBitmap(BitmapFactory.decodeResource (mActivity.getResources(), R.drawable.img_menu_cover_default), true);
        }

        // A click on the custom preset that is already loaded (same directory name) only returns
        // to the player fragment instead of loading it again.
        if (mOnPresetSelectedListener == null) {
            holder.mPresetContainer.findViewById(R.id.preset_list_item_clickable_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((mActivity.getCustomPresetConfigInfo() != null) && (mActivity.getCustomPresetConfigInfo().getName().equals(customPresetDir.getName()))) {
                        mActivity.replaceFragment(0, true);
                        mActivity.popPreviousFragmentType();
                        return;
                    }
                    loadCustomPreset(mActivity, customPresetDir.getAbsolutePath(), false);
                }
            });
        } else {
            holder.mPresetContainer.findViewById(R.id.preset_list_item_clickable_view).setOnClickListener(getOnClickListenerOverride(customPresetDir, info));
        }
        // The custom popup gets the directory, so edit, rename, duplicate, delete and share all
        // act on the files directly.
        holder.mButtonMore.setOnClickListener(getButtonMoreCustomPresetClickListener(customPresetDir, holder));
    }

    /**
     * Wraps the external listener; presetDirectory is null for catalog presets and the directory
     * for custom ones.
     */
    private View.OnClickListener getOnClickListenerOverride(final File presetDirectory, final PresetConfigInfo presetConfigInfo) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnPresetSelectedListener.onPresetSelected(presetDirectory, presetConfigInfo);
            }
        };
    }

    /**
     * Loads a custom preset by its directory path and, once loading finishes, switches to the
     * player fragment. It returns without loading when the config can't be read or when the stored
     * presets data set is null. The openPadsEditor flag is passed on to the activity's loader.
     */
    public static void loadCustomPreset(final MainActivity activity, String customPresetDirPath, final boolean openPadsEditor) {
        PresetConfigInfo info = new PresetConfigInfo(activity, new File(customPresetDirPath), false);
        if (!info.isLoadedSuccessfully()) {
            return;
        }

        PresetsDataSet customPresetsDataSet = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(activity);
        if (customPresetsDataSet == null) {
            return;
        }

        // The completion runnable runs later, so it checks isFinishing before touching fragments
        // of an activity that may be closing.
        activity.loadSoundPoolPlayerPresetAsync(info, null, new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                activity.replaceFragment(0, true);
                activity.popPreviousFragmentType();
            }
        }, false, openPadsEditor);
    }

    /**
     * The popup needs storage permission first. Delete is hidden for the custom preset that is
     * loaded now, so the open preset's files can't be removed from here.
     */
    private View.OnClickListener getButtonMoreCustomPresetClickListener(final File customPresetDir, final ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!mActivity.checkExternalStoragePermissions(0, "1", false)) {
                    return;
                }

                boolean wasExpanded = mActivity.isMainMenuAppBarExpanded();
                PopupMenu popupMenu = new PopupMenu(mActivity, holder.mButtonMore, Gravity.BOTTOM);
                final MenuInflater inflater = popupMenu.getMenuInflater();
                final Menu menu = popupMenu.getMenu();
                inflater.inflate(R.menu.preset_list_popup_menu_custom_preset, menu);
                popupMenu.setOnMenuItemClickListener(getPopupMenuCustomPresetClickListener(customPresetDir));

                if ((mActivity.getCustomPresetConfigInfo() != null) &&
                    (mActivity.getCustomPresetConfigInfo().getName().equals(customPresetDir.getName()))) {
                    popupMenu.getMenu().findItem(R.id.preset_popup_menu_custom_delete).setVisible(false);
                }

                popupMenu.show();
                // After showing the popup, the opposite of the app bar's earlier expansion state
                // is passed to expandAppbarInMainMenu.
                if (wasExpanded) {
                    mActivity.expandAppbarInMainMenu(false);
                } else {
                    mActivity.expandAppbarInMainMenu(true);
                }
            }
        };
    }

    /**
     * Dispatches the custom preset menu by item id. Edit opens the pads editor right away when
     * this preset is loaded; otherwise it loads the preset and asks the loader to open the editor.
     * The method returns false for every item.
     */
    private PopupMenu.OnMenuItemClickListener getPopupMenuCustomPresetClickListener(final File customPresetDir) {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.preset_popup_menu_custom_edit) {
                    if ((mActivity.getCustomPresetConfigInfo() != null) &&
                        (mActivity.getCustomPresetConfigInfo().getName().equals(customPresetDir.getName()))) {

                        PadEditor.showPadsEditor(mActivity, false,
                                mActivity.getSoundPoolPadsPlayer().getLoadedPresetName());
                    } else {
                        loadCustomPreset(mActivity, customPresetDir.getAbsolutePath(), true);
                    }
                } else
                if (item.getItemId() == R.id.preset_popup_menu_custom_edit_cover) {
                    // Remembered here because the picked bitmap only arrives later through
                    // onPresetCoverChanged.
                    mPresetToChangeCover = customPresetDir;
                    PresetCoverUtils.INSTANCE.startLoadPresetCoverBitmapActivity(mActivity);
                } else
                if (item.getItemId() == R.id.preset_popup_menu_custom_duplicate) {
                    handleDuplicateCustomPreset(customPresetDir);
                } else
                if (item.getItemId() == R.id.preset_popup_menu_custom_rename) {
                    handleRenameCustomPreset(customPresetDir);
                } else
                if (item.getItemId() == R.id.preset_popup_menu_custom_delete) {
                    showConfirmDeleteDialog(customPresetDir);

                } else
                if (item.getItemId() == R.id.preset_popup_menu_custom_share_to_feed) {
                    shareCustomPreset(customPresetDir, true);
                } else
                if (item.getItemId() == R.id.preset_popup_menu_custom_share_link) {
                    shareCustomPreset(customPresetDir, false);
                }

                return false;
            }
        };
    }

    /**
     * Called with the picked bitmap after the cover activity returns. It does nothing when no
     * edit-cover item was chosen first, and the directory stays set afterwards.
     */
    public void onPresetCoverChanged(Bitmap scaledBitmap) {
        if (mPresetToChangeCover != null) {
            PresetCoverUtils.INSTANCE.replacePresetCover(mPresetToChangeCover, scaledBitmap);
        }
    }

    /**
     * Runs in order: the share-state check, then a check that presetConfig.json is a readable
     * file, then a soft-logout redirect. A private link goes to the share fragment. A feed post
     * gets a bundle with the directory and the serialized config info.
     */
    private void shareCustomPreset(File customPresetDir, boolean shareToFeed) {

        // A true result from the share-state check means this preset can't be shared now, so
        // nothing further happens.
        if (mActivity.checkPresetShareState(customPresetDir.getName(), false, true, false)) {
            return;
        }

        GoogleAnalyticsUtil.trackCustomPresetStartedToShare(mActivity, customPresetDir.getName());

        String presetConfigPath = new File(customPresetDir, "presetConfig.json").getAbsolutePath();
        File presetConfigFile = new File(presetConfigPath);

        String errorToastText = mActivity.getString(R.string.io_error_with_file, customPresetDir.getAbsolutePath());
        if (!presetConfigFile.canRead() || !presetConfigFile.isFile()) {
            MiscUtils.log("IO error: presetDirectory: " + customPresetDir.getAbsolutePath() +
                            ", can read?: " + customPresetDir.canRead() +
                            ", isFile?: " + customPresetDir.isFile()
                    , true);
            ToastFactory.makeText(mActivity, errorToastText, Toast.LENGTH_LONG).show();
            return;
        }

        if (mActivity.isSoftLogout()) {
            mActivity.replaceFragment(3, true);
            return;
        }

        if (!shareToFeed) {
            showSharePresetFragmentForPrivateLinkShare(customPresetDir);
            return;
        }

        // The config is loaded with the local user's name, and its serialized form travels in the
        // bundle; a JSON error shows a toast and the fragment is not opened.
        String userName = LocalUserData.getName();
        Bundle bundle = new Bundle();
        try {
            PresetConfigInfo presetConfigInfo = ShareAndFeedUtils.loadPresetConfigInfo(presetConfigFile, userName);
            bundle.putString("POST_CUSTOM_PRESET_DIRECTORY", customPresetDir.getAbsolutePath());
            bundle.putString("POST_CUSTOM_PRESET_CONFIG_INFO_PATH", ShareAndFeedUtils.serializeCustomPresetConfigInfo(presetConfigInfo));
        } catch (final JSONException e) {
            MiscUtils.log("[NewOpenPresetListAdapter] Error parsing preset config for upload! " + presetConfigFile.getAbsolutePath() + ", " + e.toString(), true);
            ToastFactory.makeText(mActivity, errorToastText + ", " + TextUtils.getErrorMessageFromException(e), Toast.LENGTH_LONG).show();
            return;
        }

        mActivity.replaceFragment(20, false, bundle);
    }

    private void showSharePresetFragmentForPrivateLinkShare(File customPresetDir) {

        if (mActivity.checkPresetShareState(customPresetDir.getName(), false, true, false)) {
            return;
        }

        // A finished share is reset, so the fragment starts this one. The fields are reset and
        // marked ready before the fragment is switched. apply() makes the values visible in memory
        // at once, and the disk write finishes later.
        mActivity.getShareCustomPresetWorker().reset();
        SharedPreferences preferences = mActivity.getSharedPreferences("drum_pads_24_shared_preferences_create_feed_post", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("POST_CUSTOM_PRESET_DIRECTORY", customPresetDir.getAbsolutePath());
        editor.putString("POST_DESCRIPTION_FIELD", "");
        editor.putString("POST_VIDEO_PREVIEW_VIDEO_ID", "");
        editor.putString("POST_AUDIO_PREVIEW_FIELD", "");
        editor.putBoolean("POST_IS_PUBLIC_FILED", false);
        editor.putBoolean("POST_CUSTOM_PRESET_READY_TO_UPLOAD", true);
        editor.apply();

        mActivity.replaceFragment(17, false);
    }

    /**
     * Copies the preset on a worker thread behind a wait panel. Posted UI work checks mActivity
     * and isFinishing again because it runs after the copy, when the screen may already be gone.
     */
    private void handleDuplicateCustomPreset(final File customPresetDirectory) {
        mActivity.showWaitPanel(mActivity.getString(R.string.custom_preset_duplicating_wait_message));

        new Thread() {
            @Override
            public void run() {
                final String newSoundPackDirectoryPath = duplicatePreset(customPresetDirectory.getAbsolutePath());
                // Checking mActivity under mutex stops the thread from using the activity after
                // onDestroy has cleared it.
                synchronized (mutex) {
                    if (mActivity == null) {
                        return;
                    }

                    if (newSoundPackDirectoryPath == null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ((mActivity == null) || (mActivity.isFinishing())) {
                                    return;
                                }

                                ToastFactory.makeText(mActivity, mActivity.getString(R.string.custom_preset_duplicating_error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    GoogleAnalyticsUtil.trackCustomPresetCopied(mActivity, customPresetDirectory.getName());

                    // Runs whether or not the copy worked, so the wait panel is hidden and the
                    // custom list reloaded in both cases.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ((mActivity == null) || (mActivity.isFinishing())) {
                                return;
                            }
                            mActivity.hideWaitPanel(true);
                            mActivity.onCustomPresetListChanged();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Opens the save dialog with the current name filled in. On confirm it renames the directory,
     * updates the config name and regenerates the cover; when this preset was the last one opened,
     * it also updates the stored name and reloads the config.
     */
    private void handleRenameCustomPreset(final File customPresetDirectory) {
        if (mActivity.checkPresetShareState(customPresetDirectory.getName(), true, false, true)) {
            return;
        }

        mActivity.showSaveProjectDialog(new OnBooleanClickListener() {
            @Override
            public boolean onClick(Object... params) {
                // Input is trimmed and resolved in the same parent directory; a result equal to
                // the current path is a no-op.
                String newSoundPackDirectoryPath = ((String) params[0]).trim();
                String oldSoundPackDirectoryPath = customPresetDirectory.getAbsolutePath();
                if (oldSoundPackDirectoryPath.equals(new File(customPresetDirectory.getParent(), newSoundPackDirectoryPath).getAbsolutePath())) {
                    // no need to rename
                    return true;
                }

                try {
                    String lastOpenedProjectName = InitialPresetDataProvider.getLastOpenedProjectName(mActivity);
                    // Checked before renaming, because afterwards the old directory name no longer
                    // matches.
                    boolean reloadConfig = lastOpenedProjectName.equals(customPresetDirectory.getName());

                    File newDir = new File(customPresetDirectory.getParent(), newSoundPackDirectoryPath);
                    // renameTo returns false, for example when the target exists, and the dialog's
                    // callback then returns false with an already-exists toast.
                    if (!customPresetDirectory.renameTo(newDir)) {
                        MiscUtils.log("Error renaming preset " + customPresetDirectory.getAbsolutePath() + " to " + newDir.getAbsolutePath(), true);
                        ToastFactory.makeText(mActivity, mActivity.getString(R.string.dialog_save_project_already_exists), Toast.LENGTH_LONG).show();
                        return false;
                    }

                    String soundPackConfigPath = new File(newDir, "presetConfig.json").getAbsolutePath();
                    String configContent = FileSystemUtils.readFileAsString(soundPackConfigPath);
                    JSONObject jsonObject = new JSONObject(configContent);
                    // Only an existing name key is rewritten; a config without it keeps no name
                    // field.
                    if (jsonObject.has("name")) {
                        jsonObject.put("name", new File(newSoundPackDirectoryPath).getName());
                    }
                    FileSystemUtils.writeStringAsFile(soundPackConfigPath, jsonObject.toString());

                    String customPresetCoverPath = new File(newDir, "presetCover.png").getAbsolutePath();
                    // The cover is rebuilt for the new name and overwrites presetCover.png in the
                    // renamed directory.
                    PadEditorUtils.generateCustomPresetCoverAndSave(mActivity, customPresetCoverPath, newSoundPackDirectoryPath, true);

                    if (reloadConfig) {
                        InitialPresetDataProvider.setLastOpenedProjectName(mActivity, newSoundPackDirectoryPath);
                        mActivity.reloadPresetConfig(false, false);
                    }
                } catch (JSONException e) {
                    MiscUtils.log("Error renaming preset: " + e.toString(), true);
                    e.printStackTrace();
                    return true;
                }

                GoogleAnalyticsUtil.trackCustomPresetRenamed(mActivity, newSoundPackDirectoryPath);
                mActivity.onCustomPresetListChanged();
                return true;
            }
        }, new OnBooleanClickListener() {
            @Override
            public boolean onClick(Object... params) {
                // nothing to do on cancel
                return true;
            }
        }, customPresetDirectory.getName());
    }

    /**
     * Copies the preset directory to a sibling with a suggested name and returns the new path, or
     * null when copying or updating the config fails.
     */
    private String duplicatePreset(String presetSource) {
        String presetDestination = findMatchingNameForCopy(presetSource);
        try {
            FileSystemUtils.copyDir(new File(presetSource), new File(presetDestination));

            // the copy must not keep the deepLink and customPresetId of the source, so they are cleared
            String soundPackConfigPath = new File(presetDestination, "presetConfig.json").getAbsolutePath();
            String configContent = FileSystemUtils.readFileAsString(soundPackConfigPath);
            JSONObject jsonObject = new JSONObject(configContent);
            if (jsonObject.has("name")) {
                jsonObject.put("name", new File(presetDestination).getName());
            }
            if (jsonObject.has("deepLink")) {
                jsonObject.put("deepLink", "");
            }
            if (jsonObject.has("customPresetId")) {
                jsonObject.put("customPresetId", "");
            }
            FileSystemUtils.writeStringAsFile(soundPackConfigPath, jsonObject.toString());
        } catch (IOException | JSONException e) {
            MiscUtils.log("Couldn't copy directory", true);
            e.printStackTrace();
            return null;
        }

        return presetDestination;
    }

    /**
     * Keeps the copy next to the source: same parent directory, with the name from
     * PadEditorUtils.getSuggestedPresetName.
     */
    private String findMatchingNameForCopy(String presetSource) {
        String originalName = new File(presetSource).getName();
        String proposedName = PadEditorUtils.getSuggestedPresetName(originalName);
        File proposedDir = new File(presetSource);
        proposedDir = new File(proposedDir.getParentFile(), proposedName);
        return proposedDir.getAbsolutePath();
    }

    /**
     * Shows the size in megabytes before deleting. Example: 5,242,880 bytes / 1024 / 1024 = 5.00.
     * Locale.US keeps a dot as the decimal separator in every locale.
     */
    private void showConfirmDeleteDialog(final File customPresetDir) {
        float dirSize = (float) FileSystemUtils.getDirectoryFilesSizeBytes(customPresetDir) / 1024.0f / 1024.0f;

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.preset_popup_delete_files))
                .setMessage(mActivity.getString(R.string.preset_popup_delete_files_dialog, String.format(Locale.US, "%.2f", dirSize)))
                .setPositiveButton(mActivity.getString(R.string.preset_popup_delete_files_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteCustomPreset(customPresetDir);
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.preset_popup_delete_files_dialog_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing to do
                    }
                })
                .setIcon(android.R.drawable.ic_delete);

        builder.show();
    }

    /**
     * The share-state check can block the delete. Otherwise the whole directory is removed and the
     * activity reloads the custom list.
     */
    private void deleteCustomPreset(File customPresetDirectory) {
        if (mActivity.checkPresetShareState(customPresetDirectory.getName(), true, false, true)) {
            return;
        }
        FileSystemUtils.deleteDirectoryRecursive(customPresetDirectory);
        GoogleAnalyticsUtil.trackCustomPresetDeleted(mActivity, customPresetDirectory.getName());
        mActivity.onCustomPresetListChanged();
    }

    /**
     * Opens the catalog preset menu. In build version 1 it previews the preset instead. Only one
     * of add-to and remove-from-favourites is shown, and delete files is hidden when nothing is on
     * disk or the id is "1".
     */
    private View.OnClickListener getButtonMoreClickListener(final PresetConfigInfo info, final String presetId, final ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!mActivity.checkExternalStoragePermissions(0, info.getId(), false)) {
                    return;
                }

                GoogleAnalyticsUtil.trackMorePresetInfoShownInPreset(mActivity, info.getName());

                if (VersionConfig.BUILD_VERSION == 1) {
                    // no popup menu in this build version,
                    // only preview clicks
                    getPresetContainerClickHandler(info, true).onClick(null);

                    return;
                }

                boolean wasExpanded = mActivity.isMainMenuAppBarExpanded();
                PopupMenu popupMenu = new PopupMenu(mActivity, holder.mButtonMore);
                final MenuInflater inflater = popupMenu.getMenuInflater();
                final Menu menu = popupMenu.getMenu();
                inflater.inflate(R.menu.preset_list_popup_menu, menu);

                if (mActivity.isPresetFavourite(presetId)) {
                    popupMenu.getMenu().findItem(R.id.preset_popup_menu_add_to_favourites).setVisible(false);
                } else {
                    popupMenu.getMenu().findItem(R.id.preset_popup_menu_remove_from_favourites).setVisible(false);
                }

                // The directory comes from the numeric id, so the id must parse as an int or
                // parseInt throws NumberFormatException.
                File soundPackDirectory = new File(mActivity.getPresetDirPathById(Integer.parseInt(info.getId())));
                if ((!soundPackDirectory.exists())
                || (info.getId().equals("1"))) {
                    popupMenu.getMenu().findItem(R.id.preset_popup_menu_delete_files).setVisible(false);
                }

                popupMenu.setOnMenuItemClickListener(getPopupMenuClickListener(info, presetId));

                popupMenu.show();
                if (wasExpanded) {
                    mActivity.expandAppbarInMainMenu(false);
                } else {
                    mActivity.expandAppbarInMainMenu(true);
                }
            }
        };
    }

    /**
     * Dispatches the catalog menu by item id; any id not matched above falls through to sharing.
     * It returns true for every item.
     */
    private PopupMenu.OnMenuItemClickListener getPopupMenuClickListener(final PresetConfigInfo info, final String presetId) {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.preset_popup_menu_preview) {
                    getPresetContainerClickHandler(info, true).onClick(null);
                    GoogleAnalyticsUtil.trackOpenPresetPageMoreButtonClickedForPreset(mActivity, info.getName());
                }

                else if (item.getItemId() == R.id.preset_popup_menu_add_to_favourites) {
                    mActivity.addPresetToFavourites(presetId);
                    GoogleAnalyticsUtil.trackAddToFavouriteMoreButtonClickedForPreset(mActivity, info.getName());
                }

                else if (item.getItemId() == R.id.preset_popup_menu_remove_from_favourites) {
                    mActivity.removePresetFromFavourites(presetId);
                    GoogleAnalyticsUtil.trackRemoveFromFavouriteMoreButtonClickedForPreset(mActivity, info.getName());
                    // In the favourites view, refiltering the shown subset with the updated
                    // favourites removes the preset from the list at once.
                    if (mCurrentPresetType == PRESET_TYPE_FAVOURITES) {
                        changeDataSet(mPresetsDataSet.getFavouritePresetsSubset(mActivity.getFavouritePresets()));
                        notifyDataSetChanged();
                    }
                } else if (item.getItemId() == R.id.preset_popup_menu_delete_files) {
                    showDeleteFilesDialog(info);
                } else {
                    PreviewPresetFragmentBase.initBranchUniversalObject(mActivity, mPresetsDataSet, presetId);
                    PreviewPresetFragmentBase.branchShare(mActivity, mPresetsDataSet, presetId);

                    GoogleAnalyticsUtil.trackSharePresetMoreButtonClickedForPreset(mActivity, info.getName());
                }
                return true;
            }
        };
    }

    /**
     * The confirm button deletes the preset's directory and redraws. In the downloaded view it
     * rebuilds the subset from the stored config so the deleted preset leaves the list, then
     * tracks success or failure.
     */
    private void showDeleteFilesDialog(final PresetConfigInfo info) {
        final File presetDirectory = new File(mActivity.getPresetDirPathById(Integer.parseInt(info.getId())));

        float dirSize = (float) FileSystemUtils.getDirectoryFilesSizeBytes(presetDirectory) / 1024.0f / 1024.0f;

        GoogleAnalyticsUtil.trackDeletePresetMoreButtonClickedForPreset(mActivity, info.getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.preset_popup_delete_files))
                .setMessage(mActivity.getString(R.string.preset_popup_delete_files_dialog, String.format(Locale.US, "%.2f", dirSize)))
                .setPositiveButton(mActivity.getString(R.string.preset_popup_delete_files_dialog_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        boolean wasDeleted = FileSystemUtils.deleteDirectory(presetDirectory);

                        notifyDataSetChanged();

                        if (mCurrentPresetType == PRESET_TYPE_DOWNLOADED) {
                            setPresetType(PRESET_TYPE_DOWNLOADED, PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(mActivity), mActivity, true);
                        }

                        if (wasDeleted) {
                            GoogleAnalyticsUtil.trackDeletePresetFiles(mActivity, info.getName());
                        } else {
                            GoogleAnalyticsUtil.trackDeletePresetFilesFailed(mActivity, info.getName());
                        }
                    }
                })
                .setNegativeButton(mActivity.getString(R.string.preset_popup_delete_files_dialog_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing to do
                    }
                })
        .setIcon(android.R.drawable.ic_delete);

        builder.show();
    }

    /**
     * Registers this row's progress views with the update thread when it appears; flipper,
     * selector and top-menu holders and the empty state have none.
     */
    @Override
    public void onViewAttachedToWindow(ViewHolder holder)
    {
        if ((holder.mIsFlipper) ||
            (holder.mIsTypeSelector) ||
            (holder.mIsTypeTopMenu) ||
            (getDataSetSize() == 0)) {
            return;
        }

        holdProgressBarContainer(holder);
    }


    /**
     * Unregisters the row's progress views so the update thread stops writing to a row that is off
     * screen.
     */
    @Override
    public void onViewDetachedFromWindow (ViewHolder holder) {
        if ((holder.mIsFlipper) ||
            (holder.mIsTypeSelector) ||
            (holder.mIsTypeTopMenu) ||
            (getDataSetSize() == 0)) {
            return;
        }

        releaseProgressBarContainer(holder);
    }

    /**
     * Builds the row click handler. forcePreview=true skips opening directly and goes to preview
     * when one exists. Clicks are routed through the activity's delayed-action worker and reuse
     * one Runnable per listener.
     */
    private View.OnClickListener getPresetContainerClickHandler(final PresetConfigInfo info, final boolean forcePreview) {
        //noinspection UnnecessaryLocalVariable
        View.OnClickListener clickHandler = new View.OnClickListener() {
            private Runnable clickRunnable = new Runnable() {
                @Override
                public void run() {
                    handleClick();
                }
            };

            // Starts loading the preset in the background, switches at once to the player
            // fragment, and redraws the list.
            private void openPreset() {
                GoogleAnalyticsUtil.trackOpenPresetInPlayer(mActivity, info.getName());
                MiscUtils.log("Loading preset by click in presets fragment.", false);

                mActivity.loadSoundPoolPlayerPresetAsync(info, null, true, false);
                mActivity.replaceFragment(0, false);
                notifyDataSetChanged();
            }

            @Override
            public void onClick(final View v) {
                mActivity.getDelayedActionWorker().delayedActionOnce(clickRunnable, 300, 1);
            }

            // Opens right away when the preset is downloaded, not forced to preview, access is
            // granted, and it is purchased or free (empty paid id). Else it shows the preview if
            // there is one. Else it queues the download, or opens when the files exist. Example:
            // forcePreview=true, downloaded, no preview opens the preset.
            private void handleClick() {
                // Marked before the checks, so the redraw at the end hides this row's new label.
                mActivity.markPresetVisited(info.getId());

                if ((FileSystemHelper.isPresetDownloaded(mActivity, info.getId(), false)) &&
                    (!forcePreview) &&
                    (mActivity.isPresetAccessGranted(info)) &&
                    (
                        (PresetsDataSet.isPresetPurchased(mActivity, info))
                        ||
                        (info.getPaidPresetId().equals(""))
                    )
                ) {
                    openPreset();
                    return;
                }

                if (info.hasPreview()) {
                    mActivity.moveToPresetPreviewFragment(info.getId());
                    return;
                }

                if (!FileSystemHelper.isPresetDownloaded(mActivity, info.getId(), false)) {
                    mActivity.addPresetDownloadToQueue(info);
                    mActivity.showDownloadingDialog(info);
                }
                else {
                    openPreset();
                }

                notifyDataSetChanged();
            }
        };

        return clickHandler;
    }

    private void setupCoverImage(final ViewHolder holder, final PresetConfigInfo info) {

        // An empty cover URL shows the bundled default image and starts no web load.
        if (info.getCoverImage().equals("")) {
            holder.mCoverImage.setImageBitmap(BitmapFactory.decodeResource(mActivity.getResources(),
                    R.drawable.img_menu_cover_default), true);
        } else {
            holder.mCoverImage.setImageUrl(info.getCoverImage());
        }

    }

    private void setupTitleText(final ViewHolder holder, final PresetConfigInfo info, int position) {
        holder.mTextViewTitle.setText(info.getName());
    }

    /**
     * The line is hidden when there is no author, so the title alone fills the row.
     */
    private void setupCreatedBy(final ViewHolder holder, final PresetConfigInfo info) {
        String createdByString = info.getCreatedBy();
        if (!createdByString.equals("")) {
            holder.mTextViewCreatedBy.setText(createdByString);
            holder.mTextViewCreatedBy.setVisibility(View.VISIBLE);
        } else {
            holder.mTextViewCreatedBy.setVisibility(View.GONE);
        }
    }

    /**
     * The tag shows for a price other than "" or "0", and for sponsored presets whatever their
     * price. Example: price "0" and not sponsored gives GONE; price "0" and sponsored gives
     * VISIBLE.
     */
    private void setupTags(final ViewHolder holder, final PresetConfigInfo info) {

        String price = info.getPrice();
        if (!price.equals("") && !price.equals("0")) {
            holder.mViewTag.setVisibility(View.VISIBLE);
        } else {
            holder.mViewTag.setVisibility(View.GONE);
        }

        if (info.isSponsored()) {
            holder.mViewTag.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the tag container in build version 1 and never sets it back to visible.
     */
    private void setupPrice(final ViewHolder holder, int elementPosition) {
        if (VersionConfig.BUILD_VERSION == 1) {
            holder.mTagContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The new label shows until the preset is marked visited; handleClick marks it on the first
     * click.
     */
    private void setupNewLabel(final ViewHolder holder, final String presetId) {
        if (mActivity.isPresetVisited(presetId)) {
            holder.mNewLabel.setVisibility(View.GONE);
        } else {
            holder.mNewLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases progress views when a holder is recycled, under the same exclusions as attach and
     * detach.
     */
    @Override
    public void onViewRecycled(final ViewHolder holder) {
        if ((holder.mIsFlipper) ||
            (holder.mIsTypeSelector) ||
            (holder.mIsTypeTopMenu) ||
            (getDataSetSize() == 0)) {
            return;
        }

        releaseProgressBarContainer(holder);
    }

    /**
     * Inactive gives 0 rows, and search gives just the data. Without a flipper: title plus the
     * presets, or title plus the empty row. With a flipper: flipper plus the empty row when empty,
     * or flipper, the presets and the hidden trailing row. Example: flipper and 3 presets give 5.
     */
    @Override
    public int getItemCount() {
        int result;

        if (!mIsViewActive) {
            return 0;
        }

        if (mIsForSearch) {
            return getDataSetSize();
        }

        if (mNoTypeSelector) {
            if (getDataSetSize() == 0) {
                result = BOTTOM_VIEWS_COUNT + 1;
            } else {
                result = getDataSetSize() + OTHER_VIEWS_COUNT;
            }
        } else {
            if (getDataSetSize() == 0) {
                result = OTHER_VIEWS_COUNT + BOTTOM_VIEWS_COUNT;
            } else {
                // elements count + flipper + bottom view
                result = getDataSetSize() + OTHER_VIEWS_COUNT + 1;
            }
        }

        return result;
    }

    /**
     * One holder class serves every row kind; the flags tell binding and the attach, detach and
     * recycle callbacks which kind it is.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public boolean mIsFlipper = false;
        public boolean mIsTypeSelector = false;
        public boolean mIsTypeTopMenu = false;
        public boolean mIsCustomPreset = false;
        public FrameLayout mContainer;
        FrameLayout mPresetContainer;
        View mViewTag;
        LinearLayout mButtonMore;
        View mTagContainer;
        WebImageView mCoverImage;
        TextView mTextViewTitle;
        TextView mTextViewCreatedBy;
        TextView mNewLabel;
        String mPresetId;

        /**
         * Adapter position at the last bind; it indexes the progress arrays in hold and release.
         */
        int mBoundPosition;

        /**
         * Used only for the flipper container; t == 0 marks the holder as the flipper.
         */
        public ViewHolder(View v,  int t) {
            super(v);
            if (t == 0) {
                mIsFlipper = true;
            }
        }

        /**
         * Used for every inflated FrameLayout row. Lookups can return null in title and
         * empty-state layouts, so the cover lookup is checked before use.
         */
        public ViewHolder(FrameLayout v) {
            super(v);
            mContainer = v;
            mIsFlipper = false;
            mCoverImage = (WebImageView) v.findViewById(R.id.preset_list_cover_image);
            mTextViewTitle = (TextView) v.findViewById(R.id.preset_list_item_title);
            mTextViewCreatedBy = (TextView) v.findViewById(R.id.preset_list_item_created_by);
            mNewLabel = (TextView) v.findViewById(R.id.preset_list_item_new_label);
            mPresetContainer = (FrameLayout) v.findViewById(R.id.preset_list_item_container);
            mViewTag = v.findViewById(R.id.preset_list_item_tag);
            mButtonMore = (LinearLayout) v.findViewById(R.id.preset_list_item_more);
            mTagContainer = v.findViewById(R.id.preset_list_tag_container);
            //noinspection ConstantConditions
            if (mCoverImage != null) {
                mCoverImage.setLoadingDrawable(R.drawable.img_menu_cover_default);
            }
        }

    }

    /**
     * Stores this row's progress container, bar and preset id at its bound position, so the update
     * thread can draw download progress there. The bounds check skips positions beyond arrays
     * sized at the last changeDataSet. updatePresetList runs after the lock is released.
     */
    private void holdProgressBarContainer(ViewHolder holder) {
        synchronized (PresetDownloadStatusUpdateThread.mutex) {
            if (holder.mIsCustomPreset) {
                return;
            }
            if (mPresetDownloadProgressBars == null) {
                return;
            }

            if (holder.mBoundPosition >= mPresetDownloadProgressBars.mProgressBarContainers.length) {
                return;
            }

            FrameLayout progressBarContainer = (FrameLayout) holder.mContainer.findViewById(R.id.ldp_preset_list_progress_bar_container);
            mPresetDownloadProgressBars.mProgressBarContainers[holder.mBoundPosition] = progressBarContainer;
            mPresetDownloadProgressBars.mPresetIds[holder.mBoundPosition] = holder.mPresetId;
            View progressBar = holder.mContainer.findViewById(R.id.ldp_preset_list_progress_bar);
            mPresetDownloadProgressBars.mProgressBars[holder.mBoundPosition] = progressBar;
        }

        mUpdateThread.updatePresetList();
    }

    /**
     * Clears this row's slots under the same lock, so the update thread stops using views that may
     * now belong to another row.
     */
    private void releaseProgressBarContainer(ViewHolder holder) {
        synchronized (PresetDownloadStatusUpdateThread.mutex){

            if (holder.mIsCustomPreset) {
                return;
            }

            if (mPresetDownloadProgressBars == null) {
                return;
            }

            if (holder.mBoundPosition >= mPresetDownloadProgressBars.mProgressBarContainers.length) {
                return;
            }

            mPresetDownloadProgressBars.mProgressBarContainers[holder.mBoundPosition] = null;
            mPresetDownloadProgressBars.mPresetIds[holder.mBoundPosition] = null;
            mPresetDownloadProgressBars.mProgressBars[holder.mBoundPosition] = null;
        }
    }

    public PresetDownloadProgressBars getPresetDownloadProgressBars() {
        return mPresetDownloadProgressBars;
    }

    /**
     * The type is stored before changeDataSet because getItemCount, and with it the size of the
     * progress arrays, depends on it. Artist mode needs extras[0], and favourites mode needs a
     * MainActivity.
     */
    public void setPresetType(int presetType, PresetsDataSet presetsDataSet,
                              Activity activity,
                              boolean needNotify, String... extras) {

        mCurrentPresetType = presetType;

        if (presetType == PRESET_TYPE_DOWNLOADED) {
            changeDataSet(presetsDataSet.getDownloadedPresetsSubset(activity));
        }
        else
        if (presetType == PRESET_TYPE_PURCHASED) {
            changeDataSet(presetsDataSet.getPurchasedPresetsSubset(activity));
        }
        else
        if (presetType == PRESET_TYPE_FAVOURITES) {
            changeDataSet(presetsDataSet.getFavouritePresetsSubset(((MainActivity) activity).getFavouritePresets()));
        }
        else
        if (presetType == PRESET_TYPE_ARTIST) {
            changeDataSet(presetsDataSet.getDownloadedPresetsByArtist(extras[0]));
        }
        else {
            changeDataSet(presetsDataSet);
        }

        if (needNotify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns early when the state is unchanged, so the flipper is never added to the container
     * twice; Android throws when a view that already has a parent is added again.
     */
    public void setActive(boolean isActive) {
        if (isActive == mIsViewActive) {
            return;
        }
        mIsViewActive = isActive;

        if (isActive) {
            LinearLayout.LayoutParams paramsWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams paramsWrapWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout.LayoutParams paramsMatchWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            mFlipperContainer.addView(mFlipper, paramsWrap);
        } else {
            mFlipperContainer.removeAllViews();
        }

        notifyDataSetChanged();
    }

    /**
     * Custom mode removes non-matching directories in place, comparing lowercased names, and keeps
     * the index on a removal so the shifted element is checked. Example: [a, B, c] with {a, c}
     * removes B and keeps c. Other modes filter mFullDataSet and return the new size.
     */
    public int applyFilterToDataSetAndUpdate(HashSet<String> allowedNames, boolean isCurrentFragmentACurrentPresetList) {
        if (isCurrentFragmentACurrentPresetList) {
            mCurrentPresetType = PRESET_TYPE_CUSTOM;

            int i = 0;
            while (i < mCustomPresetsDataSet.size()) {
                if (!allowedNames.contains(mCustomPresetsDataSet.get(i).getName().toLowerCase())) {
                    mCustomPresetsDataSet.remove(i);
                } else {
                    i++;
                }
            }

            notifyDataSetChanged();
            return mCustomPresetsDataSet.size();
        }

        mCurrentPresetType = PRESET_TYPE_ALL;
        changeDataSet(mFullDataSet.getPresetsByFilter(allowedNames));
        return mPresetsDataSet.getSize();
    }

    public PresetsDataSet getCurrentDataSet() {
        return mPresetsDataSet;
    }

    /**
     * Returns the list object itself, so changes made through it also change what this adapter
     * shows.
     */
    public ArrayList<File> getCustomPresetsDataSet() {
        return mCustomPresetsDataSet;
    }
}
