/*
 * Runs a multi-step flow for building a feed post from a custom preset, keeping one
 * CreateFeedPostSubmenu view at a time in a FrameLayout container. The constructor saves to shared
 * preferences whether the flow came from the account menu. It then opens the preset chooser when
 * there are no arguments, or the data-entry step for a preset passed in the Bundle.
 * navigateToSubmenu is the one place that builds a step, notifies the outgoing step and swaps the
 * views. The current step type goes into the instance state so a restore rebuilds the same step,
 * and back, pause and destroy events are forwarded to the current step.
 */
package com.calrozo.sellebex24base.fragments.shareCustomPreset;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24presets.PresetConfigInfo;

import java.io.File;

public class CreateFeedPostFragment extends AbstractMenuFragment {
    /**
     * Bundle key under which onSaveInstanceState stores mSubMenuType and onRestoreInstanceState
     * reads it back.
     */
    private static final String SAVE_STATE_FRAGMENT_TYPE = "CreateFeedPostFragment_SAVE_STATE_FRAGMENT_TYPE";
    /**
     * Key of the boolean the constructor writes to the shared preferences file, recording whether
     * the flow was opened from the account menu.
     */
    public static final String SP_IS_STARTED_FROM_ACCOUNT_MENU = "CreateFeedPostFragment_SP_IS_STARTED_FROM_ACCOUNT_MENU";
    /**
     * Step ids accepted by navigateToSubmenu; any other id leaves the current step and views in
     * place.
     */
    public static final int SUBMENU_CHOOSE_CUSTOM_PRESET = 1;
    public static final int SUBMENU_ENTER_DATA = 2;
    public static final int SUBMENU_ATTACH_AUDIO = 3;

    /**
     * Id last passed to navigateToSubmenu, 0 before the first call; it is set even when the id
     * matches no step, is saved as state, and gates cover-image forwarding.
     */
    private int mSubMenuType = 0;
    /**
     * Result of initPresetConfig, set only when the data-entry step is opened fresh with a preset.
     */
    private boolean mIsAlreadyShared = false;
    /**
     * Handed to the data-entry step's constructor; set to false only on the path that opens that
     * step directly from the arguments.
     */
    private boolean mAllowShowFirstScreen = true;

    CreateFeedPostSubmenu mSubMenu;
    FrameLayout mContainer;

    public CreateFeedPostFragment(Context context, boolean isStartedFromAccountMenu, Bundle arguments) {
        super(context);
        // The layout is inflated into this view and getRootView is taken as the step container, so
        // that root must be a FrameLayout or the cast fails.
        inflate(context, R.layout.feed_post_create_main_container, this);
        mContainer = (FrameLayout)getRootView();

        // apply queues the disk write in the background, but the new value is visible to readers
        // of the same preferences right away.
        SharedPreferences.Editor editor = context.getSharedPreferences("drum_pads_24_shared_preferences_create_feed_post",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(SP_IS_STARTED_FROM_ACCOUNT_MENU, isStartedFromAccountMenu);
        editor.apply();

        // Without arguments the flow starts at the chooser; with arguments the directory path is
        // required and the config info arrives as a JSON string decoded by Gson.
        if (arguments == null) {
            mAllowShowFirstScreen = true;
            navigateToSubmenu(SUBMENU_CHOOSE_CUSTOM_PRESET,false);
        } else {
            String presetDir = arguments.getString("POST_CUSTOM_PRESET_DIRECTORY");
            if (presetDir == null) {
                // With no preset directory there is nothing to post, so the fragment leaves
                // through the default back listener and builds no step.
                goBack();
                return;
            }
            File presetDirFile = new File(presetDir);
            PresetConfigInfo configInfo = ShareAndFeedUtils.deserializeCustomPresetConfigInfo(arguments.getString("POST_CUSTOM_PRESET_CONFIG_INFO_PATH"));
            mAllowShowFirstScreen = false;
            navigateToSubmenu(SUBMENU_ENTER_DATA, false, presetDirFile, configInfo);
        }
    }

    /**
     * Builds the step for submenuId and makes it the container's only child. The varargs depend on
     * the case: a fresh data-entry step needs arguments[0] as the preset directory File and
     * arguments[1] as the PresetConfigInfo, while a restored one takes an optional audio path
     * String in arguments[0]. Too few arguments throw ArrayIndexOutOfBoundsException and wrong
     * types throw ClassCastException. Example: navigateToSubmenu(SUBMENU_ENTER_DATA, false, dir,
     * info) builds the step and stores whether the preset is already shared.
     */
    public void navigateToSubmenu(int submenuId, boolean createFromSaveState, Object... arguments) {
        mSubMenuType = submenuId;
        CreateFeedPostSubmenu menu = null;
        switch (submenuId) {
            case SUBMENU_ATTACH_AUDIO: {
                menu = new CreateFeedPostAttachAudio(getMainActivity());
                menu.initLayout(this);
                break;
            }
            case SUBMENU_CHOOSE_CUSTOM_PRESET: {
                menu = new CreateFeedPostChoosePresetSubmenu(getMainActivity());
                menu.initLayout(this);
                break;
            }
            case SUBMENU_ENTER_DATA: {
                menu = new CreateFeedPostEnterDataSubmenu(getMainActivity(), mAllowShowFirstScreen);
                menu.initLayout(this);
                // On restore the step reloads its own saved values instead of reading the preset
                // config again.
                if (createFromSaveState) {
                    ((CreateFeedPostEnterDataSubmenu)menu).restoreValuesBundle();
                    if (arguments.length > 0) {
                        ((CreateFeedPostEnterDataSubmenu) menu).setAttachedAudioPath((String) arguments[0]);
                    }
                } else {
                    mIsAlreadyShared = ((CreateFeedPostEnterDataSubmenu) menu).initPresetConfig((File)arguments[0], (PresetConfigInfo)arguments[1]);
                }
                break;
            }
        }

        // Unknown ids return here, so the old step stays on screen.
        if (menu == null) return;

        // The outgoing step is notified before its view is removed from the container.
        if (mSubMenu != null) {
            mSubMenu.onGoingToBeReplaced();
        }

        mContainer.removeAllViews();
        // The cast requires every step built above to be a View.
        mContainer.addView((View)menu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mSubMenu = menu;
    }

    public void goBack() {
        getDefaultOnClickBackListener().onClick(null);
    }

    @Override
    public boolean onBackPressed(int backStackHashCode) {
        // If the current step consumes the press, the fragment is returned to the back stack by
        // its hash code and the press counts as handled; otherwise the base class decides.
        if (mSubMenu != null && mSubMenu.onBackPressed()) {
            getMainActivity().returnFragmentToBackStack(backStackHashCode);
            return true;
        }
        return super.onBackPressed(backStackHashCode);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Defaults to the chooser when no type was saved; restoring passes no varargs, so a
        // data-entry step comes back without an audio path.
        mSubMenuType = savedInstanceState.getInt(SAVE_STATE_FRAGMENT_TYPE, SUBMENU_CHOOSE_CUSTOM_PRESET);
        navigateToSubmenu(mSubMenuType, true);
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        saveState.putInt(SAVE_STATE_FRAGMENT_TYPE, mSubMenuType);
    }

    @Override
    public void onPause() {
        if (mSubMenu != null) {
            mSubMenu.onPause();
        }
    }

    @Override
    public void onDestroy() {
        if (mSubMenu != null) {
            mSubMenu.onDestroy();
        }
    }

    @Override
    public void onPresetCoverImageProvidedByUser(Bitmap image) {
        // Only the data-entry step takes cover images, and the type check is what makes the cast
        // valid.
        if (mSubMenu != null && mSubMenuType == SUBMENU_ENTER_DATA) {
            ((CreateFeedPostEnterDataSubmenu)mSubMenu).onPresetCoverChanged(image);
        }
    }
}
