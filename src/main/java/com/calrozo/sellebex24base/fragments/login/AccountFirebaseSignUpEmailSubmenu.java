/*
 * Lets a user create an account from an email and a password, and hands the actual sign-up to the
 * shared FirebaseLoginWorker taken from the application. The constructor inflates the layout,
 * wires the toolbar, input and button listeners, and registers a soft-keyboard handler that
 * shrinks or restores the header area. A tap on the sign-up button runs checkInputFields and only
 * then calls the worker. Results come back through onFirebaseLoginEvent, which sends field errors
 * to handleErrors and moves to another submenu on success.
 */
package com.calrozo.sellebex24base.fragments.login;

import android.content.Context;
import androidx.annotation.NonNull;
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
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

// menu for signing up with email and password
public class AccountFirebaseSignUpEmailSubmenu extends AccountAbstractSubmenu {
    private Toolbar mToolbar;

    private TextView mEmailTextView;
    private TextView mPasswordTextView;
    private TextInputLayout mEmailInput;
    private TextInputLayout mPasswordInput;

    private Button mSignUpButton;

    private ImageView mLogoImage;

    private TextView mTermsTextView;

    private View mTopMarginView;
    private View mTopBlockMargin;
    private View mBottomBlockMargin;

    /**
     * Logo height in pixels, taken from the first layout pass. It stays 0 until that pass has run.
     */
    private int mInitialLogoSize = 0;

    private FirebaseLoginWorker mFirebaseLoginWorker;

    public AccountFirebaseSignUpEmailSubmenu(@NonNull Context context,
                                             @NonNull AccountMenuBase container) {
        super(context, container);

        View rootView = inflate(context, R.layout.firebase_login_sign_up, this);

        mToolbar = (Toolbar) rootView.findViewById(R.id.firebase_sign_up_toolbar);

        // Toolbar navigation and the hardware back key (onBackClick) both lead to the same
        // submenu.
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showSubmenu(1);
            }
        });
        mToolbar.inflateMenu(R.menu.toolbar_menu_account_with_info);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.toolbar_account_info_button)
                    showSubmenu(2);
                return true;
            }
        });

        mSignUpButton = (Button) findViewById(R.id.firebase_sign_up_button);
        MiscUtils.setViewBackgroundTint(mSignUpButton, getResources().getColor(R.color.ldp_dp24_color_main));

        mEmailTextView = (TextView) findViewById(R.id.firebase_sign_up_enter_email);
        mPasswordTextView = (TextView) findViewById(R.id.firebase_sign_up_enter_password);
        mEmailInput = (TextInputLayout) findViewById(R.id.firebase_sign_up_enter_email_layout);
        mPasswordInput = (TextInputLayout) findViewById(R.id.firebase_sign_up_enter_password_layout);

        mLogoImage = (ImageView) findViewById(R.id.firebase_login_sign_up_logo_image);

        mTermsTextView = (TextView)findViewById(R.id.firebase_login_sign_up_terms);
        mTermsTextView.setText(AccountFirebaseMainSignInSubmenu.generateTermsText(getResources()));
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mTopMarginView = findViewById(R.id.firebase_login_sign_up_margin_top);
        mTopBlockMargin = findViewById(R.id.firebase_login_sign_up_block_margin_top);
        mBottomBlockMargin = findViewById(R.id.firebase_login_sign_up_block_margin_bottom);

        // Reads the logo height once, after it is first laid out, and then unregisters itself.
        // onDisplayFrameRestored needs that size to undo the shrinking done while the keyboard is
        // open.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mInitialLogoSize = mLogoImage.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // mFirebaseLoginWorker is assigned further down in this constructor. This is fine because
        // the listener only reads it when the user taps, after construction has finished.
        mSignUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInputFields()) {
                    // The email is sent trimmed and the password exactly as typed, matching the
                    // emptiness checks in checkInputFields.
                    mFirebaseLoginWorker.startSignUpWithPassword(mEmailTextView.getText().toString().trim(),
                            mPasswordTextView.getText().toString(),
                            3);
                }
            }
        });


        mEmailTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit clears that field's error at once, so a stale server or validation
                // message does not stay under changed text.
                mEmailInput.setError(null);
                mEmailInput.setErrorEnabled(false);
            }
        });

        mPasswordTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mPasswordInput.setError(null);
                mPasswordInput.setErrorEnabled(false);
            }
        });

        mFirebaseLoginWorker = ((MainApplication)getMainActivity().getApplication()).getFirebaseLoginWorker();

        // The threshold is 400dp converted to pixels, which is 800px at a density of 2.0.
        initSoftKeyboardHandler((int)MiscUtils.dpToPx(getContext(), 400),
                new OnSizeThresholdListener() {
            @Override
            public void onDisplayFrameShrank(int newHeight) {
                mTopMarginView.setVisibility(GONE);
                mTermsTextView.setVisibility(GONE);

                mTopMarginView.setVisibility(GONE);
                mTopBlockMargin.setVisibility(GONE);

                final LinearLayout.LayoutParams logoLayoutParams = (LinearLayout.LayoutParams) mLogoImage.getLayoutParams();
                logoLayoutParams.height = (int)(mToolbar.getHeight() - MiscUtils.dpToPx(getContext(), 16));

                int margins = (int)MiscUtils.dpToPx(getContext(), 8);
                logoLayoutParams.setMargins(0, margins, 0, margins);

                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                mAccountBase.setProgressBarLayoutHeight(newHeight);
            }

            @Override
            public void onDisplayFrameRestored() {
                mTopMarginView.setVisibility(VISIBLE);
                mTermsTextView.setVisibility(VISIBLE);

                mTopMarginView.setVisibility(VISIBLE);
                mTopBlockMargin.setVisibility(VISIBLE);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mLogoImage.getLayoutParams();
                layoutParams.height = mInitialLogoSize;

                int margins = getResources().getDimensionPixelSize(R.dimen.space_x8);
                layoutParams.setMargins(0, margins, 0, 0);
                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                mAccountBase.restoreProgressBarLayoutHeight();
            }
        });

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Account Sign Up");
    }

    @Override
    public boolean onBackClick() {
        showSubmenu(1);
        return true;
    }

    /**
     * Checks both fields on every call, so both empty-field errors can show at once. Error states
     * are reset first so that a field fixed since the last try loses its error. The email is
     * trimmed before the length test but the password is not, so a password of only spaces passes.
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
     * Expects at least three entries: email, password, and unclassified message. A null email or
     * password entry removes that field's error, because setError(null) is followed by disabling
     * the error. A non-null unclassified message is shown as a long toast instead of under a
     * field.
     */
    private void handleErrors(@NonNull String [] errorStrings) {
        String errorMessageEmail = errorStrings[0];
        String errorMessagePassword  = errorStrings[1];
        String errorMessageUnclassified = errorStrings[2];

        mEmailInput.setErrorEnabled(true);
        mPasswordInput.setErrorEnabled(true);

        mEmailInput.setError(errorMessageEmail);
        mPasswordInput.setError(errorMessagePassword);

        if (errorMessageEmail == null) mEmailInput.setErrorEnabled(false);
        if (errorMessagePassword == null)  mPasswordInput.setErrorEnabled(false);

        if (errorMessageUnclassified != null) {
            ToastFactory.makeText(getContext(),
                    errorMessageUnclassified,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void onUserSingUpSuccess() {
        showSubmenu(6);
    }

    @Override
    public void onFirebaseLoginEvent(int eventType, Object... args) {
        switch (eventType) {
            // Passes the raw arguments on to the container's progress bar handler.
            case 11:
                mAccountBase.handleProgressBarStateEvent(args);
                break;
            case 1:
                // args are email, password and unclassified error messages
                handleErrors((String[])args);
                break;
            case 18:
                handleErrors((String[])args);
                break;
            case 19:
                // Puts the conflicting-provider message, formatted with args[0], into the email
                // slot, which leaves any password error cleared.
                String error = getResources().getString(R.string.firebase_login_conflicting_provider,
                        (String)args[0]);
                handleErrors(new String [] {error, null, null});
                break;
            case 0:
                onUserSingUpSuccess();
                break;
        }
    }
}
