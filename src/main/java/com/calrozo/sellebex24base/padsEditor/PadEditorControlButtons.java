/*
 * Drives the pad editor's control panel. Two tabs swap between the edit-buttons layout and a sound
 * file chooser with a slide animation. Grouped toggle buttons set the selected pad's colour and
 * choke group, two exclusive modes switch the pads view into drag or duplicate mode, and text
 * buttons toggle play-fully and loop or step the pitch. Each edit updates
 * mSharedState.selectedPadInfo, the sound player and the stored preset config through
 * getPresetConfig(). Pad selection arrives through mOnPadSelectedListener, which reloads every
 * control from that pad's PadInfo and turns the group, colour and pitch handlers off for pads
 * without a sound.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnPadSelectedListener;
import com.calrozo.sellebex24base.views.buttons.ToggleTextButton;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.animations.SimpleAnimationListener;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ShapeDrawableUtils;

import java.io.File;

public class PadEditorControlButtons extends PadEditorBaseController {

    /**
     * Length in milliseconds of both the out and in animations run on every tab switch, in either
     * direction.
     */
    private static final int TAB_LAYOUT_ANIMATION_DURATION = 300;

    /**
     * Holds the edit controls shown on tab 0. It trades places with mSoundFileChooserContainer:
     * one is set VISIBLE before its animation and the other GONE when the animation ends.
     */
    private View mEditorButtonsLayout;
    private LinearLayout mSoundFileChooserContainer;

    /**
     * Position 0 opens the edit buttons and position 1 opens the sound chooser. Build version 1
     * hides the tabs entirely.
     */
    private TabLayout mTabs;

    /**
     * The four colour buttons are tagged "blue", "purple", "green" and "orange".
     * mOnColorClickListener stores that tag as the pad's colour. On pad selection, the numeric
     * colour 1, 2, 3 or 4 maps back to blue, green, orange and purple.
     */
    private ToggleTextButton mColorBlue;
    private ToggleTextButton mColorPurple;
    private ToggleTextButton mColorGreen;
    private ToggleTextButton mColorOrange;
    /**
     * Choke group buttons for groups 1 to 4. The group handler derives the group number from each
     * button's place in its local array (index + 1), not from the tag.
     */
    private ToggleTextButton mChoke1;
    private ToggleTextButton mChoke2;
    private ToggleTextButton mChoke3;
    private ToggleTextButton mChoke4;
    /**
     * Drag and duplicate are grouped with each other and have separate check and uncheck listeners
     * that switch the matching mode on the pads view.
     */
    private ToggleTextButton mDragPads;
    private ToggleTextButton mDuplicate;
    private View mPitchAdd;
    private View mPitchSub;
    private TextView mPitchValue;
    private TextView mLoopButton;
    private TextView mPlayFullyButton;

    /**
     * Shows the selected pad's sample file name without its extension, or the no-sound message for
     * an empty pad.
     */
    private TextView mCurrentPadFileName;

    public PadEditorControlButtons(PadEditor padEditor) {
        super(padEditor);

        mTabs = (TabLayout) padEditor.findViewById(R.id.pad_editor_screen_toggle);
        mTabs.setTabTextColors(getResources().getColor(R.color.ldp_font_color_secondary_black),
                getResources().getColor(R.color.ldp_font_color_primary_black));
        mTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabs.setTabMode(TabLayout.MODE_FIXED);

        // Only a change of selection acts. Reselecting the current tab does nothing, so tapping
        // the open tab does not rerun the animation or reload the chooser.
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
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        mColorBlue = (ToggleTextButton) padEditor.findViewById(R.id.projects_button_color_blue);
        mColorPurple = (ToggleTextButton) padEditor.findViewById(R.id.projects_button_color_purple);
        mColorGreen = (ToggleTextButton) padEditor.findViewById(R.id.projects_button_color_green);
        mColorOrange = (ToggleTextButton) padEditor.findViewById(R.id.projects_button_color_orange);

        mColorBlue.setButtonStyle(1);
        mColorPurple.setButtonStyle(1);
        mColorGreen.setButtonStyle(1);
        mColorOrange.setButtonStyle(1);

        // Each colour button is given the other three as its group. The lists are written out by
        // hand, so adding a button means adding it to every one of them.
        mColorBlue.addViewsToGroup( mColorPurple, mColorGreen, mColorOrange);
        mColorPurple.addViewsToGroup(mColorBlue, mColorGreen, mColorOrange);
        mColorGreen.addViewsToGroup( mColorBlue, mColorPurple, mColorOrange);
        mColorOrange.addViewsToGroup( mColorBlue, mColorPurple, mColorGreen);

        mColorBlue.setUncheckable(false);
        mColorPurple.setUncheckable(false);
        mColorGreen.setUncheckable(false);
        mColorOrange.setUncheckable(false);

        // ColorStateList uses the first spec that matches the view's state. Pressed, focused and
        // selected therefore get the light shade (the first three entries of each tint array), and
        // the empty spec last supplies the base colour. Each tint array must keep the same length
        // and order as this one.
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };
        final int[] tintBlue = new int[]{
                getResources().getColor(R.color.ldp_color_blue_light),
                getResources().getColor(R.color.ldp_color_blue_light),
                getResources().getColor(R.color.ldp_color_blue_light),
                getResources().getColor(R.color.ldp_color_blue),
        };
        final int[] tintPurple = new int[]{
                getResources().getColor(R.color.ldp_color_purple_light),
                getResources().getColor(R.color.ldp_color_purple_light),
                getResources().getColor(R.color.ldp_color_purple_light),
                getResources().getColor(R.color.ldp_color_purple),
        };
        final int[] tintGreenTint = new int[]{
                getResources().getColor(R.color.ldp_color_green_light),
                getResources().getColor(R.color.ldp_color_green_light),
                getResources().getColor(R.color.ldp_color_green_light),
                getResources().getColor(R.color.ldp_color_green),
        };
        final int[] tintOrange = new int[]{
                getResources().getColor(R.color.ldp_color_orange_light),
                getResources().getColor(R.color.ldp_color_orange_light),
                getResources().getColor(R.color.ldp_color_orange_light),
                getResources().getColor(R.color.ldp_color_orange),
        };
        final ColorStateList blueColorState = new ColorStateList(states, tintBlue);
        final ColorStateList purpleColorState = new ColorStateList(states, tintPurple);
        final ColorStateList greenColorState = new ColorStateList(states, tintGreenTint);
        final ColorStateList orangeColorState = new ColorStateList(states, tintOrange);

        // One radius serves all grouped backgrounds and selection strokes. In each call below only
        // one of the last four numeric arguments carries the radius, and each button of a row puts
        // it in a different position.
        final int fGroupedButtonsRadius = getResources().getDimensionPixelSize(R.dimen.space_x1by4);
        mColorBlue.setContainerBackground(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                blueColorState, 0, 0, 0, 0,
                0, fGroupedButtonsRadius));
        mColorPurple.setContainerBackground(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                purpleColorState, 0, 0, 0, fGroupedButtonsRadius,
                0, 0));
        mColorGreen.setContainerBackground(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                greenColorState, 0, 0, fGroupedButtonsRadius, 0,
                0, 0));
        mColorOrange.setContainerBackground(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                orangeColorState, 0, 0, 0, 0,
                fGroupedButtonsRadius, 0));

        // Each stroke puts the radius in the same argument position as its button's background, so
        // the white selection outline follows the button's own rounded shape.
        final int fSelectionStrokeWidth = getResources().getDimensionPixelSize(R.dimen.space_x1by4);
        mColorBlue.setSelectionStroke(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                0, Color.WHITE, fSelectionStrokeWidth, 0, 0,
                0, fGroupedButtonsRadius));
        mColorPurple.setSelectionStroke(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                0, Color.WHITE, fSelectionStrokeWidth, 0, fGroupedButtonsRadius,
                0, 0));
        mColorGreen.setSelectionStroke(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                0, Color.WHITE, fSelectionStrokeWidth, fGroupedButtonsRadius, 0,
                0, 0));
        mColorOrange.setSelectionStroke(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                0, Color.WHITE, fSelectionStrokeWidth, 0, 0,
                fGroupedButtonsRadius, 0));

        // These strings are saved as-is to PadInfo and the preset config by mOnColorClickListener,
        // so changing one changes the stored colour value.
        mColorBlue.setTag("blue");
        mColorPurple.setTag("purple");
        mColorGreen.setTag("green");
        mColorOrange.setTag("orange");

        mChoke1 = (ToggleTextButton) padEditor.findViewById(R.id.projects_button_choke_1);
        mChoke2 = (ToggleTextButton) padEditor.findViewById(R.id.projects_button_choke_2);
        mChoke3 = (ToggleTextButton) padEditor.findViewById(R.id.projects_button_choke_3);
        mChoke4 = (ToggleTextButton) padEditor.findViewById(R.id.projects_button_choke_4);

        mChoke1.setButtonStyle(1);
        mChoke2.setButtonStyle(1);
        mChoke3.setButtonStyle(1);
        mChoke4.setButtonStyle(1);

        mChoke1.addViewsToGroup(mChoke2, mChoke3, mChoke4);
        mChoke2.addViewsToGroup( mChoke1, mChoke3, mChoke4);
        mChoke3.addViewsToGroup( mChoke1, mChoke2, mChoke4);
        mChoke4.addViewsToGroup( mChoke1, mChoke2, mChoke3);

        mChoke1.setText("1");
        mChoke2.setText("2");
        mChoke3.setText("3");
        mChoke4.setText("4");

        mChoke1.setUncheckable(false);
        mChoke2.setUncheckable(false);
        mChoke3.setUncheckable(false);
        mChoke4.setUncheckable(false);

        mChoke1.setTag("1");
        mChoke2.setTag("2");
        mChoke3.setTag("3");
        mChoke4.setTag("4");

        // Text size comes from a dimension in pixels and is applied to all four choke buttons.
        int fontSubheader = padEditor.getResources().getDimensionPixelSize(R.dimen.ldp_font_subheader);
        mChoke1.setButtonTextSize(fontSubheader);
        mChoke2.setButtonTextSize(fontSubheader);
        mChoke3.setButtonTextSize(fontSubheader);
        mChoke4.setButtonTextSize(fontSubheader);

        // One tint list is shared by the choke, drag and duplicate backgrounds. The colour buttons
        // use their own per-colour lists.
        final ColorStateList colorStateChoke = getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light);

        // The radius positions follow the colour row: choke1 takes green's position, choke2
        // purple's, choke3 blue's and choke4 orange's.
        mChoke3.setContainerBackground(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                colorStateChoke, 0, 0, 0, 0,
                0, fGroupedButtonsRadius));
        mChoke2.setContainerBackground(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                colorStateChoke, 0, 0, 0, fGroupedButtonsRadius,
                0, 0));
        mChoke1.setContainerBackground(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                colorStateChoke, 0, 0, fGroupedButtonsRadius, 0,
                0, 0));
        mChoke4.setContainerBackground(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                colorStateChoke, 0, 0, 0, 0,
                fGroupedButtonsRadius, 0));

        mChoke1.setSelectionStroke(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                0, Color.WHITE, fSelectionStrokeWidth, fGroupedButtonsRadius, 0,
                0, 0));
        mChoke3.setSelectionStroke(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                0, Color.WHITE, fSelectionStrokeWidth, 0, 0,
                0, fGroupedButtonsRadius));
        mChoke2.setSelectionStroke(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                0, Color.WHITE, fSelectionStrokeWidth, 0, fGroupedButtonsRadius,
                0, 0));
        mChoke4.setSelectionStroke(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                0, Color.WHITE, fSelectionStrokeWidth, 0, 0,
                fGroupedButtonsRadius, 0));

        mDragPads = (ToggleTextButton) padEditor.findViewById(R.id.projects_button_mode_drag_pads);
        mDuplicate = (ToggleTextButton) padEditor.findViewById(R.id.projects_button_mode_duplicate);

        mDragPads.setButtonStyle(0);
        mDuplicate.setButtonStyle(0);

        mDragPads.addViewsToGroup( mDuplicate);
        mDuplicate.addViewsToGroup( mDragPads);

        mDragPads.setText(padEditor.getString(R.string.drag_pads));
        mDuplicate.setText(padEditor.getString(R.string.duplicate));

        mDragPads.setOnCheckClickListener(mOnCheckDragPadsListener);
        mDragPads.setOnUnCheckClickListener(mOnUnCheckDragPadsListener);
        mDuplicate.setOnCheckClickListener(mOnCheckDuplicateListener);
        mDuplicate.setOnUnCheckClickListener(mOnUnCheckDuplicateListener);

        // Set on both buttons of the pair, so the setting applies whichever one is pressed.
        mDuplicate.setAutoUnCheckOtherButtons(true);
        mDragPads.setAutoUnCheckOtherButtons(true);

        // With only two buttons, each carries the radius in two argument positions instead of one.
        mDragPads.setContainerBackground(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                colorStateChoke, 0, 0, fGroupedButtonsRadius, fGroupedButtonsRadius,
                0, 0));

        mDuplicate.setContainerBackground(ShapeDrawableUtils.generateRoundedCornersSolidShape(
                colorStateChoke, 0, 0, 0, 0,
                fGroupedButtonsRadius, fGroupedButtonsRadius));

        // Play-fully and loop are plain TextViews with no checked state. Their label, set by
        // setOneShotMode and setLoopMode, is the only visible record of the mode.
        mPlayFullyButton = (TextView) padEditor.findViewById(R.id.projects_one_shot_button);
        mLoopButton = (TextView) padEditor.findViewById(R.id.projects_loop_button);

        mPlayFullyButton.setOnClickListener(mOnPlayFullyClickListener);
        mLoopButton.setOnClickListener(mOnLoopClickListener);

        mPitchAdd = padEditor.findViewById(R.id.projects_pitch_add);
        mPitchSub = padEditor.findViewById(R.id.projects_pitch_sub);
        mPitchValue = (TextView) padEditor.findViewById(R.id.projects_pitch_value);

        MiscUtils.setViewBackgroundTint(mLoopButton, getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light));
        MiscUtils.setViewBackgroundTint(mPlayFullyButton, getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light));
        MiscUtils.setViewBackgroundTint(mPitchAdd, getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light));
        MiscUtils.setViewBackgroundTint(mPitchSub, getResources().getColorStateList(R.color.main_colors_buttons_state_list_tint_light));

        mEditorButtonsLayout = padEditor.findViewById(R.id.projects_editor_buttons_layout);
        mEditorButtonsLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mSoundFileChooserContainer = (LinearLayout) padEditor.findViewById(R.id.projects_file_chooser_container);

        mCurrentPadFileName = (TextView) padEditor.findViewById(R.id.projects_sound_editor_file_name);

        // Idol build
        if (VersionConfig.BUILD_VERSION == 1) {

            padEditor.findViewById(R.id.pads_editor_group_choke_container).setVisibility(View.GONE);
            hideButtonsForIdol();

            padEditor.findViewById(R.id.projects_sound_editor_load_sound_to_pad_button).setVisibility(View.VISIBLE);
            padEditor.findViewById(R.id.projects_sound_editor_load_sound_to_pad_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent audioFilePickerIntent = new Intent("com.alcatel.music5.MEDIA_PICKER");
                    getMainActivity().startActivityForResult(audioFilePickerIntent, 3);
                }
            });
        }

        // Listeners are attached only after every view is configured. mOnPadSelectedListener later
        // detaches them for empty pads and reattaches them through this same method.
        setClickListeners();
    }

    /**
     * Drops the editor reference. Handlers that call through mPadEditor can no longer run after
     * this, so call it only once the editor is finished.
     */
    public void recycle() {
        mPadEditor = null;
    }

    ////////////click handlers////////////////

    private void onLoadSoundClickHandler() {

        // The chooser must be visible before its in-animation starts. The edit layout is set GONE
        // only in onAnimationEnd, so both panels are on screen during the slide.
        mSoundFileChooserContainer.setVisibility(View.VISIBLE);

        Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.go_to_next_scene_out);
        animOut.setDuration(TAB_LAYOUT_ANIMATION_DURATION);
        animOut.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                mEditorButtonsLayout.setVisibility(View.GONE);
            }
        });
        mEditorButtonsLayout.startAnimation(animOut);

        Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.go_to_next_scene_in);
        animIn.setDuration(TAB_LAYOUT_ANIMATION_DURATION);
        mSoundFileChooserContainer.startAnimation(animIn);

        // The chooser's first page loads on every switch to this tab. Its tree then receives a
        // presets data set read again from the stored presets config, so changes saved since the
        // last visit are seen.
        mPadEditor.getFileChooserTreeWorker().loadInitialPageFileChooser(false);

        PresetsDataSet dataSet =
                PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(mPadEditor.getMainActivity());

        mPadEditor.getFileChooserTreeWorker().getFileChooserTree().setPresetsDataSet(dataSet);

        GoogleAnalyticsUtil.trackPadEditorLoadSoundTabChosen(getContext());
    }

    /**
     * Mirrors onLoadSoundClickHandler in the opposite direction, using the prev-scene animations.
     */
    private void onEditPadsClickHandler() {

        mEditorButtonsLayout.setVisibility(View.VISIBLE);
        // The scroll bar stays off while the panels slide and is turned back on in onAnimationEnd.
        mEditorButtonsLayout.setVerticalScrollBarEnabled(false);

        Animation animOut = AnimationUtils.loadAnimation(getContext(), R.anim.go_to_prev_scene_in);
        animOut.setDuration(TAB_LAYOUT_ANIMATION_DURATION);
        animOut.setAnimationListener(new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                mSoundFileChooserContainer.setVisibility(View.GONE);
                mEditorButtonsLayout.setVerticalScrollBarEnabled(true);
            }
        });
        mSoundFileChooserContainer.startAnimation(animOut);

        Animation animIn = AnimationUtils.loadAnimation(getContext(), R.anim.go_to_prev_scene_out);
        animIn.setDuration(TAB_LAYOUT_ANIMATION_DURATION);
        mEditorButtonsLayout.startAnimation(animIn);

        // Asks the pads view to reselect the current pad after the swap begins.
        mPadEditor.getPadsViewBase().reselectPad();

        GoogleAnalyticsUtil.trackPadEditorEditPadTabChosen(getContext());
    }

    /**
     * Flips play-fully and always clears loop, so the two modes are never both on. Example:
     * playFully=false, loop=true becomes playFully=true, loop=false. The PadInfo, both labels, the
     * player's sample and the preset config are all updated.
     */
    View.OnClickListener mOnPlayFullyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            boolean playFully = mSharedState.selectedPadInfo.getPlayFully();

            mSharedState.selectedPadInfo.setPlayFully(!playFully);
            setOneShotMode(!playFully);

            mSharedState.selectedPadInfo.setLoop(false);
            setLoopMode(false);

            int pos = mSharedState.selectedPadIndex;

            // Reloads the selected pad's sample from its stored path after the PadInfo flags have
            // changed, so the player works from the updated pad.
            getMainActivity().getSoundPoolPadsPlayer().replaceSound(pos, getPathForSample(pos), null);

            // Both modes are written to the preset so it holds the same pair as PadInfo.
            getPresetConfig().setLoopMode(mSharedState.selectedPadIndex, false, getPresetConfigInfo());
            getPresetConfig().setPlayMode(mSharedState.selectedPadIndex, !playFully, getPresetConfigInfo());

            GoogleAnalyticsUtil.trackPadEditorPlayModeChanged(getContext());
        }
    };

    /**
     * Flips loop on the selected pad and always clears play-fully. Turning loop on is refused when
     * six or more pads in the player's preset already loop. Turning it off is never checked.
     */
    View.OnClickListener mOnLoopClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            boolean loop = mSharedState.selectedPadInfo.getLoop();

            // Example: six pads already loop and the selected pad does not, so numLoops = 6, the
            // dialog shows and nothing changes. If the selected pad is one of the six, loop is
            // true, the count is skipped and loop turns off.
            if (!loop) {
                //check if there are more than certain number of loops
                int numLoops = 0;

                PadInfo[] padsInfoArray = getMainActivity().getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray();

                for (int i = 0; i < padsInfoArray.length; i++) {
                    if (padsInfoArray[i].getLoop()) {
                        numLoops++;
                    }
                }

                // at most 6 looped samples per preset
                if (numLoops >= 6) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mPadEditor.getContext())
                            .setTitle(mPadEditor.getString(R.string.too_many_looped_samples_error))
                            .setMessage(mPadEditor.getString(R.string.too_many_looped_samples_error_text,
                                    "" + 6))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                // Empty on purpose: an AlertDialog button dismisses the dialog by
                                // default, and no other action is needed.
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info);
                    dialog.show();
                    return;
                }
            }

            mSharedState.selectedPadInfo.setLoop(!loop);
            setLoopMode(!loop);

            int pos = mSharedState.selectedPadIndex;

            getMainActivity().getSoundPoolPadsPlayer().replaceSound(pos, getPathForSample(pos), null);

            // Play-fully is cleared whether loop was just turned on or off.
            mSharedState.selectedPadInfo.setPlayFully(false);
            setOneShotMode(false);

            getPresetConfig().setLoopMode(mSharedState.selectedPadIndex, !loop, getPresetConfigInfo());
            getPresetConfig().setPlayMode(mSharedState.selectedPadIndex, false, getPresetConfigInfo());

            GoogleAnalyticsUtil.trackPadEditorPlayModeChanged(getContext());
        }
    };

    /**
     * Stores the pressed button's tag as the selected pad's colour. The pads view then recolours
     * its buttons before the preset config is updated.
     */
    View.OnClickListener mOnColorClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String newColorTag = (String)v.getTag();
            mSharedState.selectedPadInfo.setPadColor(newColorTag);
            mPadEditor.getPadsViewBase().setPadButtonColors();

            getPresetConfig().setColor(mSharedState.selectedPadIndex, newColorTag, getPresetConfigInfo());

            GoogleAnalyticsUtil.trackPadEditorColorChosen(getContext());
        }
    };

    /**
     * Scans the choke buttons in order 1 to 4 and acts on the first one found checked. If the pad
     * is already in that group, removeGroupFromPad unchecks it and sets group 0, so pressing the
     * current group clears it. Otherwise the pad and the preset take group i + 1. Example: the pad
     * is in group 2 and choke2 is pressed, so the result is group 0.
     */
    View.OnClickListener mOnGroupClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ToggleTextButton buttons[] = new ToggleTextButton[]{mChoke1,
                    mChoke2, mChoke3, mChoke4};
            for (int i = 0; i < buttons.length; i++) {

                if (buttons[i].isChecked()) {

                    GoogleAnalyticsUtil.trackPadEditorGroupChosen(getContext());

                    if (removeGroupFromPad(buttons[i], (i + 1))) {
                        break;
                    }

                    mSharedState.selectedPadInfo.setGroup((i + 1));

                    getPresetConfig().setGroup(mSharedState.selectedPadIndex, (i + 1), getPresetConfigInfo());

                    break;
                }
            }
        }
    };

    /**
     * Steps the pitch up within -12..12 and wraps past the top. Example: 12 + 1 = 13 > 12, so the
     * result is -12. The current value is read from the player, not from PadInfo.
     */
    View.OnClickListener mOnPitchAddClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int pos = mSharedState.selectedPadIndex;
            int pitch = getMainActivity().getSoundPoolPadsPlayer().getPitch(pos) + 1;
            if (pitch > 12) {
                pitch = -12;
            }
            updatePitchAndPlay(pitch);
        }
    };

    /**
     * Steps the pitch down and wraps past the bottom. Example: -12 - 1 = -13 < -12, so the result
     * is 12.
     */
    View.OnClickListener mOnPitchSubClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int pos = mSharedState.selectedPadIndex;
            int pitch = mPadEditor.getMainActivity().getSoundPoolPadsPlayer().getPitch(pos) - 1;
            if (pitch < -12) {
                pitch = 12;
            }
            updatePitchAndPlay(pitch);
        }
    };

    /**
     * Loads every control from the newly selected pad. It takes that pad's PadInfo from the
     * player's preset config and records the selection in the editor. It then clears all choke
     * buttons and checks the one for group 1 to 4; any other group, such as 0, leaves none
     * checked. The colour buttons are not cleared first, so a colour value outside 1 to 4 leaves
     * the earlier colour button as it was.
     */
    private OnPadSelectedListener mOnPadSelectedListener = new OnPadSelectedListener() {

        @Override
        public void onPadSelected(int padIndex) {

            PadInfo padInfo = getMainActivity().getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray()[padIndex];
            mPadEditor.setSelectedPad(padIndex, padInfo);

            int g = padInfo.getGroup();

            mChoke1.unCheck(false);
            mChoke2.unCheck(false);
            mChoke3.unCheck(false);
            mChoke4.unCheck(false);

            switch (g) {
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
            }

            int color = padInfo.getPadColor();

            switch (color) {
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
            }

            // Only the labels change here. The flags themselves stay in PadInfo.
            setOneShotMode(padInfo.getPlayFully());
            setLoopMode(padInfo.getLoop());

            updatePitchValue(padIndex);

            // An empty pad shows the no-sound message and has its group, colour and pitch handlers
            // removed and those buttons disabled. The loop, play-fully, drag and duplicate
            // listeners stay attached.
            if (getMainActivity().getSoundPoolPadsPlayer().isPadEmpty(padIndex)) {
                mCurrentPadFileName.setText(mPadEditor.getString(R.string.pad_editor_no_sound_attached));
                disableClickListeners();
            }
            else {
                setClickListeners();
                // Builds the same path as getPathForSample, from the custom presets dir, the
                // preset name, the pad index and whether the preset is new, then shows only the
                // file's name.
                String absolutePath = getMainActivity().getSoundPoolPadsPlayer().getPathForSample(getMainActivity().getCustomPresetsDir(),
                        getPresetConfigInfo().getName(), padIndex, mPadEditor.isPresetNew());

                MiscUtils.log("Pad selected listener. Pad is not empty. Index " + padIndex + ", preset name: " +
                getPresetConfigInfo().getName() + ", presets dir: " + getMainActivity().getCustomPresetsDir() +
                ", result path: " + absolutePath, false);

                File f = new File(absolutePath);

                mCurrentPadFileName.setText(MiscUtils.getFileNameWithoutExtension(f.getName()));
            }
        }
    };

    ///////////non-click participants
    private boolean removeGroupFromPad(ToggleTextButton button, int group) {
        // Returns true, after unchecking the button and setting group 0 in both PadInfo and the
        // preset, when the pad already belongs to the given group. Otherwise it returns false and
        // changes nothing, and the caller assigns the new group.
        if (mSharedState.selectedPadInfo.getGroup() == group) {
            button.unCheck(false);
            mSharedState.selectedPadInfo.setGroup(0);
            getPresetConfig().setGroup(mSharedState.selectedPadIndex, 0, getPresetConfigInfo());
            return true;
        }
        return false;
    }

    /**
     * Changes only the label: the one_shot string when play-fully is on, the touch string when it
     * is off.
     */
    private void setOneShotMode(boolean play) {

        if (play) {
            mPlayFullyButton.setText(mPadEditor.getString(R.string.one_shot));
        }
        else {
            mPlayFullyButton.setText(mPadEditor.getString(R.string.touch));
        }
    }

    private void setLoopMode(boolean loop) {

        if (loop) {
            mLoopButton.setText(mPadEditor.getString(R.string.loop_on));
        }
        else {
            mLoopButton.setText(mPadEditor.getString(R.string.loop_off));
        }
    }

    /**
     * Analytics are recorded only when a mode is turned on, never when it is turned off.
     */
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

    private View.OnClickListener mOnUnCheckDuplicateListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            mPadEditor.getPadsViewBase().setDuplicateMode(false);
        }
    };

    /**
     * The order matters. The pitch is set in the player first, so the label read back from the
     * player shows the new value. The sample is then played as a preview, and the preset config is
     * written last.
     */
    private void updatePitchAndPlay(int newPitch) {

        int pos = mSharedState.selectedPadIndex;
        getMainActivity().getSoundPoolPadsPlayer().setPitch(pos, newPitch);
        updatePitchValue(pos);
        getMainActivity().getSoundPoolPadsPlayer().playSample(pos, true, true);
        getPresetConfig().setPitch(pos, newPitch, getPresetConfigInfo());

        GoogleAnalyticsUtil.trackPadEditorPitchChanged(getContext());
    }

    /**
     * Shows the pitch held by the player for that pad, not the value in PadInfo.
     */
    void updatePitchValue(int padIndex) {

        int pitch = getMainActivity().getSoundPoolPadsPlayer().getPitch(padIndex);
        mPitchValue.setText("" + pitch);
    }

    /**
     * Attaches the group, pitch and colour handlers and enables the choke and colour buttons. This
     * runs in the constructor and whenever a pad with a sound is selected.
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
     * Undoes setClickListeners for empty pads. It also clears the choke buttons' uncheck listeners
     * and disables the choke and colour buttons.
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
     * Hands out the single selection listener instance, which must be the one registered so that
     * pad selections update these controls.
     */
    OnPadSelectedListener getOnPadSelectedListener() {
        return mOnPadSelectedListener;
    }

    /**
     * Sets the label text directly. The next pad selection overwrites it.
     */
    void setCurrentPadFileName(String name) {
        mCurrentPadFileName.setText(name);
    }

    String getCurrentPadFileName() {

        return mCurrentPadFileName.getText().toString();
    }

    /**
     * The sample path depends on the custom presets dir, the current preset's name, the pad index
     * and whether the preset is new, so the same index can resolve to different files.
     */
    private String getPathForSample(int pos) {
        return getMainActivity().getSoundPoolPadsPlayer().getPathForSample(getMainActivity().getCustomPresetsDir(), getPresetConfigInfo().getName(), pos,
                mPadEditor.isPresetNew());
    }

    /**
     * Hides only the tabs. The choke container is hidden separately in the constructor.
     */
    private void hideButtonsForIdol() {
        mTabs.setVisibility(View.GONE);
    }

    /**
     * Runs the load-sound handler directly and then selects tab 1. If tab 1 was not already
     * selected, the tab listener runs the handler a second time. If it was, onTabReselected does
     * nothing.
     */
    void showLoadSoundPanel() {

        onLoadSoundClickHandler();
        mTabs.getTabAt(1).select();
    }
}
