/*
 * Runs the restore-password screen as an account submenu. The constructor inflates the layout,
 * wires the views and gets the shared FirebaseLoginWorker from MainApplication. The reset button
 * checks the email field, then asks that worker to send the restore email with request code 4.
 * Results come back through onFirebaseLoginEvent: error arrays go to handleErrors, progress
 * updates go to the account base, and code 9 shows a toast and moves to submenu 6 with the entered
 * email. When the soft keyboard handler reports a shrunken frame, the spacer views are hidden and
 * the logo is squeezed; the restore callback undoes this using the logo height saved after the
 * first layout pass.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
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
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

public class AccountFirebaseRestorePasswordSubmenu extends AccountAbstractSubmenu {
    private Toolbar mToolbar;

    private TextView mEmailTextView;
    private Button mResetPassword;
    private Button mSignIn;
    private TextInputLayout mEmailInput;
    private ImageView mLogoImage;
    /**
     * Logo height in pixels, saved on the first global layout pass. It stays 0 until that pass
     * runs, so a restore callback that arrives earlier would set the logo height to 0.
     */
    private int mInitialLogoSize = 0;
    private View mBottomBlockMargin;
    private View mTopBlockMargin;
    private View mTopMarginView;

    /**
     * The worker is assigned near the end of the constructor. The reset click listener reads this
     * field only when the button is clicked, so assigning it after the listener is set still
     * works.
     */
    private FirebaseLoginWorker mFirebaseLoginWorker;

    public AccountFirebaseRestorePasswordSubmenu(Context context,
                                                 AccountMenuBase base)
    {
        super(context, base);

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.firebase_login_forgot_password, this);

        mToolbar = (Toolbar) root.findViewById(R.id.firebase_forgot_password_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSubmenu(6);
            }
        });

        mResetPassword = (Button) findViewById(R.id.firebase_reset_password_button);
        mSignIn = (Button) findViewById(R.id.firebase_forgot_password_sign_up_button);
        MiscUtils.setViewBackgroundTint(mResetPassword, getResources().getColor(R.color.ldp_dp24_color_main));
        // Like the toolbar navigation and onBackClick, this button goes to submenu 6 without any
        // email. Only the success path in onFirebaseLoginEvent passes the entered email along.
        mSignIn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showSubmenu(6);
            }
        });


        mEmailTextView = (TextView) findViewById(R.id.firebase_forgot_password_enter_email);
        mEmailInput = (TextInputLayout) findViewById(R.id.firebase_forgot_password_enter_email_layout);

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
                // Any edit to the email clears an error shown earlier, so a message set by
                // checkInputFields or handleErrors goes away as soon as the user types.
                mEmailInput.setError(null);
                mEmailInput.setErrorEnabled(false);
            }
        });

        mLogoImage = (ImageView) findViewById(R.id.firebase_forgot_password_logo_image);
        mTopMarginView = findViewById(R.id.firebase_forgot_password_margin_top);
        mTopBlockMargin = findViewById(R.id.firebase_forgot_password_block_margin_top);
        mBottomBlockMargin = findViewById(R.id.firebase_forgot_password_block_margin_bottom);

        // Saves the logo's laid-out height once, then removes itself. Later layout passes,
        // including the one after the shrink callback resizes the logo, therefore cannot overwrite
        // the saved value.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                mInitialLogoSize = mLogoImage.getHeight();
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // 400 dp, converted to pixels, is the threshold passed to the base class's soft keyboard
        // handler. Every view hidden or resized in the shrink callback must be put back in the
        // restore callback.
        initSoftKeyboardHandler((int)MiscUtils.dpToPx(getContext(), 400), new OnSizeThresholdListener()
        {
            @Override
            public void onDisplayFrameShrank(int height)
            {
                mTopMarginView.setVisibility(View.GONE);
                mTopBlockMargin.setVisibility(View.GONE);
                mBottomBlockMargin.setVisibility(View.GONE);


                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mLogoImage.getLayoutParams();
                // The logo height becomes the toolbar height minus 16 dp. For example, a 112 px
                // toolbar at 2x density gives 112 - 32 = 80 px, with 16 px (8 dp) above and below.
                layoutParams.height = (int)(mToolbar.getHeight() - MiscUtils.dpToPx(getContext(), 16));
                int cap = (int) MiscUtils.dpToPx(getContext(), 8);
                layoutParams.setMargins(0, cap, 0, cap);
                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                // Passes the reported frame height to the account base for its progress bar
                // layout; restoreProgressBarLayoutHeight reverses this in the restore callback.
                mAccountBase.setProgressBarLayoutHeight(height);
            }

            @Override
            public void onDisplayFrameRestored()
            {
                mTopMarginView.setVisibility(View.VISIBLE);
                mTopBlockMargin.setVisibility(View.VISIBLE);
                mBottomBlockMargin.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mLogoImage.getLayoutParams();
                layoutParams.height = mInitialLogoSize;
                // Only a top margin of space_x8 is set here, so the 8 dp bottom margin added by
                // the shrink callback is cleared.
                layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.space_x8), 0, 0);
                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                mAccountBase.restoreProgressBarLayoutHeight();
            }
        });

        mResetPassword.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!checkInputFields()) return;

                String email = mEmailTextView.getText().toString().trim();
                mFirebaseLoginWorker.startSendRestorePasswordEmail(email, 4);
            }
        });


        mFirebaseLoginWorker = ((MainApplication)getMainActivity().getApplication()).getFirebaseLoginWorker();

        // The page-open event is tracked each time this submenu is constructed.
        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Account Restore Password");
    }

    @Override
    public boolean onBackClick()
    {
        showSubmenu(6);
        return true;
    }

    /**
     * Clears the error state first, then flags an empty or whitespace-only email with the
     * empty-string message. Returns false only in that case.
     */
    private boolean checkInputFields()
    {
        boolean isSuccess = true;

        mEmailInput.setErrorEnabled(false);
        if(mEmailTextView.getText().toString().trim().length() == 0)
        {
            mEmailInput.setErrorEnabled(true);
            mEmailInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            isSuccess = false;
        }

        return isSuccess;
    }

    // errors holds the email, password and general error texts in that order
    private void handleErrors(String[] errors)
    {
        // The array needs at least three entries. Index 1 is read by neither this screen nor its
        // layout code. A null email text turns the field's error off after clearing it; a non-null
        // general text is shown as a long toast.
        String emailErrorText = errors[0];
        String generalErrorText = errors[2];

        mEmailInput.setErrorEnabled(true);
        mEmailInput.setError(emailErrorText);
        if(emailErrorText == null)
        {
            mEmailInput.setErrorEnabled(false);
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
            case 10:
            case 18:
                // This cast works only when the sender passed a String[] as the varargs array
                // itself; any other array type throws ClassCastException here.
                String[] errors = (String[])args;
                handleErrors(errors);
                break;
            case 19:
                // args[0] is formatted into the conflicting-provider string and shown as the email
                // field's error, with no general toast.
                String message = getResources().getString(R.string.firebase_login_conflicting_provider, (String)args[0]);
                errors = new String[]{message, null, null};
                handleErrors(errors);
                break;
            case 11:
                mAccountBase.handleProgressBarStateEvent(args);
                break;
            case 9:
                ToastFactory.makeText(getContext(), getResources().getString(R.string.firebase_login_we_ve_sent_you_an_email_message)
                    + "\n" + getResources().getString(R.string.firebase_login_check_your_email_message), Toast.LENGTH_LONG).show();
                // Passes the current, untrimmed email text to submenu 6 together with the switch.
                showSubmenu(6, mEmailTextView.getText().toString());
                break;
        }
    }
}
