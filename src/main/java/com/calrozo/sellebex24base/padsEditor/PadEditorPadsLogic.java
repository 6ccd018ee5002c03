/*
 * Drives the pad editor's per-pad controls: the color and choke-group toggle groups, the
 * drag/duplicate mode toggles, the one-shot and loop buttons, the pitch stepper, and a two-tab
 * switch between the edit buttons and a sound file chooser. The constructor finds, styles and
 * wires every view. The pad-selected listener then copies the chosen pad's stored settings into
 * those controls. It also attaches or removes the edit listeners, depending on whether the pad has
 * a sound. Edit handlers write a change to mSharedState.selectedPadInfo or the sound pool player,
 * then to the preset config, and then log an analytics event. So a pad must have been selected
 * through mSharedState before any handler can run.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import com.google.android.material.tabs.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnPadSelectedListener;
import com.calrozo.sellebex24base.views.buttons.ToggleTextButton;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.animations.SimpleAnimationListener;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ShapeDrawableUtils;

import java.io.File;

/**
 * Controller that shares mSharedState and mPadEditor with its base class; after recycle() clears
 * mPadEditor, none of the handlers or label setters below may run.
 */
public class PadEditorPadsLogic extends PadEditorBaseController {

    /**
     * Animation duration in milliseconds. In each tab handler it is set on the animation that
     * carries the end listener.
     */
    private static final int TAB_LAYOUT_ANIMATION_DURATION = 300;

    /**
     * Tab position 0 shows the edit buttons and position 1 shows the sound file chooser; the
     * selected-tab listener relies on that order.
     */
    private TabLayout mTabs;

    /**
     * The four color toggles form one group. Each one's string tag is what mOnColorClickListener
     * stores as the pad color.
     */
    private ToggleTextButton mColorBlue;
    private ToggleTextButton mColorPurple;
    private ToggleTextButton mColorGreen;
    private ToggleTextButton mColorOrange;
    /**
     * Choke toggles for groups 1 to 4. The group handler decides the group by which of these is
     * checked.
     */
    private ToggleTextButton mChoke1;
    private ToggleTextButton mChoke2;
    private ToggleTextButton mChoke3;
    private ToggleTextButton mChoke4;
    /**
     * Mutually grouped toggles that switch the pads view into drag or duplicate mode.
     */
    private ToggleTextButton mDragPads;
    private ToggleTextButton mDuplicate;

    /**
     * Shows "one shot" or "touch" for the play-fully flag; setOneShotMode sets its text.
     */
    private TextView mPlayFullyButton;
    private TextView mLoopButton;
    /**
     * Pitch stepper buttons and the label showing the player's current pitch. The buttons get
     * listeners only while the selected pad has a sound.
     */
    private View mPitchAdd;
    private View mPitchSub;
    private TextView mPitchValue;

    /**
     * The edit-button block and the file chooser container share the space below the tabs, and the
     * tab handlers swap them with animations.
     */
    private View mEditorButtonsLayout;
    private LinearLayout mSoundFileChooserContainer;
    /**
     * Holds either the selected pad's file name without its extension or the "no sound attached"
     * text, and getCurrentPadFileName reads that text back.
     */
    private TextView mCurrentPadFileName;

    /**
     * Looks up all views in the editor's layout, so the editor's content must already be inflated.
     * It ends with the edit listeners attached.
     */
    public PadEditorPadsLogic(PadEditor editor) {
        super(editor);

        mTabs = (TabLayout)editor.findViewById(R.id.pad_editor_screen_toggle);

        // The first color is for unselected tab text and the second is for the selected tab.
        mTabs.setTabTextColors(
                getResources().getColor(R.color.ldp_font_color_secondary_black),
                getResources().getColor(R.color.ldp_font_color_primary_black));
        mTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabs.setTabMode(TabLayout.MODE_FIXED);

        // Only positions 0 and 1 do anything. Reselecting the current tab is ignored, so tapping
        // the active tab does not replay its animation.
        mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        onEditPadsClickHandler();
                        break;
                    case 1:
                        onLoadSoundClickHandler();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mColorBlue = (ToggleTextButton)editor.findViewById(R.id.projects_button_color_blue);
        mColorPurple = (ToggleTextButton)editor.findViewById(R.id.projects_button_color_purple);
        mColorGreen = (ToggleTextButton)editor.findViewById(R.id.projects_button_color_green);
        mColorOrange = (ToggleTextButton)editor.findViewById(R.id.projects_button_color_orange);

        mColorBlue.setButtonStyle(1);
        mColorPurple.setButtonStyle(1);
        mColorGreen.setButtonStyle(1);
        mColorOrange.setButtonStyle(1);

        // Each color button lists the other three as its group, so all four pairings must stay
        // symmetric when a color is added or removed.
        mColorBlue.addViewsToGroup(mColorPurple, mColorGreen, mColorOrange);
        mColorPurple.addViewsToGroup(mColorBlue, mColorGreen, mColorOrange);
        mColorGreen.addViewsToGroup(mColorBlue, mColorPurple, mColorOrange);
        mColorOrange.addViewsToGroup(mColorBlue, mColorPurple, mColorGreen);

        mColorBlue.setUncheckable(false);
        mColorPurple.setUncheckable(false);
        mColorGreen.setUncheckable(false);
        mColorOrange.setUncheckable(false);

        // A ColorStateList uses the first row whose states match. Pressed, focused and selected
        // all map to the light shade, and the empty row is the fallback for the normal shade, so
        // it must stay last.
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_pressed},
                new int[] {android.R.attr.state_focused},
                new int[] {android.R.attr.state_selected},
                new int[] { }
        };
        int[] blueColors = new int[] {
                getResources().getColor(R.color.ldp_color_blue_light),
                getResources().getColor(R.color.ldp_color_blue_light),
                getResources().getColor(R.color.ldp_color_blue_light),
                getResources().getColor(R.color.ldp_color_blue)
        };
        int[] purpleColors = new int[] {
                getResources().getColor(R.color.ldp_color_purple_light),
                getResources().getColor(R.color.ldp_color_purple_light),
                getResources().getColor(R.color.ldp_color_purple_light),
                getResources().getColor(R.color.ldp_color_purple)
        };
        int[] greenColors = new int[] {
                getResources().getColor(R.color.ldp_color_green_light),
                getResources().getColor(R.color.ldp_color_green_light),
                getResources().getColor(R.color.ldp_color_green_light),
                getResources().getColor(R.color.ldp_color_green)
        };
        int[] orangeColors = new int[] {
                getResources().getColor(R.color.ldp_color_orange_light),
                getResources().getColor(R.color.ldp_color_orange_light),
                getResources().getColor(R.color.ldp_color_orange_light),
                getResources().getColor(R.color.ldp_color_orange)
        };
        ColorStateList blueStateList = new ColorStateList(states, blueColors);
        ColorStateList purpleStateList = new ColorStateList(states, purpleColors);
        ColorStateList greenStateList = new ColorStateList(states, greenColors);
        ColorStateList orangeStateList = new ColorStateList(states, orangeColors);

        int colorButtonRadius = getResources().getDimensionPixelSize(R.dimen.space_x1by4);

        // Each color button gets the radius in a different one of the last four corner arguments,
        // so the four buttons together form a block with only its outer corners rounded.
        Drawable blueBg = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                blueStateList, 0, 0, 0, 0, 0, colorButtonRadius);
        Drawable purpleBg = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                purpleStateList, 0, 0, 0, colorButtonRadius, 0, 0);
        Drawable greenBg = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                greenStateList, 0, 0, colorButtonRadius, 0, 0, 0);
        Drawable orangeBg = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                orangeStateList, 0, 0, 0, 0, colorButtonRadius, 0);

        mColorBlue.setContainerBackground(blueBg);
        mColorPurple.setContainerBackground(purpleBg);
        mColorGreen.setContainerBackground(greenBg);
        mColorOrange.setContainerBackground(orangeBg);

        // Each stroke rounds the same corner slot as its button's background, so the white
        // selection outline follows the button's shape. For example, blue uses the last slot in
        // both.
        int colorStrokeSize = getResources().getDimensionPixelSize(R.dimen.space_x1by4);
        Drawable blueStroke = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                Color.TRANSPARENT, Color.WHITE, colorStrokeSize, 0, 0, 0, colorButtonRadius);
        Drawable purpleStroke = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                Color.TRANSPARENT, Color.WHITE, colorStrokeSize, 0, colorButtonRadius, 0, 0);
        Drawable greenStroke = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                Color.TRANSPARENT, Color.WHITE, colorStrokeSize, colorButtonRadius, 0, 0, 0);
        Drawable orangeStroke = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                Color.TRANSPARENT, Color.WHITE, colorStrokeSize, 0, 0, colorButtonRadius, 0);

        mColorBlue.setSelectionStroke(blueStroke);
        mColorPurple.setSelectionStroke(purpleStroke);
        mColorGreen.setSelectionStroke(greenStroke);
        mColorOrange.setSelectionStroke(orangeStroke);

        // These must stay strings because the color handler casts the tag to String before storing
        // it.
        mColorBlue.setTag("blue");
        mColorPurple.setTag("purple");
        mColorGreen.setTag("green");
        mColorOrange.setTag("orange");

        mChoke1 = (ToggleTextButton)editor.findViewById(R.id.projects_button_choke_1);
        mChoke2 = (ToggleTextButton)editor.findViewById(R.id.projects_button_choke_2);
        mChoke3 = (ToggleTextButton)editor.findViewById(R.id.projects_button_choke_3);
        mChoke4 = (ToggleTextButton)editor.findViewById(R.id.projects_button_choke_4);

        mChoke1.setButtonStyle(1);
        mChoke2.setButtonStyle(1);
        mChoke3.setButtonStyle(1);
        mChoke4.setButtonStyle(1);

        // Same symmetric grouping as the colors, so only one choke button is checked at a time.
        mChoke1.addViewsToGroup(mChoke2, mChoke3, mChoke4);
        mChoke2.addViewsToGroup(mChoke1, mChoke3, mChoke4);
        mChoke3.addViewsToGroup(mChoke1, mChoke2, mChoke4);
        mChoke4.addViewsToGroup(mChoke1, mChoke2, mChoke3);

        mChoke1.setText("1");
        mChoke2.setText("2");
        mChoke3.setText("3");
        mChoke4.setText("4");

        mChoke1.setUncheckable(false);
        mChoke2.setUncheckable(false);
        mChoke3.setUncheckable(false);
        mChoke4.setUncheckable(false);

        // The group handler reads isChecked rather than these tags.
        mChoke1.setTag("1");
        mChoke2.setTag("2");
        mChoke3.setTag("3");
        mChoke4.setTag("4");

        int chokeFontSize = editor.getResources().getDimensionPixelSize(R.dimen.ldp_font_subheader);

        mChoke1.setButtonTextSize(chokeFontSize);
        mChoke2.setButtonTextSize(chokeFontSize);
        mChoke3.setButtonTextSize(chokeFontSize);
        mChoke4.setButtonTextSize(chokeFontSize);

        int chokeButtonRadius = getResources().getDimensionPixelSize(R.dimen.space_x1by4);

        // The drawable names differ between this set and the stroke set below. Going by argument
        // slot, choke 1 rounds the first corner, choke 2 the second, choke 4 the third and choke 3
        // the fourth, in both the background and the stroke.
        Drawable chokeBr = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint),
                0, 0, 0, 0, 0, chokeButtonRadius);
        Drawable chokeTr = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint),
                0, 0, 0, chokeButtonRadius, 0, 0);
        Drawable chokeBl = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint),
                0, 0, chokeButtonRadius, 0, 0, 0);
        Drawable chokeTl = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint),
                0, 0, 0, 0, chokeButtonRadius, 0);

        mChoke3.setContainerBackground(chokeBr);
        mChoke2.setContainerBackground(chokeTr);
        mChoke1.setContainerBackground(chokeBl);
        mChoke4.setContainerBackground(chokeTl);

        int chokeStrokeSize = getResources().getDimensionPixelSize(R.dimen.space_x1by4);
        Drawable chokeStrokeTl = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                Color.TRANSPARENT, Color.WHITE, chokeStrokeSize, chokeButtonRadius, 0, 0, 0);
        Drawable chokeStrokeBr = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                Color.TRANSPARENT, Color.WHITE, chokeStrokeSize, 0, 0, 0, chokeButtonRadius);
        Drawable chokeStrokeTr = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                Color.TRANSPARENT, Color.WHITE, chokeStrokeSize, 0, chokeButtonRadius, 0, 0);
        Drawable chokeStrokeBl = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                Color.TRANSPARENT, Color.WHITE, chokeStrokeSize, 0, 0, chokeButtonRadius, 0);

        mChoke1.setSelectionStroke(chokeStrokeTl);
        mChoke3.setSelectionStroke(chokeStrokeBr);
        mChoke2.setSelectionStroke(chokeStrokeTr);
        mChoke4.setSelectionStroke(chokeStrokeBl);

        mDragPads = (ToggleTextButton)editor.findViewById(R.id.projects_button_mode_drag_pads);
        mDuplicate = (ToggleTextButton)editor.findViewById(R.id.projects_button_mode_duplicate);

        // Style 0 is the text-button style, unlike the style 1 used by the color and choke
        // squares.
        mDragPads.setButtonStyle(0);
        mDuplicate.setButtonStyle(0);
        mDragPads.addViewsToGroup(mDuplicate);
        mDuplicate.addViewsToGroup(mDragPads);

        mDragPads.setText(editor.getString(R.string.drag_pads));
        mDuplicate.setText(editor.getString(R.string.duplicate));

        // Checking a mode turns that mode on in the pads view, and unchecking turns it off. Only
        // enabling a mode is reported to analytics.
        mDragPads.setOnCheckClickListener(mOnCheckDragPadsListener);
        mDragPads.setOnUnCheckClickListener(mOnUnCheckDragPadsListener);
        mDuplicate.setOnCheckClickListener(mOnCheckDuplicateListener);
        mDuplicate.setOnUnCheckClickListener(mOnUnCheckDuplicateListener);

        mDuplicate.setAutoUnCheckOtherButtons(true);
        mDragPads.setAutoUnCheckOtherButtons(true);

        int roundedCornersRadius =
                getResources().getDimensionPixelSize(R.dimen.space_x1by4);

        // Drag pads rounds the third and fourth of the six radius arguments and duplicate rounds
        // the fifth and sixth, so the two buttons read as halves of one control.
        Drawable dragPadsBackground = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                getResources().getColorStateList(
                        R.color.main_colors_buttons_state_list_tint),
                        0, 0, roundedCornersRadius, roundedCornersRadius, 0, 0);
        Drawable duplicatePadsBackground = ShapeDrawableUtils.generateRoundedCornersSolidShape(
                getResources().getColorStateList(
                        R.color.main_colors_buttons_state_list_tint),
                0, 0, 0, 0, roundedCornersRadius, roundedCornersRadius);

        mDragPads.setContainerBackground(dragPadsBackground);
        mDuplicate.setContainerBackground(duplicatePadsBackground);

        mPlayFullyButton = (TextView)editor.findViewById(R.id.projects_one_shot_button);
        mLoopButton = (TextView)editor.findViewById(R.id.projects_loop_button);

        mPlayFullyButton.setOnClickListener(mOnPlayFullyClickListener);
        mLoopButton.setOnClickListener(mOnLoopClickListener);

        mPitchAdd = editor.findViewById(R.id.projects_pitch_add);
        mPitchSub = editor.findViewById(R.id.projects_pitch_sub);
        mPitchValue = (TextView)editor.findViewById(R.id.projects_pitch_value);

        MiscUtils.setViewBackgroundTint(mLoopButton,
                getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint));
        MiscUtils.setViewBackgroundTint(mPlayFullyButton,
                getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint));
        MiscUtils.setViewBackgroundTint(mPitchAdd,
                getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint));
        MiscUtils.setViewBackgroundTint(mPitchSub,
                getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint));

        mEditorButtonsLayout = editor.findViewById(R.id.projects_editor_buttons_layout);
        mEditorButtonsLayout.measure(
                ViewGroup.LayoutParams.MATCH_PARENT,
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        mSoundFileChooserContainer = (LinearLayout)editor.findViewById(
                R.id.projects_file_chooser_container);

        mCurrentPadFileName = (TextView)editor.findViewById(R.id.projects_sound_editor_file_name);

        // In build version 1 the choke groups and the tab switch are hidden. Sounds are instead
        // loaded through an external picker intent started with request code 3, whose result goes
        // to the main activity's onActivityResult.
        if (VersionConfig.BUILD_VERSION == 1) {
            editor.findViewById(R.id.pads_editor_group_choke_container).setVisibility(View.GONE);
            hideButtonsForIdol();

            editor.findViewById(R.id.projects_sound_editor_load_sound_to_pad_button)
                    .setVisibility(View.VISIBLE);
            editor.findViewById(R.id.projects_sound_editor_load_sound_to_pad_button)
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent("com.alcatel.music5.MEDIA_PICKER");
                    getMainActivity().startActivityForResult(intent, 3);
                }
            });
        }

        // Attaches the edit listeners up front; each later pad selection removes or restores them
        // depending on whether that pad has a sound.
        setClickListeners();
    }

    /**
     * Called from outside this class to update the file name label, for example after a sound is
     * loaded.
     */
    void setCurrentPadFileName(String name) {
        mCurrentPadFileName.setText(name);
    }

    String getCurrentPadFileName() {
        return mCurrentPadFileName.getText().toString();
    }

    /**
     * Toggles play-fully and always clears loop, because the two modes exclude each other. For
     * example, a pad with loop on and play-fully off ends up with play-fully on and loop off. The
     * sample is then replaced at its own path with the new flags set. Last, the preset config is
     * told loop off and then the new play mode.
     */
    View.OnClickListener mOnPlayFullyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean shouldPlayFully =
                    !mSharedState.selectedPadInfo.getPlayFully();

            mSharedState.selectedPadInfo.setPlayFully(shouldPlayFully);
            setOneShotMode(shouldPlayFully);

            mSharedState.selectedPadInfo.setLoop(false);
            setLoopMode(false);

            int padIndex = mSharedState.selectedPadIndex;

            getMainActivity().getSoundPoolPadsPlayer().replaceSound(
                    padIndex,
                    getPathForSample(padIndex),
                    null);

            getPresetConfig().setLoopMode(mSharedState.selectedPadIndex,
                    false, getPresetConfigInfo());
            getPresetConfig().setPlayMode(mSharedState.selectedPadIndex,
                    shouldPlayFully, getPresetConfigInfo());

            GoogleAnalyticsUtil.trackPadEditorPlayModeChanged(getContext());
        }
    };

    /**
     * Turning loop on is refused once 6 or more pads in the preset config are already looped. With
     * 5 looped the sixth is allowed, but with 6 a dialog appears and nothing changes. Turning loop
     * off skips the count. After a change, play-fully is cleared, because the two modes exclude
     * each other.
     */
    View.OnClickListener mOnLoopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            boolean nextState = !mSharedState.selectedPadInfo.getLoop();

            if (nextState == true) {
                PadInfo[] padsInfoArray = getMainActivity().getSoundPoolPadsPlayer()
                        .getPresetConfig().getPadsInfoArray();

                // At most 6 pads may be looped at once
                int looped = 0;
                for (int i = 0; i < padsInfoArray.length; i++) {
                    if (padsInfoArray[i].getLoop()) {
                        looped++;
                    }
                }

                if (looped >= 6) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            mPadEditor.getContext())
                            .setTitle(mPadEditor.getString(R.string.too_many_looped_samples_error));

                    String warningText = mPadEditor.getString(
                            R.string.too_many_looped_samples_error_text, "" + 6);

                    // The OK button has an empty handler; AlertDialog buttons dismiss the dialog
                    // by default, so nothing else happens.
                    alertDialogBuilder.setMessage(warningText)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_info).show();

                    return;
                }
            }

            // From here on, the in-memory pad, the player's loaded sound, the button labels and
            // the preset config are updated in turn so they agree.
            mSharedState.selectedPadInfo.setLoop(nextState);
            setLoopMode(nextState);

            int padIndex = mSharedState.selectedPadIndex;
            getMainActivity().getSoundPoolPadsPlayer().replaceSound(
                    padIndex,
                    getPathForSample(padIndex),
                    null);

            mSharedState.selectedPadInfo.setPlayFully(false);
            setOneShotMode(false);

            getPresetConfig().setLoopMode(
                    mSharedState.selectedPadIndex,
                    nextState,
                    getPresetConfigInfo());

            getPresetConfig().setPlayMode(
                    mSharedState.selectedPadIndex,
                    false,
                    getPresetConfigInfo());

            GoogleAnalyticsUtil.trackPadEditorPlayModeChanged(getContext());
        }
    };

    /**
     * Reached only through the check listener, so it runs when a color becomes checked. The tag
     * string goes to the pad info, the pads are repainted from it, and the same tag is written to
     * the preset config.
     */
    View.OnClickListener mOnColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String)view.getTag();
            mSharedState.selectedPadInfo.setPadColor(tag);
            mPadEditor.getPadsViewBase().setPadButtonColors();
            getPresetConfig().setColor(mSharedState.selectedPadIndex, tag, getPresetConfigInfo());
            GoogleAnalyticsUtil.trackPadEditorColorChosen(getContext());
        }
    };

    /**
     * Checks the buttons in order 1 to 4 and uses the first one checked. If none is checked, group
     * 0 is stored. For example, with choke 3 checked both the pad info and the preset config get
     * group 3.
     */
    View.OnClickListener mOnGroupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mChoke1.isChecked()) {
                mSharedState.selectedPadInfo.setGroup(1);
                getPresetConfig().setGroup(mSharedState.selectedPadIndex, 1,
                        getPresetConfigInfo());
                GoogleAnalyticsUtil.trackPadEditorGroupChosen(getContext());
            } else if (mChoke2.isChecked()) {
                mSharedState.selectedPadInfo.setGroup(2);
                getPresetConfig().setGroup(mSharedState.selectedPadIndex, 2,
                        getPresetConfigInfo());
                GoogleAnalyticsUtil.trackPadEditorGroupChosen(getContext());
            } else if (mChoke3.isChecked()) {
                mSharedState.selectedPadInfo.setGroup(3);
                getPresetConfig().setGroup(mSharedState.selectedPadIndex, 3,
                        getPresetConfigInfo());
                GoogleAnalyticsUtil.trackPadEditorGroupChosen(getContext());
            } else if (mChoke4.isChecked()) {
                mSharedState.selectedPadInfo.setGroup(4);
                getPresetConfig().setGroup(mSharedState.selectedPadIndex, 4,
                        getPresetConfigInfo());
                GoogleAnalyticsUtil.trackPadEditorGroupChosen(getContext());
            } else {
                mSharedState.selectedPadInfo.setGroup(0);
                getPresetConfig().setGroup(mSharedState.selectedPadIndex, 0,
                        getPresetConfigInfo());
                GoogleAnalyticsUtil.trackPadEditorGroupChosen(getContext());
            }
        }
    };

    /**
     * Pitch steps within -12 to 12 and wraps around, so 12 plus one becomes -12. The value is kept
     * in the player and the preset config, not in selectedPadInfo. The sample is played right
     * after so the new pitch can be heard.
     */
    View.OnClickListener mOnPitchAddClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int pitch = getMainActivity().getSoundPoolPadsPlayer()
                    .getPitch(mSharedState.selectedPadIndex);
            pitch++;
            if (pitch > 12) {
                pitch = -12;
            }

            getMainActivity().getSoundPoolPadsPlayer().setPitch(mSharedState.selectedPadIndex, pitch);
            updatePitchValue(mSharedState.selectedPadIndex);

            getMainActivity().getSoundPoolPadsPlayer()
                    .playSample(mSharedState.selectedPadIndex, true, true);

            getPresetConfig().setPitch(mSharedState.selectedPadIndex, pitch,
                    getPresetConfigInfo());
            GoogleAnalyticsUtil.trackPadEditorPitchChanged(getContext());
        }
    };

    /**
     * Mirror of the add handler: -12 minus one wraps to 12. Both handlers must keep the same
     * range.
     */
    View.OnClickListener mOnPitchSubClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int pitch = mPadEditor.getMainActivity().getSoundPoolPadsPlayer()
                    .getPitch(mSharedState.selectedPadIndex);
            pitch--;
            if (pitch < -12) {
                pitch = 12;
            }

            getMainActivity().getSoundPoolPadsPlayer().setPitch(mSharedState.selectedPadIndex, pitch);
            updatePitchValue(mSharedState.selectedPadIndex);

            getMainActivity().getSoundPoolPadsPlayer()
                    .playSample(mSharedState.selectedPadIndex, true, true);

            getPresetConfig().setPitch(mSharedState.selectedPadIndex, pitch,
                    getPresetConfigInfo());
            GoogleAnalyticsUtil.trackPadEditorPitchChanged(getContext());
        }
    };

    /**
     * Reads the pad from the player's preset config by index and makes it the editor's selected
     * pad. It then rebuilds every control from that pad's stored values.
     */
    private OnPadSelectedListener mOnPadSelectedListener = new OnPadSelectedListener() {
        @Override
        public void onPadSelected(int padIndex) {
            PadInfo[] padsArray = getMainActivity().getSoundPoolPadsPlayer()
                    .getPresetConfig().getPadsInfoArray();
            PadInfo pad = padsArray[padIndex];

            mPadEditor.setSelectedPad(padIndex, pad);

            int choke = pad.getGroup();

            // All choke buttons are cleared first. A stored group of 0, or any value outside 1 to
            // 4, therefore leaves none checked.
            mChoke1.unCheck(false);
            mChoke2.unCheck(false);
            mChoke3.unCheck(false);
            mChoke4.unCheck(false);

            switch (choke) {
                case 1:
                    mChoke1.simulateClick(false);
                    break;
                case 2:
                    mChoke2.simulateClick(false);
                    break;
                case 3:
                    mChoke3.simulateClick(false);
                    break;
                case 4:
                    mChoke4.simulateClick(false);
                    break;
                default:
                    break;
            }

            // Color codes: 1 blue, 2 green, 3 orange, 4 purple
            switch (pad.getPadColor()) {
                case 1:
                    mColorBlue.simulateClick(false);
                    break;
                case 2:
                    mColorGreen.simulateClick(false);
                    break;
                case 3:
                    mColorOrange.simulateClick(false);
                    break;
                case 4:
                    mColorPurple.simulateClick(false);
                    break;
                default:
                    break;
            }

            // Labels and the pitch text come from the stored pad and player state, so they match
            // before any edit happens.
            setOneShotMode(pad.getPlayFully());
            setLoopMode(pad.getLoop());
            updatePitchValue(padIndex);

            // An empty pad gets the "no sound" text and loses its edit listeners, while play mode,
            // loop and drag/duplicate stay active. A pad with a sound gets the listeners back and
            // shows its file name.
            if (getMainActivity().getSoundPoolPadsPlayer().isPadEmpty(padIndex)) {
                mCurrentPadFileName.setText(
                        mPadEditor.getString(R.string.pad_editor_no_sound_attached));
                disableClickListeners();
            } else {
                setClickListeners();

                // Same path lookup as getPathForSample, which depends on the preset name and on
                // whether the preset is new.
                String path = getMainActivity().getSoundPoolPadsPlayer().getPathForSample(
                        getMainActivity().getCustomPresetsDir(),
                        getPresetConfigInfo().getName(),
                        padIndex,
                        mPadEditor.isPresetNew());

                MiscUtils.log("Pad selected listener. Pad is not empty. Index " + padIndex +
                        ", preset name: " + getPresetConfigInfo().getName() + ", presets dir: " +
                        getMainActivity().getCustomPresetsDir() + ", result path: " + path, false);
                mCurrentPadFileName.setText(
                        MiscUtils.getFileNameWithoutExtension(new File(path).getName()));
            }
        }
    };

    private View.OnClickListener mOnCheckDragPadsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPadEditor.getPadsViewBase().setDragMode(true);
            GoogleAnalyticsUtil.trackPadEditorDragPadsEnabled(getContext());
        }
    };

    private View.OnClickListener mOnUnCheckDragPadsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPadEditor.getPadsViewBase().setDragMode(false);
        }
    };

    private View.OnClickListener mOnCheckDuplicateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPadEditor.getPadsViewBase().setDuplicateMode(true);
            GoogleAnalyticsUtil.trackPadEditorDuplicatePadEnabled(getContext());
        }
    };

    private View.OnClickListener mOnUnCheckDuplicateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mPadEditor.getPadsViewBase().setDuplicateMode(false);
        }
    };

    /**
     * Gives callers the listener that syncs these controls to a newly selected pad.
     */
    OnPadSelectedListener getOnPadSelectedListener() {
        return mOnPadSelectedListener;
    }

    /**
     * Only clears the editor reference. Later clicks or label updates that use mPadEditor would
     * throw, so call this when the editor is torn down.
     */
    public void recycle() {
        mPadEditor = null;
    }

    /**
     * Removes the color, choke and pitch listeners and disables those toggles. The play mode, loop
     * and drag/duplicate buttons are untouched. setClickListeners must restore exactly this set.
     */
    private void disableClickListeners() {
        mChoke1.setOnCheckClickListener(null);
        mChoke2.setOnCheckClickListener(null);
        mChoke3.setOnCheckClickListener(null);
        mChoke4.setOnCheckClickListener(null);

        mChoke1.setOnUnCheckClickListener(null);
        mChoke2.setOnUnCheckClickListener(null);
        mChoke3.setOnUnCheckClickListener(null);
        mChoke4.setOnUnCheckClickListener(null);

        mPitchAdd.setOnClickListener(null);
        mPitchSub.setOnClickListener(null);

        mColorBlue.setOnCheckClickListener(null);
        mColorPurple.setOnCheckClickListener(null);
        mColorGreen.setOnCheckClickListener(null);
        mColorOrange.setOnCheckClickListener(null);

        mChoke1.setDisabled(true);
        mChoke2.setDisabled(true);
        mChoke3.setDisabled(true);
        mChoke4.setDisabled(true);
        mColorBlue.setDisabled(true);
        mColorPurple.setDisabled(true);
        mColorGreen.setDisabled(true);
        mColorOrange.setDisabled(true);
    }

    /**
     * Exact counterpart of disableClickListeners. Any control added to one of the two methods must
     * be added to the other.
     */
    private void setClickListeners() {
        mChoke1.setOnCheckClickListener(mOnGroupClickListener);
        mChoke2.setOnCheckClickListener(mOnGroupClickListener);
        mChoke3.setOnCheckClickListener(mOnGroupClickListener);
        mChoke4.setOnCheckClickListener(mOnGroupClickListener);

        mPitchAdd.setOnClickListener(mOnPitchAddClick);
        mPitchSub.setOnClickListener(mOnPitchSubClick);

        mColorBlue.setOnCheckClickListener(mOnColorClickListener);
        mColorPurple.setOnCheckClickListener(mOnColorClickListener);
        mColorGreen.setOnCheckClickListener(mOnColorClickListener);
        mColorOrange.setOnCheckClickListener(mOnColorClickListener);

        mChoke1.setDisabled(false);
        mChoke2.setDisabled(false);
        mChoke3.setDisabled(false);
        mChoke4.setDisabled(false);
        mColorBlue.setDisabled(false);
        mColorPurple.setDisabled(false);
        mColorGreen.setDisabled(false);
        mColorOrange.setDisabled(false);
    }

    /**
     * Reads the pitch from the player rather than from PadInfo, because the pitch handlers store
     * it only there and in the preset config.
     */
    void updatePitchValue(int padIndex) {
        int pitch = getMainActivity().getSoundPoolPadsPlayer().getPitch(padIndex);
        mPitchValue.setText("" + pitch);
    }

    private void setOneShotMode(boolean playFully) {
        if (playFully) {
            mPlayFullyButton.setText(mPadEditor.getString(R.string.one_shot));
        } else {
            mPlayFullyButton.setText(mPadEditor.getString(R.string.touch));
        }
    }

    private void setLoopMode(boolean loopMode) {
        if (loopMode) {
            mLoopButton.setText(mPadEditor.getString(R.string.loop_on));
        } else {
            mLoopButton.setText(mPadEditor.getString(R.string.loop_off));
        }
    }

    /**
     * Runs the load-sound handler directly, because if tab 1 is already selected, select() only
     * triggers the empty onTabReselected. If tab 1 is not selected, select() also fires
     * onTabSelected, which calls the handler again.
     */
    void showLoadSoundPanel() {
        onLoadSoundClickHandler();
        mTabs.getTabAt(1).select();
    }

    /**
     * Only the tab switch is hidden, so the edit-button block stays as the visible panel.
     */
    private void hideButtonsForIdol() {
        mTabs.setVisibility(View.GONE);
    }

    /**
     * The edit buttons are made visible before animating. Their scroll bar stays off until the
     * chooser's animation ends, and only then is the chooser hidden, so it stays visible while it
     * animates away.
     */
    private void onEditPadsClickHandler() {
        mEditorButtonsLayout.setVisibility(View.VISIBLE);
        mEditorButtonsLayout.setVerticalScrollBarEnabled(false);

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.go_to_prev_scene_in);
        animation.setDuration(TAB_LAYOUT_ANIMATION_DURATION);
        animation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mSoundFileChooserContainer.setVisibility(View.GONE);
                mEditorButtonsLayout.setVerticalScrollBarEnabled(true);
            }
        });
        mSoundFileChooserContainer.startAnimation(animation);

        Animation outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.go_to_prev_scene_out);
        animation.setDuration(TAB_LAYOUT_ANIMATION_DURATION);
        mEditorButtonsLayout.startAnimation(outAnimation);

        // Reselecting the current pad reruns pad selection, so the controls show that pad's
        // current values after returning from the chooser.
        mPadEditor.getPadsViewBase().reselectPad();
        GoogleAnalyticsUtil.trackPadEditorEditPadTabChosen(getContext());
    }

    /**
     * The chooser is made visible before its animation starts, and the edit buttons are hidden
     * only when their animation ends. The chooser then reloads its first page and gets a fresh
     * presets data set built from the stored presets config.
     */
    private void onLoadSoundClickHandler() {
        mSoundFileChooserContainer.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(
                getContext(), R.anim.go_to_next_scene_out);
        animation.setDuration(TAB_LAYOUT_ANIMATION_DURATION);
        animation.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mEditorButtonsLayout.setVisibility(View.GONE);
            }
        });
        mEditorButtonsLayout.startAnimation(animation);

        Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.go_to_next_scene_in);
        animation.setDuration(TAB_LAYOUT_ANIMATION_DURATION);
        mSoundFileChooserContainer.startAnimation(inAnimation);

        mPadEditor.getFileChooserTreeWorker().loadInitialPageFileChooser(false);
        mPadEditor.getFileChooserTreeWorker().getFileChooserTree().setPresetsDataSet(
                PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(
                        mPadEditor.getMainActivity()));
        GoogleAnalyticsUtil.trackPadEditorLoadSoundTabChosen(getContext());
    }

    /**
     * Builds the sample path from the custom presets directory, the preset name, the pad index and
     * whether the preset is new. It is used when a sound is replaced after a play mode change.
     */
    private String getPathForSample(int padIndex) {
        return getMainActivity().getSoundPoolPadsPlayer().getPathForSample(
                getMainActivity().getCustomPresetsDir(),
                getPresetConfigInfo().getName(),
                padIndex,
                mPadEditor.isPresetNew());
    }
}
