/*
 * Lets a signed-in user edit their name, website, bio and avatar, and shows which sign-in provider
 * the account uses, with actions to log out, connect a Google account or, in debug builds, delete
 * the server record. The constructor wires the views and listeners, then fills the fields from
 * LocalUserData and the shared FirebaseLoginWorker. Text watchers reveal the toolbar done button
 * when a field changes, and the done button validates the name and then sends a name change and a
 * profile update. The avatar is picked through an activity chooser and comes back through
 * onActivityResult_2, which crops and scales the image into a JPEG file kept for upload.
 * Server-task and login-event callbacks refresh the fields, the provider block and the progress
 * bar.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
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

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AccountFirebaseSignedInUserEditSubmenu extends AccountAbstractSubmenu {
    /**
     * Request code for the image chooser; onActivityResult_2 matches on it to recognise the picked
     * image.
     */
    private static final int PICK_IMAGE_TASK = 10;
    /**
     * Bounds in pixels for the side of the square avatar written to mAvatarFile; a side is clamped
     * into 180..512 before the square is formed.
     */
    private static final int MAX_AVATAR_SIZE = 512;
    private static final int MIN_AVATAR_SIZE = 180;

    private WebImageView mAvatar;
    private File mAvatarFile;   //temporary file to hold picked avatar bitmap

    private TextInputEditText mEditNameEditText;
    private TextInputEditText mEditWebsiteEditText;
    private TextInputLayout mEditWebsiteLayout;
    private TextInputEditText mEditBioEditText;
    private TextInputLayout mEditNameLayout;
    private TextInputLayout mEditBioLayout;

    private Toolbar mToolbar;
    private ProgressBar mProgressBar;
    private TextView mUserNameFromProvider;

    private View mProviderBlock;
    private View mProviderBlockSeparator;
    private View mConnectWithGoogleBlock;
    private View mConnectWithGoogleSeparator;
    private ImageView mUserProviderImageView;
    private ImageView mFirebaseUserProviderArrow;
    private View mLogOutBlock;

    private View mLogOutAndDeleteBlock;
    private View mLogOutAndDeleteBlockSeparator;

    /**
     * Content URI string of the last picked image, set in onActivityResult_2 and read by
     * decodeBitmapPickedFromGallery.
     */
    private String mPickedAvatarUriString = null;
    /**
     * Set only after the picked image has been written to mAvatarFile; the done button sends the
     * file path only while this is true, and an empty string otherwise.
     */
    private boolean mAvatarFileReadyToUpload = false;

    private FirebaseLoginWorker mFirebaseLoginWorker;
    
    public AccountFirebaseSignedInUserEditSubmenu(Context context, AccountMenuBase accountBase) {
        super(context, accountBase);
        View layout = inflate(context, R.layout.user_account_edit, this);

        mToolbar = (Toolbar) layout.findViewById(R.id.firebase_edit_user_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toolbar navigation goes to submenu 8, the same target as onBackClick.
                mAccountBase.showSubmenu(8);
            }
        });
        mToolbar.inflateMenu(R.menu.toolbar_menu_with_done_button);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.toolbar_done_button) {
                    // Saving is refused while either the login worker or a main-activity server
                    // task is running, so two profile updates cannot overlap.
                    if (mFirebaseLoginWorker.isBusy() || getMainActivity().isServerWorkerTaskInProgress()) {
                        ToastFactory.makeText(AccountFirebaseSignedInUserEditSubmenu.this.getContext(), getResources().getString(R.string.user_api_server_login_generic_busy_message), Toast.LENGTH_LONG).show();
                    } else {
                        if (checkInputFields()) {
                            mFirebaseLoginWorker.changeUserName(mEditNameEditText.getText().toString(), 9);
                            // Fields are trimmed before sending; the avatar path is passed only
                            // when a freshly processed file exists.
                            mFirebaseLoginWorker.updateUserProfile(LocalUserData.getId(),
                                    mEditNameEditText.getText().toString().trim(),
                                    mEditWebsiteEditText.getText().toString().trim(),
                                    mEditBioEditText.getText().toString().trim(),
                                    LocalUserData.getEmail(),
                                    (mAvatarFileReadyToUpload) ? mAvatarFile.getAbsolutePath() : "");
                        }
                    }
                }
                // Returns true for every menu item, so all toolbar menu clicks are consumed here.
                return true;
            }
        });
        
        // Assigned after the toolbar listeners are created; that is fine because those listeners
        // only use the worker when clicked, after the constructor has finished.
        mFirebaseLoginWorker = ((MainApplication) getMainActivity().getApplication()).getFirebaseLoginWorker();

        mAvatar = (WebImageView) findViewById(R.id.firebase_edit_user_avatar);
        // Fixed name in the app's private files directory, so each new pick overwrites the
        // previous file.
        mAvatarFile = new File (getContext().getFilesDir(), "DP24_user_account_avatar_file_to_upload.jpg");
        mEditNameEditText = (TextInputEditText) findViewById(R.id.firebase_edit_user_name_edit_text);
        mEditNameLayout = (TextInputLayout) findViewById(R.id.firebase_edit_user_name);
        mEditBioLayout = (TextInputLayout) findViewById(R.id.firebase_edit_user_bio);
        mEditBioEditText = (TextInputEditText) findViewById(R.id.firebase_edit_user_bio_edit_text);
        mEditWebsiteEditText = (TextInputEditText) findViewById(R.id.firebase_edit_user_link_edit_text);
        mEditWebsiteLayout = (TextInputLayout) findViewById(R.id.firebase_edit_user_link);
        // setFilters replaces any existing filters with the single one from
        // TextUtils.getEmojiInputFilter.
        mEditNameEditText.setFilters(new InputFilter[]{TextUtils.getEmojiInputFilter()});

        mEditBioEditText.addTextChangedListener(new TextWatcher() {
            // Captures the text at the first change only, so every later edit is compared with
            // that first snapshot rather than with the previous keystroke.
            String oldText = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (oldText == null) {
                    oldText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Switches the hint between the filled-in wording and the empty-field wording as
                // the text becomes non-empty or empty.
                if (s.length() > 0) {
                    mEditBioLayout.setHint(getResources().getString(R.string.person_bio_hint));
                } else {
                    mEditBioLayout.setHint(getResources().getString(R.string.person_add_bio_hint));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is only ever shown here; typing the original text back does not hide
                // it again.
                if (!s.toString().equals(oldText)) {
                    showApplyButton();
                }
            }
        });


        mEditWebsiteEditText.addTextChangedListener(new TextWatcher() {
            String oldText = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (oldText == null) {
                    oldText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    mEditWebsiteLayout.setHint(getResources().getString(R.string.person_link_hint));
                } else {
                    mEditWebsiteLayout.setHint(getResources().getString(R.string.person_add_link_hint));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(oldText)) {
                    showApplyButton();
                }
            }
        });

        mProviderBlock = findViewById(R.id.firebase_user_provider_block);
        mProviderBlockSeparator = findViewById(R.id.firebase_edit_provider_password_block_separator);
        mConnectWithGoogleBlock = findViewById(R.id.firebase_connect_with_google_block);
        mLogOutBlock = findViewById(R.id.firebase_edit_log_out);
        mConnectWithGoogleSeparator = findViewById(R.id.firebase_connect_with_google_block_separator);
        mUserNameFromProvider = (TextView) findViewById(R.id.firebase_edit_password_button_text_name);
        mUserProviderImageView = (ImageView) findViewById(R.id.firebase_user_provider_image);
        mFirebaseUserProviderArrow = (ImageView) findViewById(R.id.firebase_user_provider_arrow);

        mLogOutBlock.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the login worker's busy flag is checked here, unlike the done button, which
                // also checks main-activity server tasks.
                if (mFirebaseLoginWorker.isBusy()) {
                    ToastFactory.makeText(AccountFirebaseSignedInUserEditSubmenu.this.getContext(), getResources().getString(R.string.user_api_server_login_generic_busy_message), Toast.LENGTH_LONG).show();
                } else {
                    // Clears local session state, signs out of Firebase and of the Facebook login
                    // SDK, switches to submenu 1, logs out of Google, then tells the current
                    // fragment and the side menu to refresh.
                    getMainActivity().softLogout();
                    mFirebaseLoginWorker.signOut();
                    LoginManager.getInstance().logOut();
                    AccountFirebaseSignedInUserEditSubmenu.this.showSubmenu(1);
                    mFirebaseLoginWorker.logOutFromGoogle(1);
                    getMainActivity().getCurrentFragment().onUserLoggedOut();
                    getMainActivity().updateUserDataInSideMenu();
                }
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.firebase_edit_progress_bar);
        MiscUtils.tintProgressBarPreLollipop(mProgressBar, getResources().getColor(R.color.ldp_dp24_color_main));

        mEditNameEditText.addTextChangedListener(new TextWatcher() {

            String oldText = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (oldText == null) {
                    oldText = s.toString();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clears any error left by checkInputFields as soon as the user edits the name.
                mEditNameLayout.setError(null);
                mEditNameLayout.setErrorEnabled(false);
                if (!s.toString().equals(oldText)) {
                    showApplyButton();
                }
            }
        });

        mLogOutAndDeleteBlock = findViewById(R.id.firebase_edit_delete_user_record);
        mLogOutAndDeleteBlockSeparator = findViewById(R.id.firebase_logout_block_separator);

        // The delete-record action and its separator are visible only when Settings.DEBUG is true.
        if (Settings.DEBUG) {
            mLogOutAndDeleteBlock.setVisibility(View.VISIBLE);
            mLogOutAndDeleteBlockSeparator.setVisibility(View.VISIBLE);
        } else {
            mLogOutAndDeleteBlock.setVisibility(View.GONE);
            mLogOutAndDeleteBlockSeparator.setVisibility(View.GONE);
        }

        mLogOutAndDeleteBlock.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mFirebaseLoginWorker.isBusy()) {
                    ToastFactory.makeText(AccountFirebaseSignedInUserEditSubmenu.this.getContext(), getResources().getString(R.string.user_api_server_login_generic_busy_message), Toast.LENGTH_LONG).show();
                } else {
                    // The result arrives in onServerWorkerTaskCompleted as task type 6.
                    mFirebaseLoginWorker.deleteUserFromServer(LocalUserData.getId());
                }
            }
        });

        mConnectWithGoogleBlock.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mFirebaseLoginWorker.isBusy()) {
                    ToastFactory.makeText(AccountFirebaseSignedInUserEditSubmenu.this.getContext(), getResources().getString(R.string.user_api_server_login_generic_busy_message), Toast.LENGTH_LONG).show();
                } else {
                    // Both analytics events are recorded before sign-in starts; the sign-in result
                    // is then handled by onActivityResult_2 under request code 9012.
                    GoogleAnalyticsUtil.trackUserStartSyncWithPrevAccount(getContext());
                    GoogleAnalyticsUtil.trackUserStartLoginGoogle(getContext(), "Sync");
                    startLoginWithGoogle();
                }
            }
        });


        // Order matters: the text watchers are already attached, so the setText calls in
        // updateUserData fire them and can show the done button; hideApplyButton runs afterwards
        // so the screen opens without it.
        updateUserProvidersBlock();
        updateUserData();
        hideApplyButton();
        updateProgressBarState();

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Account Edit");

        mAvatar.setOnClickListener(mOnSelectAvatarListener);
    }

    @Override
    public boolean onBackClick() {
        showSubmenu(8);
        return true;
    }

    @Override
    protected void onServerWorkerTaskCompleted(ServerWorkerTaskResult result)
    {
        // Type 6 is the result of deleteUserFromServer; on success the user is signed out and sent
        // to submenu 1, otherwise only a debug toast is shown.
        if (result.getTaskType() == 6) {
            if (result.getTaskResult() == 1) {
                ToastFactory.makeText(getContext(), "[DEBUG] User deleted from server " + result.getMessage(), Toast.LENGTH_LONG).show();
                mFirebaseLoginWorker.signOut();
                getMainActivity().softLogout();
                showSubmenu(1);
            } else {
                ToastFactory.makeText(getContext(), "[DEBUG] Failed to delete user from server", Toast.LENGTH_LONG).show();
            }
        }
        // Any other successful task reloads the fields and then hides the done button, again
        // because reloading triggers the text watchers.
        if (result.getTaskResult() == 1 && result.getTaskType() != 6) {
            updateUserData();
            updateUserProvidersBlock();
            hideApplyButton();
        }
        // Runs for every result, so the spinner reflects the busy state once the task has
        // finished.
        updateProgressBarState();
    }

    @Override
    protected boolean onServerWorkerError(ServerWorkerTaskResult result)
    {
        // Returns true only for type 7, after showing its message and logging out of Google with
        // argument 9; every other error type returns false.
        if (result.getTaskType() == 7) {
            ToastFactory.makeText(getContext(), result.getMessage(), Toast.LENGTH_LONG).show();
            mFirebaseLoginWorker.logOutFromGoogle(9);
            return true;
        }
        return false;
    }

    @Override
    protected void onServerWorkerTaskStarted()
    {
        // Shows the spinner as soon as a server task begins.
        updateProgressBarState();
    }

    @Override
    public void  onFirebaseLoginEvent(int eventType, Object... args) {
        // Cases 7 and 14 expect a String in args[0], which is shown as a toast; unlisted event
        // types are ignored.
        switch (eventType) {
            case 6:
                    updateUserData();
                    updateUserProvidersBlock();
                updateProgressBarState();
                break;

            case 15:
                // Event 15 reloads the fields and then leaves for submenu 8.
                updateUserData();
                showSubmenu(8);
                break;

            case 11:
                updateProgressBarState();
                break;

            case 7:
                ToastFactory.makeText(getContext(), (String) args[0], Toast.LENGTH_LONG).show();
                break;

            case 14:
                ToastFactory.makeText(getContext(), (String) args[0], Toast.LENGTH_LONG).show();
                break;
        }
    }

    private void updateUserData()
    {
        // Fills every editable field from LocalUserData; the provider name label comes from the
        // login worker.
        mUserNameFromProvider.setText(mFirebaseLoginWorker.getUserNameFromProvider());
        mEditNameEditText.setText(LocalUserData.getName());
        mEditWebsiteEditText.setText(LocalUserData.getLink());
        mEditBioEditText.setText(LocalUserData.getDescription());
        setUserAvatarFromLocalData();
    }

    private void setUserAvatarFromLocalData() {
        // Resets the image view before loading the stored avatar URL; the loaded bitmap is then
        // shown circle-cropped.
        mAvatar.reset();
        mAvatar.setImageUrl(LocalUserData.getAvatarUrl(), new OnImageSetListener() {
            @Override
            public void onImageSet(final Bitmap bitmap) {
                setRoundedImageForAvatar(bitmap);
            }
        });
    }

    private void setRoundedImageForAvatar(final Bitmap bitmap) {
        // runOnUiThread posts the update when called from another thread and runs it at once on
        // the UI thread, so callers from image-load callbacks and from the UI thread both work.
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAvatar.setImageBitmap(ImageProcessingUtils.makeCircleBitmap(bitmap), true);
            }
        });
    }

    private boolean checkInputFields()
    {
        // The name is rejected when it is empty after trimming; the website and bio are not
        // validated.
        boolean result = true;
        mEditNameLayout.setErrorEnabled(false);
        if (mEditNameEditText.getText().toString().trim().length() == 0) {
            mEditNameLayout.setErrorEnabled(true);
            mEditNameLayout.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            result = false;
        }
        return result;
    }

    private void updateUserProvidersBlock()
    {
        // Provider ids are matched exactly against "google.com", "password" and "facebook.com";
        // unknown ids are ignored.
        String[] providersArray = mFirebaseLoginWorker.getUserProviderNamesArray();
        boolean bHasGoogleProvider = false;
        boolean bHasPasswordProvider = false;
        boolean bHasFacebookProvider = false;
        mConnectWithGoogleBlock.setVisibility(View.GONE);
        mConnectWithGoogleSeparator.setVisibility(View.GONE);
        for (int i = 0; i < providersArray.length; i++) {
            if (providersArray[i].equals("google.com")) {
                bHasGoogleProvider = true;
            }
            if (providersArray[i].equals("password")) {
                bHasPasswordProvider = true;
            }
            if (providersArray[i].equals("facebook.com")) {
                bHasFacebookProvider = true;
            }
        }
        // The connect-with-Google block appears only while old account data has not been
        // transferred, and a linked Google provider hides it again below.
        if (!getMainActivity().isOldAccountDataTransferred()) {
            mConnectWithGoogleSeparator.setVisibility(View.VISIBLE);
            mConnectWithGoogleBlock.setVisibility(View.VISIBLE);
        }
        if (bHasGoogleProvider) {
            mConnectWithGoogleSeparator.setVisibility(View.GONE);
            mConnectWithGoogleBlock.setVisibility(View.GONE);
        }

        // Only password accounts get a clickable provider block, which opens submenu 10.
        if (bHasPasswordProvider) {
            mProviderBlock.setOnClickListener(mOnProviderBlockClickListener);
        } else {
            mProviderBlock.setOnClickListener(null);
        }

        // When several providers are linked, password wins over Google and Google over Facebook;
        // with none of them, the icon and enabled state are left as they were.
        if (bHasPasswordProvider) {
            mUserProviderImageView.setImageResource(R.drawable.ic_mail_outline_white_24dp);
            mProviderBlock.setClickable(true);
            mProviderBlock.setEnabled(true);
            mFirebaseUserProviderArrow.setVisibility(View.VISIBLE);
        } else if (bHasGoogleProvider) {
            mUserProviderImageView.setImageResource(R.drawable.google_button_glyph);
            mProviderBlock.setClickable(false);
            mProviderBlock.setEnabled(false);
            mFirebaseUserProviderArrow.setVisibility(View.GONE);
        } else if (bHasFacebookProvider) {
            mUserProviderImageView.setImageResource(R.drawable.facebook_button_glyph);
            mProviderBlock.setClickable(false);
            mProviderBlock.setEnabled(false);
            mFirebaseUserProviderArrow.setVisibility(View.GONE);
        }

    }

    private void showApplyButton() {
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(true);
    }

    private void hideApplyButton() {
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(false);
    }

    private void updateProgressBarState()
    {
        // The spinner is visible while either the login worker or a main-activity server task is
        // busy.
        if (mFirebaseLoginWorker.isBusy() || getMainActivity().isServerWorkerTaskInProgress()) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onUserLoginSuccess() {

    }

    private OnClickListener mOnProviderBlockClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            AccountFirebaseSignedInUserEditSubmenu.this.showSubmenu(10);
        }
    };

    private OnClickListener mOnSelectAvatarListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // GET_CONTENT is the chooser's main intent and the MediaStore ACTION_PICK intent is
            // added as an extra initial option, so the user sees both kinds of image source.
            Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
            pickPhoto.setType("image/*");

            Intent chooser = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            chooser.setType("image/*");

            Intent chooserIntent = Intent.createChooser(pickPhoto, "Select Image");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {chooser});

            // Started on the main activity, so the result is delivered there; onActivityResult_2
            // recognises it by PICK_IMAGE_TASK.
            getMainActivity().startActivityForResult(chooserIntent, PICK_IMAGE_TASK);
        }
    };

    private void decodeBitmapPickedFromGallery()
    {
        // Nothing has been picked yet, so there is nothing to decode.
        if (mPickedAvatarUriString == null) {
            return;
        }

        InputStream inStream = null;
        OutputStream out = null;
        boolean bErrorOccurred = true;

        String errorMessage = getResources().getString(R.string.picked_image_failed_to_load);

        // The old file is deleted first; if that fails, the stored avatar is shown again and the
        // method stops before reading the new image.
        if (mAvatarFile.exists()) {
            boolean bResult = mAvatarFile.delete();
            if (!bResult) {
                MiscUtils.log("[AccountFirebaseSignedInUserSubmenu] Failed to delete old avatar file: " + mAvatarFile.toString(), true);
                ToastFactory.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                setUserAvatarFromLocalData();
                return;
            }
        }
        try {
            inStream = getContext().getContentResolver().openInputStream(Uri.parse(mPickedAvatarUriString));
            // Decodes the full image at its original size; a null result means the stream was not
            // a decodable image.
            Bitmap decodedBitmap = BitmapFactory.decodeStream(inStream);
            if (decodedBitmap == null) {
                MiscUtils.log("[AccountFirebaseSignedInUserSubmenu] Failed to decode image file: " + mPickedAvatarUriString, true);
                ToastFactory.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
                setUserAvatarFromLocalData();
                return;
            }

            // Target side example: a 1200x800 image clamps to 512x512, while a 100x300 image
            // becomes 180x300 after the minimum and then 180x180 after squaring.
            int resultWidth = decodedBitmap.getWidth();
            int resultHeight = decodedBitmap.getHeight();

            if (resultWidth > MAX_AVATAR_SIZE) resultWidth = MAX_AVATAR_SIZE;
            if (resultHeight > MAX_AVATAR_SIZE) resultHeight = MAX_AVATAR_SIZE;

            if (resultWidth < MIN_AVATAR_SIZE) resultWidth = MIN_AVATAR_SIZE;
            if (resultHeight < MIN_AVATAR_SIZE) resultHeight = MIN_AVATAR_SIZE;

            // These two checks together make the output square with side equal to the smaller
            // clamped dimension.
            if (resultWidth > resultHeight) resultWidth = resultHeight;
            if (resultHeight > resultWidth) resultHeight = resultWidth;

            Bitmap outputBitmap = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBitmap);

            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);

            // crop the centered square of the source image
            int widthCropped = decodedBitmap.getWidth();
            // Both cropped sides end up as the smaller source dimension, giving a centred square;
            // for 1200x800 the source rectangle is (200, 0, 1000, 800).
            if (decodedBitmap.getWidth() > decodedBitmap.getHeight()) {
                widthCropped = decodedBitmap.getHeight();
            }

            int heightCropped = decodedBitmap.getHeight();
            if (decodedBitmap.getHeight() > widthCropped) {
                heightCropped = widthCropped;
            }

            int offsetHeight = (decodedBitmap.getHeight() - heightCropped) / 2;
            int offsetWidth = (decodedBitmap.getWidth() - widthCropped) / 2;

            Rect srcRect = new Rect(offsetWidth, offsetHeight, decodedBitmap.getWidth() - offsetWidth, decodedBitmap.getHeight() - offsetHeight);
            // Drawing into the destination rectangle scales the cropped square up or down to the
            // output side, with filtering for smoother resampling.
            Rect dstRect = new Rect(0, 0, resultWidth, resultHeight);
            canvas.drawBitmap(decodedBitmap, srcRect, dstRect, paint);

            out = new FileOutputStream(mAvatarFile);
            // Written as JPEG at quality 90 into mAvatarFile, which is the path later passed to
            // updateUserProfile.
            outputBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);

            setRoundedImageForAvatar(outputBitmap);
            // Cleared only after the file has been written and the preview posted, so an exception
            // anywhere before leaves the error path in effect.
            bErrorOccurred = false;

        } catch (FileNotFoundException fnfe) {
            MiscUtils.log("[AccountFirebaseSignedInUserSubmenu] Failed to save bitmap from uri " + mPickedAvatarUriString + " to " + mAvatarFile.getAbsolutePath() + ". Error: " + fnfe.toString(), true);
            bErrorOccurred = true;
        } finally {
            // Both streams are closed whichever path was taken, including the early returns inside
            // the try block.
            try {
                if (inStream != null) {
                    inStream.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ioe) {
                MiscUtils.log("[AccountFirebaseSignedInUserSubmenu] Error while closing file streams in decodeBitmapPickedFromGallery: " + ioe.toString(), true);
            }
        }
        // On failure the stored avatar is restored; on success the done button appears so the new
        // avatar can be saved.
        if (bErrorOccurred) {
            ToastFactory.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            setUserAvatarFromLocalData();
        } else {
            showApplyButton();
        }
        mAvatarFileReadyToUpload = !bErrorOccurred;


    }

    /**
     * Returns true when the request code belongs to this view (10 or 9012), even if the picker was
     * cancelled, and false otherwise so the caller can route the result elsewhere.
     */
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE_TASK) {
            // Only a successful result that carries a URI triggers decoding; a cancelled pick
            // changes nothing.
            if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                MiscUtils.log("[AccountFirebaseSignedInUserSubmenu] picked image: " + data.getData().toString(), false);
                mPickedAvatarUriString = data.getData().toString();
                decodeBitmapPickedFromGallery();
            }
            return true;
        } else if (requestCode == 9012){
            // Request code 9012 is the one passed to signIn in startLoginWithGoogle.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                // The value passed on is the account's getId() result.
                String idToken = acct.getId();
                mFirebaseLoginWorker.sendRestoreOldUserDataRequest(idToken);
            }  else {
                // A failure is logged, shown to the user and reported to analytics.
                MiscUtils.log("[AccountFirebaseSignedInUserSubmenu] Google sign in failed: " + result.getStatus().toString(), true);
                ToastFactory.makeText(getContext(), "Google sign in failed: " + result.getStatus().toString(), Toast.LENGTH_LONG).show();
                GoogleAnalyticsUtil.trackUserFailedLoginGoogle(getContext(), "Error: " + result.getStatus().toString());
            }
            MiscUtils.log("Activity result with requestCode: " + requestCode + " and resultCode: " + resultCode + " was handled by google api", false);
            return true;
        }
        return false;
    }

    private void startLoginWithGoogle() {
        // signIn returning false is treated as a sign-in already in progress, and the user is told
        // so.
        if (!getMainActivity().getGoogleApiWorker().signIn(getMainActivity(), 9012)) {
            ToastFactory.makeText(getContext(), getResources().getString(R.string.firebase_login_already_in_progress), Toast.LENGTH_LONG).show();
        }
    }

}
