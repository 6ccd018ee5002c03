/*
 * Shows a view where the user names a temporary pad preset and either saves it permanently or
 * discards it. Save is debounced: a click disables clicks until a rewarded video closes or 3
 * seconds pass, and the rewarded listener also saves the preset. Discarding asks for confirmation,
 * then goes through onBackPressed with mDeletePressed set so the unsaved-preset dialog is skipped.
 * clearMenu unregisters the rewarded video listeners and drops the PadEditor; after that,
 * onBackPressed returns false.
 */
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.eventListeners.OnAnyEventListener;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

public class SaveCustomPresetMenu extends LinearLayout
{
    private PadEditor mPadEditor;
    private Runnable mDontSaveRunnable = null;
    private Toolbar mToolbar;
    private boolean mDeletePressed = false;
    private boolean mAllowClick = true;
    private TextInputEditText editText;
    private View mDontSaveButton;
    private View mSaveButton;
    private boolean mAllowExit;

    /**
     * The Save button ignores clicks for this long after a click, unless the rewarded video close
     * listener turns clicks back on sooner.
     */
    private static long CLICK_DISABLE_TIME_MS = 3000L;
    private long mTimeClickDisabledMs = 0L;

    public SaveCustomPresetMenu(final Context context, final PadEditor padEditor, String presetName, Runnable dontSaveRunnable, boolean allowExit)
    {
        super(context);

        inflate(context, R.layout.pads_editor_save_custom_preset, this);

        editText = findViewById(R.id.pad_editor_pay_to_save_pack_name);
        editText.setTypeface(CachedTypeface.GetCachedTypeface(getContext()));
        editText.setText(presetName);

        mDontSaveButton = findViewById(R.id.pad_editor_pay_to_save_button_dont_save);
        mSaveButton = findViewById(R.id.pad_editor_save);
        mToolbar = findViewById(R.id.pad_editor_pay_to_save_toolbar);

        mPadEditor = padEditor;
        mDontSaveRunnable = dontSaveRunnable;
        mAllowExit = allowExit;

        mToolbar.setNavigationOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mSaveButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!mAllowClick)
                {
                    if(SystemClock.elapsedRealtime() - mTimeClickDisabledMs < CLICK_DISABLE_TIME_MS)
                    {
                        MiscUtils.log("[PayForSaveMenu] Click is not allowed yet, return", true);
                        return;
                    }
                }
                mAllowClick = false;
                mTimeClickDisabledMs = SystemClock.elapsedRealtime();

                saveEditedPresetName();
                mPadEditor.saveTempPresetPermanently(getTempPresetName());
            }
        });

        mDontSaveButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unlike Save, this check has no timeout, so Don't Save stays blocked until the
                // rewarded video close listener sets mAllowClick again.
                if(!mAllowClick)
                {
                    MiscUtils.log("[PayForSaveMenu] Click is not allowed yet, return", true);
                    return;
                }

                new AlertDialog.Builder(getContext())
                .setMessage(getResources().getString(R.string.delete_custom_preset_alert_message))
                .setTitle(getResources().getString(R.string.delete_custom_preset_alert_confirmation))
                .setPositiveButton(getResources().getString(R.string.delete_custom_preset_alert_button_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        mDeletePressed = true;
                        // onBackPressed already calls clearMenu, so the second clearMenu call
                        // below returns at its null check.
                        onBackPressed();
                        if(mDontSaveRunnable != null)
                        {
                            mDontSaveRunnable.run();
                            clearMenu();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.delete_custom_preset_alert_button_no), null)
                .show();
            }
        });

        // A reward saves the preset under the name that is in the field at that moment, the same
        // as a Save click.
        mPadEditor.getMainActivity().getRewardedVideoWorker().registerOnRewardedListener(new OnAnyEventListener()
        {
            @Override
            public void onEvent(Object... args)
            {
                String tempPresetName = getTempPresetName();
                mPadEditor.saveTempPresetPermanently(tempPresetName);
            }
        });

        mPadEditor.getMainActivity().getRewardedVideoWorker().registerOnCloseListener(new OnAnyEventListener()
        {
            @Override
            public void onEvent(Object... args)
            {
                MiscUtils.log("[PayForSaveMenu] Rewarded video was closed - allowing clicks", false);
                mAllowClick = true;
            }
        });
    }

    public void clearMenu()
    {
        if(mPadEditor == null)
        {
            return;
        }

        mPadEditor.getMainActivity().getRewardedVideoWorker().unregisterListeners();
        mPadEditor = null;
    }

    /**
     * Returns true when it handles back. When exit is not allowed and delete was not confirmed, it
     * only shows the unsaved-preset dialog and keeps the temporary preset. Otherwise it resets the
     * config from the saved state (only when exit is allowed), removes the temporary preset, hides
     * the fragment and clears the menu.
     */
    public boolean onBackPressed()
    {
        if(mPadEditor == null)
        {
            return false;
        }

        if(!mAllowExit)
        {
            if(!mDeletePressed)
            {
                mPadEditor.showHasUnsavedTempPresetDialog();
                return true;
            }
        }
        else
        {
            mPadEditor.resetPresetConfigFromSavedSate();
        }

        mPadEditor.removeTempPreset();
        mPadEditor.hideCurrentFragment();

        clearMenu();

        return true;
    }

    private String getTempPresetName()
    {
        String tempPresetNameText = editText.getText().toString();
        if(tempPresetNameText.length() < 1)
        {
            // An empty field falls back to the hint, so a name is still returned after the user
            // deletes the text.
            tempPresetNameText = editText.getHint().toString();
        }
        return tempPresetNameText;
    }

    private void saveEditedPresetName()
    {
        SharedPreferences.Editor editor = mPadEditor.getMainActivity().getSharedPreferences("drum_pads_24_shared_preferences", 0).edit();
        editor.putString("temp_preset_name", getTempPresetName());
        // apply writes to disk asynchronously, but the new value is readable from these
        // preferences right away.
        editor.apply();
    }
}
