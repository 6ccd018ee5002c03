/*
 * Holds the views of one preset list card and fills them from a custom preset's data.
 * initFromLayout looks up each child view by id in an inflated card layout, and it must run before
 * fillBasedOnCustomConfigInfo. That method writes the preset name, a modified label with a
 * localized date, and a cover image read from the preset's folder or from a bundled default.
 */
package com.calrozo.sellebex24base.views.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.yelp.android.webimageview.WebImageView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PresetCardView {
    public CardView mItemCardView;
    public FrameLayout mClickableView;
    public WebImageView mCoverImageView;
    public FrameLayout mProgressBarContainer;
    public View mProgressBar;
    public TextView mPresetName;
    public TextView mNewLabel;
    public TextView mCreatedByLabel;
    public View mTag;
    public LinearLayout mTagContainer;
    public LinearLayout mButtonMore;

    /**
     * Each lookup returns null when the layout lacks that id, and each cast fixes which view type
     * that id must have.
     */
    public void initFromLayout (FrameLayout layout) {
        mItemCardView = (CardView)layout.findViewById(R.id.preset_list_item_underlay);
        mClickableView = (FrameLayout)layout.findViewById(R.id.preset_list_item_clickable_view);
        mCoverImageView = (WebImageView)layout.findViewById(R.id.preset_list_cover_image);
        mProgressBarContainer = (FrameLayout)layout.findViewById(R.id.ldp_preset_list_progress_bar_container);
        mProgressBar = layout.findViewById(R.id.ldp_preset_list_progress_bar);
        mPresetName = (TextView)layout.findViewById(R.id.preset_list_item_title);
        mNewLabel = (TextView)layout.findViewById(R.id.preset_list_item_new_label);
        mCreatedByLabel = (TextView)layout.findViewById(R.id.preset_list_item_created_by);
        mTagContainer = (LinearLayout)layout.findViewById(R.id.preset_list_tag_container);
        mTag = layout.findViewById(R.id.preset_list_item_tag);
        mButtonMore = (LinearLayout)layout.findViewById(R.id.preset_list_item_more);
    }

    public void fillBasedOnCustomConfigInfo (Context context, File presetDir, PresetConfigInfo customConfigInfo) {

        mPresetName.setText(customConfigInfo.getName());

        // Stored dates use a compact pattern of year, month and day, an underscore, then hour,
        // minute and second; the output uses the default locale's default date style.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        DateFormat outputFormat = SimpleDateFormat.getDateInstance();
        // Parsing with a ParsePosition returns null instead of throwing on a malformed string; the
        // next line turns that into an empty date, so the label becomes the prefix plus a trailing
        // space.
        Date date = inputFormat.parse(customConfigInfo.getModificationDateString(), new ParsePosition(0));
        String dateString = date != null ? outputFormat.format(date) : "";

        mCreatedByLabel.setText(context.getString(R.string.custom_preset_modified) + " " + dateString );

        // The cover is looked up by a fixed file name inside the preset folder, and the bundled
        // default cover is decoded when that file is absent.
        File coverFile = new File(presetDir,"presetCover.png");
        if (coverFile.exists()) {
            mCoverImageView.setImageBitmap(BitmapFactory.decodeFile(coverFile.getAbsolutePath()),true);
        } else {
            mCoverImageView.setImageBitmap( BitmapFactory.decodeResource( context.getResources(), R.drawable.img_menu_cover_default),true);
        }
    }
}
