/*
 * Email sign-up screen shown as one submenu of the account menu. It checks the email and password
 * fields, hands them to the shared FirebaseLoginWorker, and reacts to the worker's callbacks in
 * onFirebaseLoginEvent. The constructor wires the toolbar, error-clearing watchers, the sign-up
 * click and a soft-keyboard handler that compacts the layout while the visible frame is small. The
 * logo height is captured once after the first layout so compact mode can be undone. Worker errors
 * appear on the input layouts or as a toast, and success moves to submenu 6.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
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

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

public class AccountFirebaseSignUpEmailSubmenu extends AccountAbstractSubmenu{

    private Button mSignUpButton;
    private TextView mEmailTextView;
    private TextView mPasswordTextView;
    private TextInputLayout mEmailInput;
    private TextInputLayout mPasswordInput;
    private FirebaseLoginWorker mFirebaseLoginWorker;
    private ImageView mLogoImage;
    private TextView mTermsTextView;
    private View mTopMarginView;
    private View mTopBlockMargin;
    private View mBottomBlockMargin;
    /**
     * Logo height in pixels from the first completed layout pass; it stays 0 until that pass runs,
     * and onDisplayFrameRestored writes it back as the logo height.
     */
    private int mInitialLogoSize = 0;
    private Toolbar mToolbar;

    public AccountFirebaseSignUpEmailSubmenu(Context context,
                                             final AccountMenuBase accountMenuBase) {
        super(context, accountMenuBase);

        View v = inflate(context, R.layout.firebase_login_sign_up, this);

        mToolbar = v.findViewById(R.id.firebase_sign_up_toolbar);

        // The toolbar arrow goes to submenu 1, the same target as onBackClick.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubmenu(1);
            }
        });

        mToolbar.inflateMenu(R.menu.toolbar_menu_account_with_info);
        // Returns true for every item, so any menu click is consumed, not only the info button.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.toolbar_account_info_button){
                    showSubmenu(2);
                }
                return true;
            }
        });

        mSignUpButton = (Button)findViewById(R.id.firebase_sign_up_button);
        MiscUtils.setViewBackgroundTint(mSignUpButton, getResources()
                .getColor(R.color.ldp_dp24_color_main));

        mEmailTextView = (TextView)findViewById(R.id.firebase_sign_up_enter_email);
        mPasswordTextView = (TextView)findViewById(R.id.firebase_sign_up_enter_password);
        mEmailInput = (TextInputLayout)findViewById(R.id.firebase_sign_up_enter_email_layout);
        mPasswordInput = (TextInputLayout)findViewById(R.id.firebase_sign_up_enter_password_layout);
        mLogoImage = (ImageView)findViewById(R.id.firebase_login_sign_up_logo_image);
        mTermsTextView = (TextView)findViewById(R.id.firebase_login_sign_up_terms);
        // The terms text is built by the main sign-in submenu; LinkMovementMethod is needed for
        // link spans in it to respond to taps.
        mTermsTextView.setText(AccountFirebaseMainSignInSubmenu.generateTermsText(getResources()));
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mTopMarginView = findViewById(R.id.firebase_login_sign_up_margin_top);
        mTopBlockMargin = findViewById(R.id.firebase_login_sign_up_block_margin_top);
        mBottomBlockMargin = findViewById(R.id.firebase_login_sign_up_block_margin_bottom);

        // Measure the logo only once the layout has been laid out

        getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Read here rather than in the constructor because views have no size before
                    // layout. The listener then removes itself, so later keyboard-driven layouts
                    // cannot overwrite the stored size with the shrunken one.
                    mInitialLogoSize = mLogoImage.getHeight();
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        );

        mSignUpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields stop the request before the worker is called; checkInputFields has
                // already put the error text on the layouts.
                if (!checkInputFields()){
                    return;
                }
                // The email is trimmed but the password is sent exactly as typed; 3 is passed to
                // the worker unchanged.
                mFirebaseLoginWorker.startSignUpWithPassword(
                        mEmailTextView.getText().toString().trim(),
                        mPasswordTextView.getText().toString(),
                        3);
            }
        });

        mEmailTextView.addTextChangedListener(new TextWatcher() {
            // Any edit clears that field's error, so a message from validation or from the worker
            // disappears as soon as the user starts correcting it.
            public void afterTextChanged(Editable e) {
                mEmailInput.setError(null);
                mEmailInput.setErrorEnabled(false);
            }
            public void  beforeTextChanged (CharSequence s, int start, int count, int after){}
            public void onTextChanged (CharSequence s, int start, int before, int count){}
        });

        mPasswordTextView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable e) {
                mPasswordInput.setError(null);
                mPasswordInput.setErrorEnabled(false);
            }
            public void  beforeTextChanged (CharSequence s, int start, int count, int after){}
            public void onTextChanged (CharSequence s, int start, int before, int count){}
        });


        // The click listener above reads this field only at click time, after the constructor has
        // returned, so this later assignment is already in place.
        mFirebaseLoginWorker = ((MainApplication)getMainActivity().getApplication()).getFirebaseLoginWorker();

        // The threshold is 400 dp converted to pixels. When the visible frame drops below it, the
        // first callback hides spacing and the terms so the form stays visible; the second
        // callback undoes this.
        initSoftKeyboardHandler((int)MiscUtils.dpToPx(getContext(), 400f),
                new OnSizeThresholdListener() {
            @Override
            public void onDisplayFrameShrank(int visibleScreenSize) {
                mTopMarginView.setVisibility(View.GONE);
                mTermsTextView.setVisibility(View.GONE);
                mTopMarginView.setVisibility(View.GONE);
                mTopBlockMargin.setVisibility(View.GONE);

                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) mLogoImage.getLayoutParams();
                // The compact logo is 16 dp shorter than the toolbar; for example, a 112 px
                // toolbar at density 2 gives 112 − 32 = 80 px.
                layoutParams.height = (int)(mToolbar.getHeight() - MiscUtils.dpToPx(getContext(), 16));

                int logoMarginDp = (int)MiscUtils.dpToPx(getContext(), 8);
                layoutParams.setMargins(0, logoMarginDp, 0, logoMarginDp);
                // Only the LayoutParams object was changed, so requestLayout is needed for the new
                // height and margins to take effect.
                mLogoImage.requestLayout();
                mLogoImage.invalidate();

                // The progress-bar layout is sized to the visible frame so it covers only what the
                // user can see.
                mAccountBase.setProgressBarLayoutHeight(visibleScreenSize);
            }

            @Override
            public void onDisplayFrameRestored() {
                mTopMarginView.setVisibility(View.VISIBLE);
                mTermsTextView.setVisibility(View.VISIBLE);
                mTopMarginView.setVisibility(View.VISIBLE);
                mTopBlockMargin.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams layoutParams =
                        (LinearLayout.LayoutParams) mLogoImage.getLayoutParams();
                layoutParams.height = mInitialLogoSize;
                layoutParams.setMargins(0, getResources().
                        getDimensionPixelSize(R.dimen.space_x8), 0, 0);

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
     * Marks every empty field and returns false if either one is empty, so both errors can show at
     * once. Whitespace-only email counts as empty, while the password counts any character, spaces
     * included. Errors are disabled first so an old message does not stay on a field that is now
     * filled.
     */
    private boolean checkInputFields(){
        boolean result = true;
        mEmailInput.setErrorEnabled(false);
        mPasswordInput.setErrorEnabled(false);
        if(mEmailTextView.getText().toString().trim().length() == 0){
            mEmailInput.setErrorEnabled(true);
            mEmailInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            result = false;
        }
        if(mPasswordTextView.getText().toString().length() == 0){
            mPasswordInput.setErrorEnabled(true);
            mPasswordInput.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            result = false;
        }
        return result;
    }

    /**
     * Expects three entries: email error, password error and a general message, any of which may
     * be null. Errors are enabled before setError and disabled again for null entries, so a null
     * entry clears that field's previous error.
     */
    private void handleErrors(String[]  result){
        String emailError = result[0];
        String passwordError = result[1];
        String mainError = result[2];

        mEmailInput.setErrorEnabled(true);
        mPasswordInput.setErrorEnabled(true);

        mEmailInput.setError(emailError);
        mPasswordInput.setError(passwordError);

        if(emailError == null)mEmailInput.setErrorEnabled(false);
        if(passwordError == null)mPasswordInput.setErrorEnabled(false);

        if(mainError != null){
            ToastFactory.makeText(getContext(), mainError, Toast.LENGTH_LONG).show();
        }
    }

    private void onUserSingUpSuccess(){
        showSubmenu(6);
    }

    @Override
    public void onFirebaseLoginEvent(int eventCode, Object... messages) {
        switch (eventCode){
            case 0:
                onUserSingUpSuccess();
                break;
            case 11:
                mAccountBase.handleProgressBarStateEvent(messages);
                break;
            case 1:
            case 18:
                // The cast succeeds only when the worker passed a String[] as the varargs array
                // itself, so messages is that array.
                handleErrors((String[])(messages));
                break;
            case 19:
                handleErrors(new String[]{
                        getResources().getString(R.string.firebase_login_conflicting_provider,
                                (String)(messages[0])),
                                null,
                                null
                });
                break;

        }

    }

}
