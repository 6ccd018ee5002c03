/*
 * A panel that lets the user either start an empty preset under a chosen name or import a shared
 * preset from a link. init must be called once after construction: it looks up the inflated child
 * views, resolves colors and wires listeners to the menu fragment, which closes the panel and
 * starts presets. An import link is normalised and host-checked in parsePresetImportLink, then
 * resolved asynchronously by the server worker. The worker's callback reads the preset id, name,
 * author and feed post id into a Bundle and opens another fragment. While the request runs, the
 * in-progress state locks the inputs and shows the progress bar; recycle restores the controls and
 * calls the worker's recycle.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.padsEditor.PadEditorUtils;
import com.calrozo.sellebex24configs.CustomPresetsServerWorker;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.ClipboardUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.calrozo.myutillibrary.systemUtils.CachedTypeface;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateOrImportPresetView extends LinearLayout {

    private Toolbar mToolbar;
    private Button mButtonImport;
    private Button mButtonPaste;
    private Button mButtonCreate;
    private TextInputEditText mInputLink;
    private TextInputEditText mInputName;
    private MainActivity mActivity;
    private TextInputLayout mLinkTextInputLayout;
    private TextInputLayout mSoundPackNameInputLayout;
    private ProgressBar mProgressBar;
    /**
     * Set the first time the link field gains focus while still holding the prefilled link, so the
     * prefill is cleared at most once.
     */
    private boolean mWasLinkTextRemoved = false;
    /**
     * Remembers whether Paste or Import was showing before a request hides both, so the done state
     * brings back the same one; defaults to Paste.
     */
    private boolean mButtonPasteWasVisible = true;

    /**
     * Resolved color values filled in by init and read by makeButtonOrange/makeButtonGrey, so they
     * stay zero until init runs.
     */
    private int mButtonColorOrange;
    private int mButtonColorGrey;
    private int mTextPrimary;
    private int mTextPrimaryBlack;

    private CustomPresetsServerWorker mCustomPresetsServerWorker;
    /**
     * Prefilled into the link field and compared against on focus to decide whether to clear it.
     */
    private static String BNC_LT_LINK = "https://presetlinks.example/";

    public static final String PARAM_ENABLE_AUTO_DOWNLOAD = "enable_auto_download";
    /**
     * Keys shared by the data object of the resolved link response and the arguments Bundle of the
     * fragment opened on success.
     */
    public static final String BRANCH_SERVER_RESPONSE_CUSTOM_PRESET_ID = "custom_preset_id";
    public static final String BRANCH_SERVER_RESPONSE_CUSTOM_PRESET_NAME = "custom_preset_name";
    public static final String BRANCH_SERVER_RESPONSE_AUTHOR_NAME = "author_name";
    public static final String BRANCH_SERVER_RESPONSE_CUSTOM_PRESET_FEED_POST_ID = "feed_post_id";
    /**
     * Key of the nested object in the resolved link response that holds the preset fields.
     */
    private static final String BRANCH_SERVER_RESPONSE_DATA = "data";

    /**
     * Only inflates the layout into this view; child lookups and listeners wait for init.
     */
    public CreateOrImportPresetView(Context context) {
        super(context);
        inflate(context, R.layout.create_new_preset_or_import, this);
    }

    public void init(final NewMenuFragment menuFragment) {
        mToolbar = (Toolbar) findViewById(R.id.new_preset_dialog_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menuFragment.hideCreateOrImportMenu();
            }
        });

        mButtonCreate = (Button) findViewById(R.id.new_preset_dialog_create_sound_pack);

        mInputName = (TextInputEditText) findViewById(R.id.new_preset_dialog_sound_pack_name);
        mInputLink = (TextInputEditText) findViewById(R.id.new_preset_dialog_sound_pack_link);

        mInputName.setTypeface(CachedTypeface.GetCachedTypeface(getContext()));
        mInputLink.setTypeface(CachedTypeface.GetCachedTypeface(getContext()));


        mButtonPaste = (Button) findViewById(R.id.new_preset_dialog_sound_pack_paste_button);
        mButtonImport = (Button) findViewById(R.id.new_preset_dialog_sound_pack_import_button);

        mLinkTextInputLayout = (TextInputLayout) findViewById(R.id.new_preset_dialog_sound_pack_link_layout);
        mSoundPackNameInputLayout = (TextInputLayout) findViewById(R.id.new_preset_dialog_sound_pack_name_layout);

        mProgressBar = (ProgressBar) findViewById(R.id.new_preset_progress_bar);
        // Prefills the name field with the value PadEditorUtils derives from the default title.
        mInputName.setText(PadEditorUtils.getSuggestedPresetName("My Awesome Soundpack"));


        mButtonColorOrange = getResources().getColor(R.color.ldp_dp24_color_main);
        mButtonColorGrey = getResources().getColor(R.color.ldp_main_background_light);
        mTextPrimary = getResources().getColor(R.color.ldp_font_color_primary);
        mTextPrimaryBlack = getResources().getColor(R.color.ldp_font_color_primary_black);

        // Initial state: the link field is treated as empty, so Create is the highlighted action
        // and Paste is grey.
        makeButtonOrange(mButtonCreate);
        makeButtonOrange(mButtonImport);
        makeButtonGrey(mButtonPaste);

        mButtonCreate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is read twice, once for analytics and once for the new preset; the
                // panel is hidden before the preset starts.
                GoogleAnalyticsUtil.trackCustomPresetCreationEmptyPresetWillBeCreated(getContext(), mInputName.getText().toString());
                menuFragment.hideCreateOrImportMenu();
                menuFragment.startPresetFromScratch(mInputName.getText().toString());
            }
        });

        // Set before the TextWatcher below is added, so this prefill does not hide Paste or swap
        // the button colors.
        mInputLink.setText(BNC_LT_LINK);

        mInputLink.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clears only the untouched prefill, only on gaining focus, and only once; if the
                // user later types the same link back, it stays.
                if(mInputLink.getText().toString().equals(BNC_LT_LINK) && !mWasLinkTextRemoved && hasFocus == true) {
                    mWasLinkTextRemoved = true;
                    mInputLink.setText("");
                }
            }
        });

        mInputLink.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text makes Import the highlighted action, and clearing the field
                // brings back Paste and an orange Create. Every edit also clears a previous field
                // error.
                if(s.toString().length() > 0) {
                    mButtonPaste.setVisibility(GONE);
                    mButtonImport.setVisibility(VISIBLE);
                    makeButtonGrey(mButtonCreate);
                    makeButtonOrange(mButtonImport);
                } else {
                    mButtonPaste.setVisibility(VISIBLE);
                    mButtonImport.setVisibility(GONE);
                    makeButtonOrange(mButtonCreate);
                    makeButtonGrey(mButtonImport);
                }
                mLinkTextInputLayout.setError(null);
            }
        });

        mButtonPaste.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null clipboard result only shows a toast. Otherwise setText fires the
                // TextWatcher first, and the lines after it force Import visible and Create grey
                // even if the pasted text is empty.
                String clipboardText = ClipboardUtils.getTextFromClipboard(menuFragment.getMainActivity());

                if (clipboardText == null) {
                    ToastFactory.makeText(getContext(), getResources().getString(R.string.toast_no_text_in_clipboard), Toast.LENGTH_LONG).show();
                } else {
                    mInputLink.setText(clipboardText);
                    mButtonPaste.setVisibility(GONE);
                    mButtonImport.setVisibility(VISIBLE);
                    makeButtonGrey(mButtonCreate);
                }
            }
        });

        mButtonImport.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only input shows the field error without a request; the trimmed text
                // is what gets parsed.
                if (!mInputLink.getText().toString().trim().equals("")) {
                    parsePresetImportLink(mInputLink.getText().toString().trim(), menuFragment);
                } else {
                    riseError(null);
                }
            }
        });

        // The worker is bound to the user logged in at init time; mActivity is read only inside
        // the import callback.
        mCustomPresetsServerWorker = new CustomPresetsServerWorker(menuFragment.getMainActivity().getCurrentlyLoggedInUserId());

        mActivity = menuFragment.getMainActivity();
    }

    /**
     * Orange background with black text marks the highlighted action; grey with primary text marks
     * the other one.
     */
    private void makeButtonOrange(Button button) {
        MiscUtils.setViewBackgroundTint(button, mButtonColorOrange);
        button.setTextColor(mTextPrimaryBlack);
    }

    private void makeButtonGrey(Button button) {
        MiscUtils.setViewBackgroundTint(button, mButtonColorGrey);
        button.setTextColor(mTextPrimary);
    }

    /**
     * Re-enables the controls and restores Paste/Import visibility in case a request was pending,
     * then calls the worker's recycle.
     */
    public void recycle() {
        setNetworkOperationDoneState();
        mCustomPresetsServerWorker.recycle();
    }

    private void parsePresetImportLink(String link, NewMenuFragment mMenuFragment) {
        Uri deepLinkUri = Uri.parse(link);
        if(deepLinkUri == null || deepLinkUri.getHost() == null) {
            link = "https://" + link;
            deepLinkUri = Uri.parse(link);
            if(deepLinkUri == null || deepLinkUri.getHost() == null) {
                riseError(null);
                return;
            }
        }

        // Only hosts containing one of the two accepted names are sent to the server; the check is
        // a substring match, so subdomains also pass.
        if(deepLinkUri.getHost().contains("bnc.lt") || deepLinkUri.getHost().contains("presetlinks.example")) {
            setNetworkOperationInProgressState();

            GoogleAnalyticsUtil.trackCustomPresetCreationTryToImportWithLink(getContext(), link);

            // The key and the final link are captured in final locals for use inside the callback.
            final String branchLiveKey = getResources().getString(R.string.branch_sdk_live_key);
            final String finalBranchLink = link;
            // The Runnable runs when the worker finishes. It leaves the in-progress state first,
            // then checks hasError before reading getResultObject.
            mCustomPresetsServerWorker.getBranchLinkInfoConfig(link, branchLiveKey, new Runnable() {
                @Override
                public void run() {
                    setNetworkOperationDoneState();
                    if(mCustomPresetsServerWorker.hasError()) {
                        riseError(getResources().getString(R.string.download_custom_preset_branch_link_error, mCustomPresetsServerWorker.getLastExceptionText()));
                        GoogleAnalyticsUtil.trackCustomPresetFailedToGetInfo(getContext(), "Unable to get branch link: " + mCustomPresetsServerWorker.getLastExceptionText());
                    } else {
                        JSONObject linkData = mCustomPresetsServerWorker.getResultObject();
                        MiscUtils.log("LINK DATA: " + linkData.toString(), false);

                        // A response without a "data" object is reported as a failed lookup and
                        // shown as a toast rather than thrown.
                        if(!linkData.has(BRANCH_SERVER_RESPONSE_DATA)) {
                            String error_message = getResources().getString(R.string.download_custom_preset_branch_link_error, getResources().getString(R.string.download_custom_preset_branch_link_error_text, "No 'data' section is server response"));
                            GoogleAnalyticsUtil.trackCustomPresetFailedToGetInfo(getContext(), "Failed to fetch info: " + finalBranchLink + ", branch server didn't return any preset data (maybe link has typo?)");
                            riseError(error_message);
                        } else {
                            // getString throws JSONException if any of the four keys is missing,
                            // so a partial data section ends in the catch with no navigation.
                            try {
                                JSONObject dataSection = linkData.getJSONObject(BRANCH_SERVER_RESPONSE_DATA);
                                String customPresetId = dataSection.getString(BRANCH_SERVER_RESPONSE_CUSTOM_PRESET_ID);
                                String customPresetName = dataSection.getString(BRANCH_SERVER_RESPONSE_CUSTOM_PRESET_NAME);
                                String customPresetAuthor = dataSection.getString(BRANCH_SERVER_RESPONSE_AUTHOR_NAME);

                                Bundle bundle = new Bundle();
                                bundle.putString(BRANCH_SERVER_RESPONSE_CUSTOM_PRESET_ID, customPresetId);
                                bundle.putString(BRANCH_SERVER_RESPONSE_CUSTOM_PRESET_NAME, customPresetName);
                                bundle.putString(BRANCH_SERVER_RESPONSE_AUTHOR_NAME, customPresetAuthor);
                                String feedPostId = dataSection.getString(BRANCH_SERVER_RESPONSE_CUSTOM_PRESET_FEED_POST_ID);
                                bundle.putString(BRANCH_SERVER_RESPONSE_CUSTOM_PRESET_FEED_POST_ID, feedPostId);

                                MiscUtils.log("[CreateOrImportPresetView] Url of imported preset: " + finalBranchLink + ", customPresetId: "
                                        + customPresetId + ", customPresetName: " + customPresetName + ", customPresetAuthor: " + customPresetAuthor
                                        + ", feedPostId: " + feedPostId, false);

                                // Closes this panel before replacing the fragment, passing the
                                // four values in the Bundle.
                                mMenuFragment.hideCreateOrImportMenu();
                                mActivity.replaceFragment(21, false, bundle);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                riseError(getResources().getString(R.string.download_custom_preset_branch_link_error, TextUtils.getErrorMessageFromException(e)));
                                GoogleAnalyticsUtil.trackCustomPresetFailedToGetInfo(getContext(), "Error parsing JSON: " + e.toString());
                            }
                        }
                    }
                }
            });
        } else {
            riseError(null);
        }
    }

    /**
     * The field always gets the same not-a-link error; a non-null errorMessage is shown in
     * addition as a long toast.
     */
    private void riseError(String errorMessage) {
        mLinkTextInputLayout.setError(getResources().getString(R.string.toast_text_is_not_deep_link));
        mLinkTextInputLayout.setErrorEnabled(true);
        if(errorMessage != null) {
            ToastFactory.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Disables every input and hides both Paste and Import behind the progress bar; Paste's
     * visibility is saved first so it can be restored.
     */
    private void setNetworkOperationInProgressState() {
        mButtonCreate.setEnabled(false);
        mButtonPaste.setEnabled(false);
        mButtonImport.setEnabled(false);
        mInputName.setEnabled(false);
        mInputLink.setEnabled(false);
        mLinkTextInputLayout.setEnabled(false);
        mSoundPackNameInputLayout.setEnabled(false);
        mButtonPasteWasVisible = mButtonPaste.getVisibility() == VISIBLE;
        mButtonPaste.setVisibility(GONE);
        mButtonImport.setVisibility(GONE);
        mProgressBar.setVisibility(VISIBLE);
    }

    /**
     * Restores from mButtonPasteWasVisible, so exactly one of Paste or Import becomes visible.
     * recycle calls this even if no request ran, in which case the default true shows Paste.
     */
    private void setNetworkOperationDoneState() {
        mButtonCreate.setEnabled(true);
        mButtonPaste.setEnabled(true);
        mButtonImport.setEnabled(true);
        mInputName.setEnabled(true);
        mInputLink.setEnabled(true);
        mLinkTextInputLayout.setEnabled(true);
        mSoundPackNameInputLayout.setEnabled(true);
        mButtonPaste.setVisibility(mButtonPasteWasVisible ? VISIBLE : GONE);
        mButtonImport.setVisibility(mButtonPasteWasVisible ? GONE : VISIBLE);
        mProgressBar.setVisibility(GONE);
    }
}
