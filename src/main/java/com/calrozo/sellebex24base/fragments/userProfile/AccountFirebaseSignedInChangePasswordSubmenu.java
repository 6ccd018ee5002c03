/*
 * Password-change screen for a signed-in user. Three password fields are checked locally, then the
 * old and new values go to the shared FirebaseLoginWorker, whose results arrive through
 * onFirebaseLoginEvent. The done button starts hidden and appears after the first edit to either
 * new-password field. A progress bar follows the worker's busy state, both at construction and
 * through event 11. Success returns to submenu 9 with a toast, and failures go onto the matching
 * input layouts.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

public class AccountFirebaseSignedInChangePasswordSubmenu extends AccountAbstractSubmenu{

    private FirebaseLoginWorker mFirebaseLoginWorker;
    private ProgressBar mProgressBar;
    private TextInputLayout mNewPassword;
    private TextInputLayout mNewPasswordAgain;
    private TextInputEditText mNewPasswordText;
    private TextInputEditText mNewPasswordAgainText;
    private TextInputLayout mOldPassword;
    private TextInputEditText mOldPasswordText;
    private Toolbar mToolbar;


    public AccountFirebaseSignedInChangePasswordSubmenu(Context context,
                                                        final AccountMenuBase accountMenuBase){
        super(context, accountMenuBase);

        View v = inflate(context, R.layout.user_account_change_password, this);

        mToolbar = v.findViewById(R.id.firebase_change_password_toolbar);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the account base's showSubmenu directly, whereas onBackClick calls the
                // inherited showSubmenu with the same value 9.
                mAccountBase.showSubmenu(9);
            }
        });

        mToolbar.inflateMenu(R.menu.toolbar_menu_with_done_button);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.toolbar_done_button){
                   // A request already running blocks a new one; the user gets the busy message
                   // and the fields are left as they are.
                   if(mFirebaseLoginWorker.isBusy()){
                       ToastFactory.makeText(getContext(), getResources()
                               .getString(R.string.user_api_server_login_generic_busy_message),
                               Toast.LENGTH_LONG).show();
                       return true;
                   }
                   if(checkInputFields()){
                       // Only the old and new passwords go to the worker; the repeat field is used
                       // just for the match check, and 10 is passed unchanged.
                       mFirebaseLoginWorker.changePassword(
                               mOldPasswordText.getText().toString(),
                               mNewPasswordText.getText().toString(),
                               10
                       );
                   }
                }
                return true;
            }
        });

        mFirebaseLoginWorker = ((MainApplication)getMainActivity().getApplication()).getFirebaseLoginWorker();

        mProgressBar = (ProgressBar) findViewById(R.id.firebase_change_password_progress_bar);
        MiscUtils.tintProgressBarPreLollipop(mProgressBar, getResources()
                .getColor(R.color.ldp_dp24_color_main));

        // The screen can open while an earlier request is still running, so the bar is shown at
        // once instead of waiting for the next event 11.
        if(mFirebaseLoginWorker.isBusy()){
            mProgressBar.setVisibility(VISIBLE);
        }

        mNewPassword = (TextInputLayout)findViewById(R.id.firebase_change_password_new_password_layout);
        mNewPasswordAgain = (TextInputLayout)findViewById(R.id.firebase_change_password_new_password_again_layout);
        mNewPasswordText = (TextInputEditText) findViewById(R.id.firebase_change_password_new_password_text);
        mNewPasswordAgainText = (TextInputEditText) findViewById(R.id.firebase_change_password_new_password_again_text);

        mOldPassword = (TextInputLayout)findViewById(R.id.firebase_change_password_old_password_layout);
        mOldPasswordText = (TextInputEditText) findViewById(R.id.firebase_change_password_old_password_text);

        // One watcher serves both new-password fields. It clears errors on all three layouts,
        // including the old-password one, and reveals the done button. The old-password field has
        // no watcher, so typing there neither clears errors nor shows the button.
        TextWatcher textWatcher = new TextWatcher() {
            public void afterTextChanged(Editable e) {
                mNewPassword.setError(null);
                mNewPassword.setErrorEnabled(false);
                mNewPasswordAgain.setError(null);
                mNewPasswordAgain.setErrorEnabled(false);
                mOldPassword.setError(null);
                mOldPassword.setErrorEnabled(false);

                showApplyButton();
            }
            public void  beforeTextChanged (CharSequence s, int start, int count, int after){}
            public void onTextChanged (CharSequence s, int start, int before, int count){}
        };

        mNewPasswordText.addTextChangedListener(textWatcher);
        mNewPasswordAgainText.addTextChangedListener(textWatcher);

        // Runs after the menu was inflated above, so the done item exists when findItem looks it
        // up.
        hideApplyButton();
    }

    @Override
    public boolean onBackClick() {
        showSubmenu(9);
        return true;
    }

    @Override
    public void onFirebaseLoginEvent(int eventCode, Object... messages) {
        switch (eventCode) {
            case 11:
                // messages[0] must be a Boolean; true shows the bar, and false removes it from
                // layout.
                int visibility = ((Boolean)messages[0])?VISIBLE:GONE;
                mProgressBar.setVisibility(visibility);
                break;
            case 17:
                showSubmenu(9);
                ToastFactory.makeText(getContext(), getResources()
                        .getString(R.string.firebase_login_change_password_changed), Toast.LENGTH_LONG)
                        .show();
                break;
            case 16:
                // Each of the three strings may be null, and only non-null ones are applied. This
                // case therefore never clears an existing error; that is left to the text watcher.
                String oldPasswordError = (String) messages[0];
                String newPasswordError = (String) messages[1];
                String toastError = (String) messages[2];

                if(oldPasswordError != null){
                    mOldPassword.setErrorEnabled(true);
                    mOldPassword.setError(oldPasswordError);
                }

                if(newPasswordError != null){
                    mNewPassword.setErrorEnabled(true);
                    mNewPassword.setError(newPasswordError);
                }

                if(toastError != null){
                    ToastFactory.makeText(getContext(), toastError, Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    /**
     * First checks all three fields for emptiness, treating whitespace-only text as empty, and
     * marks every empty one. The match check runs only when all three are filled. It compares
     * untrimmed text, so "abc" and "abc " count as different.
     */
    private boolean checkInputFields(){
        boolean result = true;

        mNewPassword.setErrorEnabled(false);
        if(mNewPasswordText.getText().toString().trim().length() == 0){
            mNewPassword.setErrorEnabled(true);
            mNewPassword.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            result = false;
        }

        mOldPassword.setErrorEnabled(false);
        if(mOldPasswordText.getText().toString().trim().length() == 0){
            mOldPassword.setErrorEnabled(true);
            mOldPassword.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            result = false;
        }

        mNewPasswordAgain.setErrorEnabled(false);
        if(mNewPasswordAgainText.getText().toString().trim().length() == 0){
            mNewPasswordAgain.setErrorEnabled(true);
            mNewPasswordAgain.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            result = false;
        }

        // Returning early keeps the mismatch error from replacing an empty-field error on the
        // repeat field.
        if(!result)return result;

        mNewPasswordAgain.setErrorEnabled(false);
        if(!mNewPasswordAgainText.getText().toString().equals(mNewPasswordText.getText().toString())){
            mNewPasswordAgain.setErrorEnabled(true);
            mNewPasswordAgain.setError(getResources()
                    .getString(R.string.firebase_login_change_password_doesnt_match));
            result = false;
        }


        return result;
    }

    private void showApplyButton(){
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(true);
    }

    private void hideApplyButton(){
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(false);
    }
}
