/*
 * Shows the signed-in user's account settings so they can rename themselves, see which sign-in
 * provider they use, sign out, link a Google account to restore older data and, when
 * Settings.DEBUG is on, delete their server record. The constructor inflates the layout, wires the
 * toolbar and click handlers to the shared FirebaseLoginWorker, then fills the view from that
 * worker's current state. Callbacks from the base class (server task started, completed or failed)
 * and onFirebaseLoginEvent re-read the worker to refresh the name, avatar, provider block and
 * progress bar. Each user action is refused with a toast while the worker reports busy. A Google
 * sign-in started here returns through onActivityResult_2 with request code 9012.
 */
package com.calrozo.sellebex24base.fragments.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.imageUtils.ImageProcessingUtils;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;
import com.yelp.android.webimageview.OnImageSetListener;
import com.yelp.android.webimageview.WebImageView;

public class AccountFirebaseSignedInUserEditSubmenu extends AccountAbstractSubmenu {

    private Toolbar mToolbar;
    private FirebaseLoginWorker mFirebaseLoginWorker;

    private WebImageView mAvatar;
    private TextInputEditText mEditNameEditText;
    private TextInputLayout mEditNameLayout;
    private View mProviderBlock;
    private View mProviderBlockSeparator;
    private View mConnectWithGoogleBlock;
    private View mLogOutBlock;
    private View mConnectWithGoogleSeparator;
    private TextView mUserNameFromProvider;
    private ImageView mUserProviderImageView;
    private ImageView mFirebaseUserProviderArrow;
    private ProgressBar mProgressBar;

    private View mLogOutAndDeleteBlock;
    private View mLogOutAndDeleteBlockSeparator;

    public AccountFirebaseSignedInUserEditSubmenu(Context context, AccountMenuBase containerView) {
        super(context, containerView);

        View v = inflate(context, R.layout.firebase_login_signed_in_user_edit, this);

        mToolbar = (Toolbar)v.findViewById(R.id.firebase_edit_user_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation icon and onBackClick both lead to submenu 8.
                mAccountBase.showSubmenu(8);
            }
        });

        // The done item starts hidden (hideApplyButton at the end of the constructor) and is shown
        // by the name TextWatcher once the text changes.
        mToolbar.inflateMenu(R.menu.toolbar_menu_with_done_button);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if(item.getItemId() == R.id.toolbar_done_button) {
                    // While the worker is busy, a second request is not queued; the user only gets
                    // a toast and must tap again later.
                    if(mFirebaseLoginWorker.isBusy()){
                        ToastFactory.makeText(getContext(), getResources().getString(R.string.firebase_login_generic_busy_message), Toast.LENGTH_LONG).show();
                    }else {
                        if (checkInputFields()) {
                            // checkInputFields validates the trimmed text, but the untrimmed text
                            // is what gets sent, so " Ann " passes and is submitted with its
                            // spaces.
                            mFirebaseLoginWorker.changeUserName(mEditNameEditText.getText().toString(), 9);
                        }
                    }
                }

                // Returning true consumes every menu click, including items other than the done
                // button.
                return true;
            }
        });

        // The click listeners above read this field only when tapped, so assigning it here is
        // enough for them; the update calls at the end of the constructor need it, so it must stay
        // before them.
        mFirebaseLoginWorker = ((MainApplication)getMainActivity().getApplication()).getFirebaseLoginWorker();

        mAvatar = (WebImageView)findViewById(R.id.firebase_edit_user_avatar);
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sidemenu_logo);
        // The circle-cropped logo is shown while the avatar URL loads, matching the circular crop
        // applied to the loaded image.
        mAvatar.setLoadingDrawable(new BitmapDrawable(ImageProcessingUtils.makeCircleBitmap(bitmap)));

        mEditNameEditText = (TextInputEditText) findViewById(R.id.firebase_edit_user_name_edit_text);
        mEditNameLayout = (TextInputLayout) findViewById(R.id.firebase_edit_user_name);
        // setFilters replaces the whole filter array, so this emoji filter is the only InputFilter
        // on the field.
        mEditNameEditText.setFilters(new InputFilter[]{TextUtils.getEmojiInputFilter()});

        mProviderBlock = findViewById(R.id.firebase_user_provider_block);
        mProviderBlockSeparator = findViewById(R.id.firebase_edit_provider_password_block_separator);
        mConnectWithGoogleBlock = findViewById(R.id.firebase_connect_with_google_block);
        mLogOutBlock = findViewById(R.id.firebase_edit_log_out);
        mConnectWithGoogleSeparator = findViewById(R.id.firebase_connect_with_google_block_separator);

        mUserNameFromProvider = (TextView) findViewById(R.id.firebase_edit_password_button_text_name);
        mUserProviderImageView = (ImageView) findViewById(R.id.firebase_user_provider_image);
        mFirebaseUserProviderArrow = (ImageView) findViewById(R.id.firebase_user_provider_arrow);

        mLogOutBlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mFirebaseLoginWorker.isBusy()){
                    ToastFactory.makeText(getContext(), getResources().getString(R.string.firebase_login_generic_busy_message), Toast.LENGTH_LONG).show();
                }else {
                    // Signs out at every layer in turn: the main activity session, the Firebase
                    // worker, the Facebook SDK's LoginManager and Google. It then switches to
                    // submenu 1 and lets the current fragment and side menu react to the logout.
                    getMainActivity().softLogout();
                    mFirebaseLoginWorker.signOut();
                    LoginManager.getInstance().logOut();
                    showSubmenu(1);
                    mFirebaseLoginWorker.logOutFromGoogle(1);
                    getMainActivity().getCurrentFragment().onUserLoggedOut();
                    getMainActivity().updateUserDataInSideMenu();
                }
            }
        });

        mProgressBar = (ProgressBar)findViewById(R.id.firebase_edit_progress_bar);

        mEditNameEditText.addTextChangedListener(new TextWatcher() {

            // Holds the text from just before each edit, so afterTextChanged can tell a real
            // change from a no-op replacement.
            String oldText;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears a validation error left by checkInputFields.
                mEditNameLayout.setError(null);
                mEditNameLayout.setErrorEnabled(false);

                // For example, "Ann" becoming "Anna" shows the done button, while setting the same
                // text again does not.
                if(!s.toString().equals(oldText)){
                    showApplyButton();
                }
            }
        });

        mLogOutAndDeleteBlock = findViewById(R.id.firebase_edit_delete_user_record);
        mLogOutAndDeleteBlockSeparator = findViewById(R.id.firebase_logout_block_separator);
        // The delete-record row and its separator appear only when Settings.DEBUG is on; in other
        // builds they are GONE, but the click listener below is still attached.
        if(Settings.DEBUG){
            mLogOutAndDeleteBlock.setVisibility(VISIBLE);
            mLogOutAndDeleteBlockSeparator.setVisibility(VISIBLE);
        }else{
            mLogOutAndDeleteBlock.setVisibility(GONE);
            mLogOutAndDeleteBlockSeparator.setVisibility(GONE);
        }

        mLogOutAndDeleteBlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mFirebaseLoginWorker.isBusy()){
                    ToastFactory.makeText(getContext(), getResources().getString(R.string.firebase_login_generic_busy_message), Toast.LENGTH_LONG).show();
                }else {
                    // Its outcome arrives in onServerWorkerTaskCompleted, where task type 6 is
                    // handled with the delete-user messages.
                    mFirebaseLoginWorker.deleteUserFromServer(mFirebaseLoginWorker.getCurrentUserId());
                }
            }
        });

        mConnectWithGoogleBlock.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mFirebaseLoginWorker.isBusy()){
                    ToastFactory.makeText(getContext(), getResources().getString(R.string.firebase_login_generic_busy_message), Toast.LENGTH_LONG).show();
                }else {
                    GoogleAnalyticsUtil.trackUserStartSyncWithPrevAccount(getContext());
                    GoogleAnalyticsUtil.trackUserStartLoginGoogle(getContext(), "Sync");
                    // The sign-in result comes back through onActivityResult_2 with request code
                    // 9012.
                    startLoginWithGoogle();
                }
            }
        });

        // hideApplyButton must follow updateUserData, because setting the name text there fires
        // the TextWatcher, which can show the done button.
        updateUserProvidersBlock();
        updateUserData();
        hideApplyButton();
        updateProgressBarState();

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Account Edit");
    }

    @Override
    public boolean onBackClick() {
        showSubmenu(8);
        return true;
    }

    @Override
    protected void onUserLoginSuccess() {

    }

    @Override
    protected void onServerWorkerTaskCompleted(ServerWorkerTaskResult result) {

        // On result 1 for task type 6, the user is signed out and sent to submenu 1; on any other
        // result, only a debug toast is shown.
        if(result.getTaskType() == 6){
            if(result.getTaskResult() == 1) {
                ToastFactory.makeText(getContext(), "[DEBUG] User deleted from server " + result.getMessage(), Toast.LENGTH_LONG).show();
                mFirebaseLoginWorker.signOut();
                getMainActivity().softLogout();
                showSubmenu(1);
            }else{
                ToastFactory.makeText(getContext(), "[DEBUG] Failed to delete user from server", Toast.LENGTH_LONG).show();
            }
        }

        // Type 6 is excluded because its success path above has already signed the user out and
        // left this submenu.
        if(result.getTaskResult() == 1 && result.getTaskType() != 6) {
            updateUserData();
            updateUserProvidersBlock();
            hideApplyButton();
        }
        // The progress bar is re-checked after every completion, successful or not, so it hides
        // once the worker and the server tasks are idle.
        updateProgressBarState();
    }

    @Override
    protected boolean onServerWorkerError(ServerWorkerTaskResult result) {

        boolean bConsumed = false;

        // Only task type 7 errors are consumed here: the message is shown and the Google session
        // is dropped with 9. Any other error returns false, so the caller handles it.
        if(result.getTaskType() == 7){

            bConsumed = true;
            ToastFactory.makeText(getContext(), result.getMessage(), Toast.LENGTH_LONG).show();
            mFirebaseLoginWorker.logOutFromGoogle(9);
        }

        return bConsumed;
    }

    @Override
    protected void onServerWorkerTaskStarted() {
        updateProgressBarState();
    }

    @Override
    public void onFirebaseLoginEvent(int event, Object... args) {
        // Events 7 and 14 cast args[0] to String, so they need at least one String argument. Event
        // codes not listed are ignored.
        switch(event){
            case 6: {
                updateUserData();
                updateUserProvidersBlock();
                updateProgressBarState();
                break;
            }
            case 7: {
                String text = (String)args[0];
                ToastFactory.makeText(getContext(), text, Toast.LENGTH_LONG).show();
                break;
            }
            case 11: {
                updateProgressBarState();
                break;
            }
            case 14: {
                String message = (String)args[0];
                ToastFactory.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                break;
            }
            case 15:{
                updateUserData();
                showSubmenu(8);
                break;
            }
        }
    }

    /**
     * Re-reads the provider name, editable name and avatar URL from the worker; setting the edit
     * text also triggers the TextWatcher.
     */
    private void updateUserData(){
        mUserNameFromProvider.setText(mFirebaseLoginWorker.getUserNameFromProvider());
        mEditNameEditText.setText(mFirebaseLoginWorker.getAvailableUserName());

        mAvatar.setImageUrl(mFirebaseLoginWorker.getCurrentUserAvatar(), new OnImageSetListener() {
            @Override
            public void onImageSet(final Bitmap bitmap) {
                // The image listener posts to the UI thread, so the circle crop and setImageBitmap
                // run there whichever thread calls onImageSet.
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAvatar.setImageBitmap(ImageProcessingUtils.makeCircleBitmap(bitmap), true);
                    }
                });
            }
        });
    }

    private boolean checkInputFields() {
        boolean bResult = true;

        // The error is cleared first, so a name that now passes validation does not keep an
        // earlier error.
        mEditNameLayout.setErrorEnabled(false);

        // Only an empty or whitespace-only name is rejected: "   " trims to length 0 and fails,
        // while "A" passes.
        if (mEditNameEditText.getText().toString().trim().length() == 0) {
            mEditNameLayout.setErrorEnabled(true);
            mEditNameLayout.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            bResult = false;
        }
        return bResult;
    }

    private void updateUserProvidersBlock(){

        String[] providers = mFirebaseLoginWorker.getUserProviderNamesArray();

        mConnectWithGoogleBlock.setVisibility(GONE);
        mConnectWithGoogleSeparator.setVisibility(GONE);

        boolean mGoogleProviderFound = false;
        boolean bEmailFound = false;
        boolean bFacebookFound = false;

        // Provider ids are matched by exact string, so only "google.com", "password" and
        // "facebook.com" set a flag; any other entry is ignored.
        for(int i=0; i<providers.length; i++){
            if(providers[i].equals("google.com")) mGoogleProviderFound = true;
            if(providers[i].equals("password")) bEmailFound = true;
            if(providers[i].equals("facebook.com")) bFacebookFound = true;
        }

        boolean bIsOldAccountDataTransferred = getMainActivity().isOldAccountDataTransferred();

        // The Google block is hidden first and shown only when old account data is not yet
        // transferred and no Google provider is linked. Example: not transferred plus providers
        // ["password"] leaves it visible; not transferred plus ["google.com"] hides it.
        if(!bIsOldAccountDataTransferred){
            mConnectWithGoogleSeparator.setVisibility(VISIBLE);
            mConnectWithGoogleBlock.setVisibility(VISIBLE);
        }

        if(mGoogleProviderFound){
            mConnectWithGoogleSeparator.setVisibility(GONE);
            mConnectWithGoogleBlock.setVisibility(GONE);
        }

        if(bEmailFound){
            mProviderBlock.setOnClickListener(mOnProviderBlockClickListener);
        }else{
            mProviderBlock.setOnClickListener(null);
        }

        // The icon follows a fixed priority, password over Google over Facebook. If none is found,
        // the icon, clickability and arrow keep their earlier state.
        if(bEmailFound){
            mUserProviderImageView.setImageResource(R.drawable.ic_mail_outline_white_24dp);
            mProviderBlock.setClickable(true);
            mProviderBlock.setEnabled(true);
            mFirebaseUserProviderArrow.setVisibility(VISIBLE);
        }else if(mGoogleProviderFound){
            mUserProviderImageView.setImageResource(R.drawable.google_button_glyph);
            mProviderBlock.setClickable(false);
            mProviderBlock.setEnabled(false);
            mFirebaseUserProviderArrow.setVisibility(GONE);
        }else if(bFacebookFound){
            mUserProviderImageView.setImageResource(R.drawable.facebook_button_glyph);
            mProviderBlock.setClickable(false);
            mProviderBlock.setEnabled(false);
            mFirebaseUserProviderArrow.setVisibility(GONE);
        }
    }

    /**
     * A field initializer runs before the constructor body, so this listener already exists when
     * the constructor calls updateUserProvidersBlock.
     */
    private OnClickListener mOnProviderBlockClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showSubmenu(10);
        }
    };

    private void showApplyButton() {
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(true);
    }

    private void hideApplyButton() {
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(false);
    }

    private void updateProgressBarState(){
        // The bar stays visible if either the login worker or the main activity's server worker is
        // active.
        if(mFirebaseLoginWorker.isBusy() || getMainActivity().isServerWorkerTaskInProgress()){
            mProgressBar.setVisibility(VISIBLE);
        }else{
            mProgressBar.setVisibility(GONE);
        }
    }

    /**
     * Returns true for request code 9012 whether sign-in succeeded or failed, so the caller knows
     * the result was handled; any other code returns false.
     */
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {

        boolean bConsumed = false;

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == 9012) {

            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                String googleUserId = account.getId();
                // A successful Google sign-in does not log in through Firebase here; only the
                // Google account id is passed to the worker's restore-old-data request.
                mFirebaseLoginWorker.sendRestoreOldUserDataRequest(googleUserId);
            } else {
                MiscUtils.log("Google sign in failed: " + result.getStatus().toString(), true);
                ToastFactory.makeText(getContext(), "Google sign in failed: " + result.getStatus().toString(), Toast.LENGTH_LONG).show();

                GoogleAnalyticsUtil.trackUserFailedLoginGoogle(getContext(), "Error: " + result.getStatus().toString());

            }
            bConsumed = true;
            MiscUtils.log("Activity result with requestCode: " + requestCode + " and resultCode: " + resultCode + " was handled by google api", false);
        }

        return bConsumed;
    }

    private void startLoginWithGoogle() {
        // signIn returns false when it cannot start, and the user is then told a login is already
        // in progress.
        boolean bCanContinue = getMainActivity().getGoogleApiWorker().signIn(getMainActivity(), 9012);
        if(!bCanContinue) {
            ToastFactory.makeText(getContext(), getResources().getString(R.string.firebase_login_already_in_progress), Toast.LENGTH_LONG).show();
        }
    }
}
