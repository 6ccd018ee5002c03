/*
 * Lets a user sign in with an email and password through the FirebaseLoginWorker shared via
 * MainApplication. Outcomes come back through onFirebaseLoginEvent, which can refresh the
 * verification state, move on to showSubmenu(7), show field errors or forward progress events.
 * Before each sign-in the button handler may sign out the worker's current user, depending on the
 * typed email and on shouldVerifyEmail. The screen also shows generated terms text with tappable
 * links. It offers a link to the restore-password screen and an info menu item. A soft-keyboard
 * handler hides the terms and margins and shrinks the logo when the display frame shrinks.
 */
package com.calrozo.sellebex24base.fragments.login;

import android.content.Context;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

public class AccountFirebaseSignInEmailSubmenu extends AccountAbstractSubmenu {
    private Toolbar mToolbar;
    private Button mSignInButton;
    private TextView mEmailTextView;
    private TextView mPasswordTextView;
    private TextInputLayout mEmailInput;
    private TextInputLayout mPasswordInput;

    private ImageView mLogoImage;
    /**
     * Logo height in pixels, captured on the first layout pass so onDisplayFrameRestored can
     * restore it. It is 0 until that pass runs.
     */
    private int mInitialLogoSize = 0;

    private TextView mTermsTextView;
    private View mTopMarginView;
    private View mTopBlockMargin;
    private Button mRestorePassword;

    private FirebaseLoginWorker mFirebaseLoginWorker;

    public AccountFirebaseSignInEmailSubmenu(Context context, final AccountMenuBase containerView, String initialEmail) {
        super(context, containerView);
        View view = inflate(context, R.layout.firebase_login_sign_in, this);

        mToolbar = (Toolbar) view.findViewById(R.id.firebase_sign_in_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        // Any menu item click is consumed by returning true, but only the info button opens
        // showSubmenu(2).
        mToolbar.inflateMenu(R.menu.toolbar_menu_account_with_info);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.toolbar_account_info_button) {
                    showSubmenu(2);
                }
                return true;
            }
        });

        mFirebaseLoginWorker = ((MainApplication)getMainActivity().getApplication()).getFirebaseLoginWorker();

        mSignInButton = (Button) findViewById(R.id.firebase_sign_in_button);
        MiscUtils.setViewBackgroundTint(mSignInButton,
                getResources().getColor(R.color.ldp_dp24_color_main));

        mEmailTextView = (TextView) findViewById(R.id.firebase_sign_in_enter_email);
        mPasswordTextView = (TextView) findViewById(R.id.firebase_sign_in_enter_password);
        mEmailInput = (TextInputLayout) findViewById(R.id.firebase_sign_in_enter_email_layout);
        mPasswordInput = (TextInputLayout) findViewById(R.id.firebase_sign_in_enter_password_layout);

        mLogoImage = (ImageView) findViewById(R.id.firebase_login_sign_in_logo_image);
        mTermsTextView = (TextView) findViewById(R.id.firebase_login_sign_in_terms);
        // The terms text is built by AccountFirebaseMainSignInSubmenu. LinkMovementMethod is
        // needed for links inside that text to respond to taps.
        mTermsTextView.setText(AccountFirebaseMainSignInSubmenu.generateTermsText(getResources()));
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mTopMarginView = findViewById(R.id.firebase_login_sign_in_margin_top);
        mTopBlockMargin = findViewById(R.id.firebase_login_sign_in_block_margin_top);

        mRestorePassword = (Button) findViewById(R.id.firebase_login_forgot_password_button);

        // The height is read after layout because it is 0 before measurement. The listener removes
        // itself so later layouts, after shrinking, cannot replace the original size.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mInitialLogoSize = mLogoImage.getHeight();
                //We don't need this listener anymore
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        if (initialEmail != null) {
            // The initial email is set before the text watchers are attached.
            // updateUserSignInStatus at the end of the constructor may then replace it with the
            // current user's email.
            mEmailTextView.setText(initialEmail);
        }

        mEmailTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Editing a field clears only that field's error and collapses its error line.
                mEmailInput.setError(null);
                mEmailInput.setErrorEnabled(false);
            }
        });

        mPasswordTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                mPasswordInput.setError(null);
                mPasswordInput.setErrorEnabled(false);
            }
        });

        // Keyboard threshold in pixels. For example, 400dp at density 2.0 gives 800.
        int minScreenHeight = (int)MiscUtils.dpToPx(getContext(), 400.0F);
        initSoftKeyboardHandler(minScreenHeight, new OnSizeThresholdListener() {
            @Override
            public void onDisplayFrameShrank(int shrankHeight) {
                MiscUtils.log("[LOGIN] sign in with email screen display frame shrank: " + shrankHeight, false);
                mTopMarginView.setVisibility(GONE);
                mTermsTextView.setVisibility(GONE);
                mTopMarginView.setVisibility(GONE);
                mTopBlockMargin.setVisibility(GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLogoImage.getLayoutParams();

                // The compact logo is the toolbar height minus 16dp. For example, 112px - 32px =
                // 80px at density 2.0, with 8dp margins above and below.
                layoutParams.height = (int)(mToolbar.getHeight() - MiscUtils.dpToPx(getContext(), 16));
                int logoMargins = (int)MiscUtils.dpToPx(getContext(), 8);
                layoutParams.setMargins(0, logoMargins, 0, logoMargins);
                // The layout params were changed in place, so a layout request is needed for the
                // new size to apply.
                mLogoImage.requestLayout();

                mLogoImage.invalidate();
                mAccountBase.setProgressBarLayoutHeight(shrankHeight);
            }
            @Override
            public void onDisplayFrameRestored() {
                MiscUtils.log("[LOGIN] sign in with email screen display frame restored", false);
                mTopMarginView.setVisibility(VISIBLE);
                mTermsTextView.setVisibility(VISIBLE);
                mTopMarginView.setVisibility(VISIBLE);
                mTopBlockMargin.setVisibility(VISIBLE);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLogoImage.getLayoutParams();

                // Puts back the captured height and the space_x8 top margin, with no bottom
                // margin.
                layoutParams.height = mInitialLogoSize;
                int logoMargins = (int)getResources().getDimensionPixelSize(R.dimen.space_x8);
                layoutParams.setMargins(0, logoMargins, 0, 0);
                mLogoImage.requestLayout();

                mLogoImage.invalidate();
                mAccountBase.restoreProgressBarLayoutHeight();
            }
        });

        mRestorePassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubmenu(4);
            }
        });

        mSignInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInputFields()) {
                    String userEmail = mEmailTextView.getText().toString().trim();
                    // If the typed email differs from the current user's, the worker signs out
                    // first. For example, typed b@x with current a@x signs out. A null current
                    // email also differs, because String.equals(null) is false.
                    if (!userEmail.equals(mFirebaseLoginWorker.getCurrentUserEmail())) {
                        mFirebaseLoginWorker.signOut();
                    }

                    // When email verification is pending, the user is signed out before signing in
                    // again. Both branches then start the same sign-in with the untrimmed password
                    // and code 6.
                    if (mFirebaseLoginWorker.shouldVerifyEmail()) {
                        mFirebaseLoginWorker.signOut();
                        mFirebaseLoginWorker.startSignInWithEmail(userEmail, mPasswordTextView.getText().toString(), 6);
                    } else {
                        mFirebaseLoginWorker.startSignInWithEmail(userEmail, mPasswordTextView.getText().toString(), 6);
                    }
                }
            }
        });

        // Runs after the initial email was set. When verification is pending, it overwrites that
        // email with the current user's email and shows the alert.
        updateUserSignInStatus();

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Account Email Sign In");
    }

    private void updateUserSignInStatus() {
        // Only acts when the worker reports that email verification is needed. Otherwise the field
        // keeps what the user or the caller put there.
        if (mFirebaseLoginWorker.shouldVerifyEmail()) {
            mEmailTextView.setText(mFirebaseLoginWorker.getCurrentUserEmail());
            mFirebaseLoginWorker.showEmailVerificationAlert(getContext());
        }
    }

    /**
     * After a user reload, re-runs the verification check. It moves on only if the worker reports
     * the user as signed in and verified; otherwise it just logs.
     */
    private void onUserReloaded() {
        updateUserSignInStatus();
        if (mFirebaseLoginWorker.isUserSignedInAndEmailVerified()) {
            onUserSingedInAndVerified();
        } else {
            MiscUtils.log("[LOGIN] User data was reloaded but email was not verified", false);
        }
    }

    private void onUserSingedInAndVerified() {
        // The debug toast appears only when Settings.DEBUG is set. Navigation to showSubmenu(7)
        // happens either way.
        if (Settings.DEBUG) {
            ToastFactory.makeText(getContext(), "[DEBUG] User " + mFirebaseLoginWorker.getCurrentUserEmail() + " is logged in and email is verified. Starting to send data to the server", Toast.LENGTH_LONG).show();
        }
        showSubmenu(7);
    }

    private void goBack() {
        showSubmenu(1);
    }

    @Override
    public boolean onBackClick() {
        goBack();
        return true;
    }

    /**
     * Both fields are checked so both errors can show at once. The email is trimmed but the
     * password is not, so a password of only spaces passes.
     */
    private boolean checkInputFields() {
        boolean result = true;
        mEmailInput.setErrorEnabled(false);
        mPasswordInput.setErrorEnabled(false);
        if (mEmailTextView.getText().toString().trim().length() == 0) {
            mEmailInput.setErrorEnabled(true);
            mEmailInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            result = false;
        }
        if (mPasswordTextView.getText().toString().length() == 0) {
            mPasswordInput.setErrorEnabled(true);
            mPasswordInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            result = false;
        }
        return result;
    }

    /**
     * Expects at least three entries: index 0 is the email error, 1 the password error and 2 a
     * general message shown as a toast. A null entry leaves that field without an error line.
     */
    private void handleErrors(String[] errorMessages) {
        String errorMessageEmail = errorMessages[0];
        String errorMessagePassword = errorMessages[1];
        String errorMessageUnclassified = errorMessages[2];

        // Errors are enabled before setError, then disabled again for null entries, so only fields
        // with a message keep an error line.
        mEmailInput.setErrorEnabled(true);
        mPasswordInput.setErrorEnabled(true);

        mEmailInput.setError(errorMessageEmail);
        mPasswordInput.setError(errorMessagePassword);

        if (errorMessageEmail == null) {
            mEmailInput.setErrorEnabled(false);
        }
        if (errorMessagePassword == null) {
            mPasswordInput.setErrorEnabled(false);
        }

        if (errorMessageUnclassified != null) {
            ToastFactory.makeText(getContext(), errorMessageUnclassified, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFirebaseLoginEvent(int eventType, Object... eventData) {
        switch (eventType) {
            case 2:
                updateUserSignInStatus();
                break;
            case 3:
                onUserSingedInAndVerified();
                break;
            case 4:
                // eventData must be an actual String[] with at least three entries for this cast
                // and handleErrors to work.
                handleErrors((String[]) eventData);
                break;
            case 8:
                onUserReloaded();
                break;
            case 11:
                // Progress events go straight to the container. Event codes without a case fall
                // through the switch and are ignored.
                mAccountBase.handleProgressBarStateEvent(eventData);
                break;
            case 18:
                handleErrors((String[]) eventData);
                break;
            case 19:
                // Formats eventData[0] into the resource string and reports it as an email-field
                // error only.
                String message = getResources().getString(R.string.firebase_login_conflicting_provider, (String)eventData[0]);
                handleErrors(new String[]{message, null, null});
                break;
        }
    }
}
