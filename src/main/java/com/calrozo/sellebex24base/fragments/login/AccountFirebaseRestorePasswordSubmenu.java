/*
 * Lets the user type an email address and ask for a password-restore message through the
 * FirebaseLoginWorker shared via MainApplication. The reset button checks the email field first.
 * It then hands the trimmed address to startSendRestorePasswordEmail. Outcomes return through
 * onFirebaseLoginEvent, which maps event codes to one of three things: a toast plus navigation,
 * field errors or a toast, or progress-bar updates on the container. A soft-keyboard handler from
 * the base class compacts the layout when the display frame shrinks and restores it afterwards.
 * The toolbar arrow, the sign-in button and the back key all lead to showSubmenu(6).
 */
package com.calrozo.sellebex24base.fragments.login;

import android.content.Context;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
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

/**
 * This submenu allows user to enter the email address and then reset password using it.
 */

public class AccountFirebaseRestorePasswordSubmenu extends AccountAbstractSubmenu {
    private Toolbar mToolbar;
    private Button mResetPassword;
    private Button mSignIn;
    private TextView mEmailTextView;
    private TextInputLayout mEmailInput;

    private ImageView mLogoImage;
    /**
     * Logo height in pixels, captured on the first layout pass so onDisplayFrameRestored can put
     * it back. It stays 0 until that pass has run.
     */
    private int mInitialLogoSize = 0;

    private View mTopMarginView;
    private View mTopBlockMargin;
    private View mBottomBlockMargin;

    private FirebaseLoginWorker mFirebaseLoginWorker;

    public AccountFirebaseRestorePasswordSubmenu(Context context, AccountMenuBase containerView) {
        super(context, containerView);
        View view = inflate(context, R.layout.firebase_login_forgot_password, this);

        mToolbar = (Toolbar) view.findViewById(R.id.firebase_forgot_password_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubmenu(6);
            }
        });

        mResetPassword = (Button) findViewById(R.id.firebase_reset_password_button);
        mSignIn = (Button) findViewById(R.id.firebase_forgot_password_sign_up_button);

        // Tints the reset button with the main app colour through a helper rather than relying on
        // the layout's background.
        MiscUtils.setViewBackgroundTint(mResetPassword,
                getResources().getColor(R.color.ldp_dp24_color_main));

        mSignIn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubmenu(6);
            }
        });

        mEmailTextView = (TextView) findViewById(R.id.firebase_forgot_password_enter_email);
        mEmailInput = (TextInputLayout) findViewById(R.id.firebase_forgot_password_enter_email_layout);
        mEmailTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the error on every edit makes a stale message vanish as soon as the
                // user types. Disabling the error also collapses the space the error line
                // reserves.
                mEmailInput.setError(null);
                mEmailInput.setErrorEnabled(false);
            }
        });

        mLogoImage = (ImageView) findViewById(R.id.firebase_forgot_password_logo_image);
        mTopMarginView = findViewById(R.id.firebase_forgot_password_margin_top);
        mTopBlockMargin = findViewById(R.id.firebase_forgot_password_block_margin_top);
        mBottomBlockMargin = findViewById(R.id.firebase_forgot_password_block_margin_bottom);

        // The height is read after layout because getHeight() is 0 before measurement. The
        // listener removes itself on its first call, so later layouts, such as those after the
        // logo is shrunk, cannot overwrite the original size.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mInitialLogoSize = mLogoImage.getHeight();
                //We don't need this listener anymore
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // Threshold passed to the keyboard handler, in pixels. For example, 400dp on a density-2.0
        // screen gives 800.
        int minScreenHeight = (int)MiscUtils.dpToPx(getContext(), 400.0F);
        initSoftKeyboardHandler(minScreenHeight, new OnSizeThresholdListener() {
            @Override
            public void onDisplayFrameShrank(int shrankHeight) {
                mTopMarginView.setVisibility(GONE);
                mTopBlockMargin.setVisibility(GONE);
                mBottomBlockMargin.setVisibility(GONE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLogoImage.getLayoutParams();
                // The compact logo is 16dp shorter than the toolbar. For example, a 112px toolbar
                // at density 2.0 gives 112 - 32 = 80px, with 16px margins above and below.
                layoutParams.height = (int)(mToolbar.getHeight() - MiscUtils.dpToPx(getContext(), 16));
                int logoMargins = (int)MiscUtils.dpToPx(getContext(), 8);
                layoutParams.setMargins(0, logoMargins, 0, logoMargins);
                // The layout params were changed in place, so the logo only picks up the new size
                // once a layout is requested.
                mLogoImage.requestLayout();

                mLogoImage.invalidate();
                // Keeps the container's progress overlay matched to the reduced visible height.
                mAccountBase.setProgressBarLayoutHeight(shrankHeight);
            }
            @Override
            public void onDisplayFrameRestored() {
                mTopMarginView.setVisibility(VISIBLE);
                mTopBlockMargin.setVisibility(VISIBLE);
                mBottomBlockMargin.setVisibility(VISIBLE);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLogoImage.getLayoutParams();
                layoutParams.height = mInitialLogoSize;
                int logoMargins = (int)getResources().getDimensionPixelSize(R.dimen.space_x8);
                // Restores the original geometry: the captured height, a top margin from the
                // space_x8 dimension, and no bottom margin.
                layoutParams.setMargins(0, logoMargins, 0, 0);
                mLogoImage.requestLayout();

                mLogoImage.invalidate();
                mAccountBase.restoreProgressBarLayoutHeight();
            }
        });

        mResetPassword.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInputFields()) {
                    // mFirebaseLoginWorker is read when the click happens, so assigning it further
                    // down the constructor still works.
                    mFirebaseLoginWorker.startSendRestorePasswordEmail(mEmailTextView.getText().toString().trim(), 4);
                }
            }
        });

        mFirebaseLoginWorker = ((MainApplication)getMainActivity().getApplication()).getFirebaseLoginWorker();

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Account Restore Password");
    }

    @Override
    public boolean onBackClick() {
        showSubmenu(6);
        return true;
    }

    /**
     * Returns false and shows an error when the email is empty after trimming; for example, "   "
     * fails. The error is cleared first, so a passing check also removes an old message.
     */
    private boolean checkInputFields() {
        boolean result = true;
        mEmailInput.setErrorEnabled(false);
        if (mEmailTextView.getText().toString().trim().length() == 0) {
            mEmailInput.setErrorEnabled(true);
            mEmailInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            result = false;
        }
        return result;
    }

    /**
     * Expects an array of at least three entries: index 0 is the email error and index 2 a general
     * message. Index 1 is not used on this screen. A null entry means there is no error for that
     * slot.
     */
    private void handleErrors(String[] errorMessages) {
        String errorMessageEmail = errorMessages[0];
        String errorMessageUnclassified = errorMessages[2];
        // Enabling before setError and disabling afterwards on null means a null email error
        // leaves the field without an error line.
        mEmailInput.setErrorEnabled(true);
        mEmailInput.setError(errorMessageEmail);
        if (errorMessageEmail == null) {
            mEmailInput.setErrorEnabled(false);
        }
        if (errorMessageUnclassified != null) {
            ToastFactory.makeText(getContext(), errorMessageUnclassified, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFirebaseLoginEvent(int eventType, Object... eventData) {
        switch (eventType) {
            case 9:
                // On this event the two messages are joined by a newline into one long toast. The
                // typed email is then passed on with showSubmenu(6).
                String checkEmailMessage = getResources().getString(R.string.firebase_login_we_ve_sent_you_an_email_message) + "\n" + getResources().getString(R.string.firebase_login_check_your_email_message);
                ToastFactory.makeText(getContext(), checkEmailMessage, Toast.LENGTH_LONG).show();
                showSubmenu(6, mEmailTextView.getText().toString());
                break;
            case 10:
                // eventData must really be a String[] for this cast to work.
                handleErrors((String[]) eventData);
                break;
            case 18:
                handleErrors((String[]) eventData);
                break;
            case 19:
                // Formats eventData[0] into the resource string and shows the result as an
                // email-field error.
                String message = getResources().getString(R.string.firebase_login_conflicting_provider, (String)eventData[0]);
                handleErrors(new String[]{message, null, null});
                break;
            case 11:
                // Progress-bar events are forwarded unchanged to the container. Event codes not
                // listed here are ignored.
                mAccountBase.handleProgressBarStateEvent(eventData);
                break;
            default:
                break;
        }
    }
}
