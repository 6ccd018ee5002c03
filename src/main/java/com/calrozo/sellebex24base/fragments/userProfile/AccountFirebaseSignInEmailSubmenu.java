/*
 * Runs the email-and-password sign-in screen as an account submenu. The constructor inflates the
 * layout, fills in the email when one is given, and wires validation, keyboard and navigation
 * handlers. It ends by calling updateUserSignInStatus, which needs mFirebaseLoginWorker to be
 * assigned already. The sign-in button checks both fields, may sign the worker out first, then
 * starts sign-in with request code 6. Worker results arrive in onFirebaseLoginEvent, which shows
 * field errors, forwards progress updates, re-checks verification, and moves to submenu 7 once the
 * user is signed in and verified.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

public class AccountFirebaseSignInEmailSubmenu extends AccountAbstractSubmenu {

    private Toolbar mToolbar;

    private TextView mEmailTextView;
    private TextView mPasswordTextView;
    private Button mSignInButton;
    private TextInputLayout mEmailInput;
    private TextInputLayout mPasswordInput;
    private FirebaseLoginWorker mFirebaseLoginWorker;
    private ImageView mLogoImage;
    /**
     * Logo height in pixels, saved on the first global layout pass and used by the restore
     * callback. It stays 0 until that pass runs.
     */
    private int mInitialLogoSize = 0;
    private TextView mTermsTextView;
    private View mTopMarginView;
    private View mTopBlockMargin;

    private Button mRestorePassword;
    public AccountFirebaseSignInEmailSubmenu(Context context,
                                             AccountMenuBase base,
                                             String email)
    {
        super(context, base);

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.firebase_login_sign_in, this);

        mToolbar = (Toolbar) root.findViewById(R.id.firebase_sign_in_toolbar);
        // Toolbar navigation and the back key both go through goBack, so both lead to submenu 1.
        mToolbar.setNavigationOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                goBack();
            }
        });

        mToolbar.inflateMenu(R.menu.toolbar_menu_account_with_info);
        // Every menu click returns true, marking all items as handled. Only the info button does
        // anything: it opens submenu 2.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (item.getItemId() == R.id.toolbar_account_info_button)
                {
                    showSubmenu(2);
                }

                return true;
            }
        });

        // The worker is fetched before the listeners are set and before updateUserSignInStatus
        // runs at the end of the constructor, which reads it straight away.
        mFirebaseLoginWorker = ((MainApplication)getMainActivity().getApplication()).getFirebaseLoginWorker();

        mSignInButton = (Button) findViewById(R.id.firebase_sign_in_button);
        MiscUtils.setViewBackgroundTint(mSignInButton, getResources().getColor(R.color.ldp_dp24_color_main));
        mEmailTextView = (TextView) findViewById(R.id.firebase_sign_in_enter_email);
        mPasswordTextView  = (TextView) findViewById(R.id.firebase_sign_in_enter_password);
        mEmailInput = (TextInputLayout) findViewById(R.id.firebase_sign_in_enter_email_layout);
        mPasswordInput = (TextInputLayout) findViewById(R.id.firebase_sign_in_enter_password_layout);
        mLogoImage = (ImageView) findViewById(R.id.firebase_login_sign_in_logo_image);

        mTermsTextView = (TextView) findViewById(R.id.firebase_login_sign_in_terms);
        // The terms text comes from the main sign-in submenu's static builder. LinkMovementMethod
        // makes the links in that text respond to taps.
        mTermsTextView.setText(AccountFirebaseMainSignInSubmenu.generateTermsText(this.getResources()));
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());


        mTopMarginView = findViewById(R.id.firebase_login_sign_in_margin_top);
        mTopBlockMargin = findViewById(R.id.firebase_login_sign_in_block_margin_top);

        mRestorePassword = (Button) findViewById(R.id.firebase_login_forgot_password_button);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                mInitialLogoSize = mLogoImage.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // The email is filled in before the text watchers are attached, so setting it here does
        // not run the error-clearing code.
        if(email != null)
        {
            mEmailTextView.setText(email);
        }

        // Each watcher clears only its own field's error when that field is edited; the email and
        // password errors are cleared independently.
        mEmailTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                mEmailInput.setError(null);
                mEmailInput.setErrorEnabled(false);
            }
        });
        mPasswordTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                mPasswordInput.setError(null);
                mPasswordInput.setErrorEnabled(false);
            }
        });
        // The shrink callback hides the top margin, the terms text and the top block margin, and
        // squeezes the logo. The restore callback shows those same views again and resets the
        // logo.
        initSoftKeyboardHandler((int)MiscUtils.dpToPx(getContext(), 400), new OnSizeThresholdListener()
        {
            @Override
            public void onDisplayFrameShrank(int height)
            {
                MiscUtils.log("[LOGIN] sign in with email screen display frame shrank: " + height, false);
                mTopMarginView.setVisibility(View.GONE);
                mTermsTextView.setVisibility(View.GONE);

                mTopMarginView.setVisibility(View.GONE);
                mTopBlockMargin.setVisibility(View.GONE);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mLogoImage.getLayoutParams();
                // The logo height becomes the toolbar height minus 16 dp. For example, a 168 px
                // toolbar at 3x density gives 168 - 48 = 120 px, with 24 px (8 dp) above and
                // below.
                layoutParams.height = (int)(mToolbar.getHeight() - MiscUtils.dpToPx(getContext(), 16));
                int cap = (int) MiscUtils.dpToPx(getContext(), 8);
                layoutParams.setMargins(0, cap, 0, cap);
                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                mAccountBase.setProgressBarLayoutHeight(height);
            }

            @Override
            public void onDisplayFrameRestored()
            {
                MiscUtils.log("[LOGIN] sign in with email screen display frame restored", false);
                mTopMarginView.setVisibility(View.VISIBLE);
                mTermsTextView.setVisibility(View.VISIBLE);
                mTopMarginView.setVisibility(View.VISIBLE);
                mTopBlockMargin.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mLogoImage.getLayoutParams();
                layoutParams.height = mInitialLogoSize;
                // Only a top margin of space_x8 is set, which clears the 8 dp bottom margin added
                // on shrink.
                layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.space_x8), 0, 0);
                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                mAccountBase.restoreProgressBarLayoutHeight();
            }
        });

        mRestorePassword.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSubmenu(4);
            }
        });

        mSignInButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A failed check returns here with the field errors already shown.
                if(!checkInputFields()) return;

                String email = mEmailTextView.getText().toString().trim();

                if(!email.equals(LocalUserData.getEmail()))
                {
                    mFirebaseLoginWorker.signOut();
                }

                // When shouldVerifyEmail is true, the worker is signed out here, which can be a
                // second sign-out after the one above. Both branches pass the untrimmed password
                // and code 6.
                if(mFirebaseLoginWorker.shouldVerifyEmail())
                {
                    mFirebaseLoginWorker.signOut();
                    mFirebaseLoginWorker.startSignInWithEmail(email,
                            mPasswordTextView.getText().toString(), 6);
                }
                else
                {
                    mFirebaseLoginWorker.startSignInWithEmail(email,
                            mPasswordTextView.getText().toString(), 6);
                }

            }
        });

        updateUserSignInStatus();

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Account Email Sign In");

    }

    /**
     * Acts only when shouldVerifyEmail is true: it replaces the email field with the stored email
     * and shows the worker's verification alert. It runs at the end of construction, on code 2,
     * and from onUserReloaded.
     */
    private void updateUserSignInStatus()
    {
        if(mFirebaseLoginWorker.shouldVerifyEmail())
        {
            mEmailTextView.setText(LocalUserData.getEmail());
            mFirebaseLoginWorker.showEmailVerificationAlert(getContext());
        }
    }

    /**
     * Reached on code 8. It re-runs the verification check, then goes on to submenu 7 only if
     * isUserSignedInAndEmailVerified returns true; otherwise it only logs.
     */
    private void onUserReloaded()
    {
        updateUserSignInStatus();

        if(mFirebaseLoginWorker.isUserSignedInAndEmailVerified())
        {
            onUserSingedInAndVerified();
        }
        else
        {
            MiscUtils.log("[LOGIN] User data was reloaded but email was not verified", false);
        }
    }

    private void onUserSingedInAndVerified()
    {
        // When Settings.DEBUG is set, a long toast with the stored email is shown before the
        // switch to submenu 7. This method is also reached directly on code 3.
        if(Settings.DEBUG)
        {
            ToastFactory.makeText(getContext(), "[DEBUG] User " + LocalUserData.getEmail() + " is logged in and email is verified. " +
                    "Starting to send data to the server", Toast.LENGTH_LONG).show();
        }

        showSubmenu(7);
    }

    private void goBack()
    {
        showSubmenu(1);
    }

    @Override
    public boolean onBackClick()
    {
        goBack();
        return true;
    }

    /**
     * Both fields are always checked, so both errors can appear at once. The email is trimmed but
     * the password is not, so a password made only of spaces passes.
     */
    private boolean checkInputFields()
    {
        boolean isSuccess = true;
        mEmailInput.setErrorEnabled(false);
        mPasswordInput.setErrorEnabled(false);
        if(mEmailTextView.getText().toString().trim().length() == 0)
        {
            mEmailInput.setErrorEnabled(true);
            mEmailInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            isSuccess = false;
        }

        if(mPasswordTextView.getText().toString().length() == 0)
        {
            mPasswordInput.setErrorEnabled(true);
            mPasswordInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            isSuccess = false;
        }

        return isSuccess;
    }

    // errors holds the email, password and general error texts in that order
    private void handleErrors(String[] errors)
    {
        // The array needs at least three entries. A null field entry turns that field's error off
        // after clearing its text; a non-null general text becomes a long toast.
        String emailErrorText = errors[0];
        String passwordErrorText = errors[1];
        String generalErrorText = errors[2];

        mEmailInput.setErrorEnabled(true);
        mPasswordInput.setErrorEnabled(true);
        mEmailInput.setError(emailErrorText);
        mPasswordInput.setError(passwordErrorText);
        if(emailErrorText == null)
        {
            mEmailInput.setErrorEnabled(false);
        }
        if(passwordErrorText == null)
        {
            mPasswordInput.setErrorEnabled(false);
        }

        if(generalErrorText != null)
        {
            ToastFactory.makeText(getContext(), generalErrorText, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFirebaseLoginEvent(int code, Object... args)
    {
        // Codes not listed here are ignored.
        switch (code)
        {
            case 2:
                updateUserSignInStatus();
                break;
            case 4:
            case 18:
                // This cast works only when the sender passed a String[] as the varargs array
                // itself; any other array type throws ClassCastException.
                String[] errors = (String[])args;
                handleErrors(errors);
                break;
            case 19:
                // args[0] is formatted into the conflicting-provider string and shown only as the
                // email field's error.
                String message = getResources().getString(R.string.firebase_login_conflicting_provider, (String)args[0]);
                errors = new String[]{message, null, null};
                handleErrors(errors);
                break;
            case 11:
                // Progress updates are handed to the account base unchanged, so this screen keeps
                // no progress state of its own.
                mAccountBase.handleProgressBarStateEvent(args);
                break;
            case 3:
                onUserSingedInAndVerified();
                break;
            case 8:
                onUserReloaded();
                break;
        }
    }


}
