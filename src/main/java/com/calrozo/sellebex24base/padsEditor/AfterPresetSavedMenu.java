/*
 * A panel shown after a preset is saved. After inflation it stays hidden and ignores clicks until
 * setData fills a preset card with a title, a creator and an optional cover, and makes the panel
 * visible. The "got it" button hides the panel again, asks MainActivity to reload the preset
 * config and switches to the my-presets tab. Tapping the cover overlay starts the cover-picking
 * activity. onPresetCoverChanged later swaps the card image, and each setData call also raises a
 * show counter kept in shared preferences.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.util.PresetCoverUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.yelp.android.webimageview.WebImageView;

public class AfterPresetSavedMenu extends LinearLayout {

    private Button mGotItButton;
    private boolean mHasData = false;

    private View mClickableOverlay;

    private View mPresetCardView;
    private WebImageView mPresetCardCoverImage;
    private TextView mPresetCardTextViewTitle;
    private TextView mPresetCardNewLabel;
    private TextView mPresetCardTextViewCreatedBy;
    private LinearLayout mPresetCardButtonMore;
    private View mPresetCardTagLabel;

    /**
     * Kept in a field so the "got it" listener reads the flag from the most recent setData call.
     */
    private boolean mReloadPreset;

    public AfterPresetSavedMenu(Context context) {
        super(context);
        init(context);
    }

    public AfterPresetSavedMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AfterPresetSavedMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public AfterPresetSavedMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * All four constructors end here. The panel starts GONE and non-clickable, so it neither shows
     * nor takes touches until setData runs.
     */
    private void init( final Context context) {
        inflate(context, R.layout.after_preset_saved, this);
        mGotItButton = findViewById(R.id.after_preset_saved_button_got_it);
        int colorMain = getResources().getColor(R.color.ldp_dp24_color_main);
        MiscUtils.setViewBackgroundTint(mGotItButton, colorMain);

        setVisibility(View.GONE);
        setClickable(false);

        mPresetCardView = findViewById(R.id.preset_list_item_underlay);
        mClickableOverlay = findViewById(R.id.after_preset_saved_cover_clickable_overlay);

        // The underlay reuses a preset list row layout. Disabling it stops the card from reacting
        // as a row, which leaves the cover overlay as the only tappable part of the card.
        mPresetCardView.setClickable(false);
        mPresetCardView.setEnabled(false);
    }

    public void setData(String title, Bitmap coverBitmap, String createdBy, boolean reloadPreset, MainActivity mainActivity) {
        setVisibility(View.VISIBLE);
        setClickable(true);

        // These card views are looked up on every setData call, not in init, so they stay null
        // until setData has run at least once.
        mPresetCardCoverImage = (WebImageView) findViewById(R.id.preset_list_cover_image);
        mPresetCardTextViewTitle = (TextView)findViewById(R.id.preset_list_item_title);
        mPresetCardTextViewCreatedBy = (TextView)findViewById(R.id.preset_list_item_created_by);
        mPresetCardNewLabel = findViewById(R.id.preset_list_item_new_label);
        mPresetCardButtonMore = (LinearLayout)findViewById(R.id.preset_list_item_more);
        mPresetCardTagLabel = (View)findViewById(R.id.preset_list_item_tag);

        mPresetCardButtonMore.setVisibility(View.GONE);
        mPresetCardTagLabel.setVisibility(View.GONE);
        mPresetCardNewLabel.setVisibility(View.GONE);

        mPresetCardTextViewTitle.setText(title);
        mPresetCardTextViewCreatedBy.setText(createdBy);
        // A null bitmap leaves whatever image the card already shows.
        if (coverBitmap != null)
            mPresetCardCoverImage.setImageBitmap(coverBitmap, true);

        mReloadPreset = reloadPreset;

        mGotItButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(View.GONE);
                setClickable(false);
                // The last two arguments are always opposite values: reloadPreset true passes
                // (true, false, true), and false passes (true, true, false).
                mainActivity.reloadPresetConfig(true, !mReloadPreset, mReloadPreset);
                mainActivity.selectMyPresetsTab();
            }
        });

        mClickableOverlay.setOnClickListener(view -> {
            PresetCoverUtils.INSTANCE.startLoadPresetCoverBitmapActivity(mainActivity);
        });
        // Nothing sets this back to false, not even when "got it" hides the panel.
        mHasData = true;

        increaseDisplayCounter(mainActivity);
    }

    public boolean hasData() {
        return mHasData;
    }

    /**
     * Requires an earlier setData call, because the image view is only looked up there.
     */
    public void onPresetCoverChanged(Bitmap bitmap){
        mPresetCardCoverImage.setImageBitmap(bitmap, true);
    }

    /**
     * A missing counter reads as 0, so the first call stores 1. apply() writes the change in the
     * background.
     */
    public static void increaseDisplayCounter(Activity activity) {
        SharedPreferences mySharedPreferences = activity.getSharedPreferences("drum_pads_24_shared_preferences", MainActivity.MODE_PRIVATE);

        int oldShowCounter = mySharedPreferences.getInt("after_preset_saved_show_counter", 0);
        int newShowCounter = oldShowCounter + 1;

        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putInt("after_preset_saved_show_counter", newShowCounter);
        editor.apply();
    }

}
