/*
 * Lets a signed-in user change their password through three fields: old password, new password,
 * and the new password repeated. The done item on the toolbar starts the change through the shared
 * FirebaseLoginWorker. That item is hidden at first and appears once either new-password field is
 * edited. Before each attempt the worker's busy state and the local field checks must pass. The
 * worker then reports progress, field errors or success back through onFirebaseLoginEvent.
 */
package com.calrozo.sellebex24base.fragments.login;

import android.content.Context;
import androidx.annotation.NonNull;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

public class AccountFirebaseSignedInChangePasswordSubmenu extends AccountAbstractSubmenu {

    private TextInputLayout mOldPassword;
    private TextInputLayout mNewPassword;
    private TextInputLayout mNewPasswordAgain;

    private TextInputEditText mOldPasswordText;
    private TextInputEditText mNewPasswordText;
    private TextInputEditText mNewPasswordAgainText;

    private ProgressBar mProgressBar;


    private Toolbar mToolbar;

    /**
     * Assigned after the toolbar listener is registered. The listener only reads it on a user tap,
     * after construction.
     */
    private FirebaseLoginWorker mFirebaseLoginWorker;

    public AccountFirebaseSignedInChangePasswordSubmenu(@NonNull Context context,
                                                     @NonNull AccountMenuBase container) {
        super(context, container);

        View rootView = inflate(context, R.layout.firebase_login_signed_in_user_change_password, this);

        mToolbar = (Toolbar) rootView.findViewById(R.id.firebase_change_password_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mAccountBase.showSubmenu(9);
            }
        });
        mToolbar.inflateMenu(R.menu.toolbar_menu_with_done_button);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.toolbar_done_button) {
                    // While the worker is still running an earlier request, a tap only shows a
                    // busy toast and nothing is sent.
                    if (mFirebaseLoginWorker.isBusy()) {
                        ToastFactory.makeText(getContext(),
                                getResources().getString(R.string.firebase_login_generic_busy_message),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (checkInputFields()) {
                            // The old and new passwords are sent untrimmed, even though
                            // checkInputFields trims them for its emptiness tests.
                            mFirebaseLoginWorker.changePassword(
                                    mOldPasswordText.getText().toString(),
                                    mNewPasswordText.getText().toString(),
                                    10);
                        }
                    }
                }
                return true;
            }
        });

        mFirebaseLoginWorker = ((MainApplication)getMainActivity().getApplication()).getFirebaseLoginWorker();

        mProgressBar = (ProgressBar) findViewById(R.id.firebase_change_password_progress_bar);
        // Shows the progress bar immediately if a request was already running when this submenu
        // was built. Later changes come through event 11.
        if (mFirebaseLoginWorker.isBusy()) mProgressBar.setVisibility(VISIBLE);

        mNewPassword = (TextInputLayout) findViewById(R.id.firebase_change_password_new_password_layout);
        mNewPasswordAgain = (TextInputLayout) findViewById(R.id.firebase_change_password_new_password_again_layout);
        mNewPasswordText = (TextInputEditText) findViewById(R.id.firebase_change_password_new_password_text);
        mNewPasswordAgainText = (TextInputEditText) findViewById(R.id.firebase_change_password_new_password_again_text);
        mOldPassword = (TextInputLayout) findViewById(R.id.firebase_change_password_old_password_layout);
        mOldPasswordText = (TextInputEditText) findViewById(R.id.firebase_change_password_old_password_text);

        // Editing the new password clears the errors on all three fields and reveals the done
        // item. Editing the old-password field has neither effect.
        mNewPasswordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mNewPassword.setError(null);
                mNewPassword.setErrorEnabled(false);

                mNewPasswordAgain.setError(null);
                mNewPasswordAgain.setErrorEnabled(false);

                mOldPassword.setError(null);
                mOldPassword.setErrorEnabled(false);

                showApplyButton();
            }
        });

        mNewPasswordAgainText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mNewPasswordAgain.setError(null);
                mNewPasswordAgain.setErrorEnabled(false);

                mNewPassword.setError(null);
                mNewPassword.setErrorEnabled(false);

                mOldPassword.setError(null);
                mOldPassword.setErrorEnabled(false);

                showApplyButton();
            }
        });

        // The done item starts hidden, so nothing can be submitted until one of the new-password
        // fields has been edited.
        hideApplyButton();
    }

    @Override
    public boolean onBackClick() {
        showSubmenu(9);
        return true;
    }

    @Override
    public void onFirebaseLoginEvent(int eventType, Object... args) {
        switch (eventType) {
            case 11:
                // args[0] is unboxed to a boolean here, so this event must carry a Boolean first
                // argument.
                mProgressBar.setVisibility((boolean)args[0] ? VISIBLE : GONE);
                break;
            case 16:
                // The arguments hold the old-password, new-password and unclassified messages, in
                // that order. Only non-null messages are applied, so errors already set on the
                // fields stay until the next edit or validation.
                String oldPasswordErrorMessage = (String)args[0];
                String newPasswordErrorMessage = (String)args[1];
                String unclassifiedErrorMessage = (String)args[2];

                if (oldPasswordErrorMessage != null) {
                    mOldPassword.setErrorEnabled(true);
                    mOldPassword.setError(oldPasswordErrorMessage);
                }

                if (newPasswordErrorMessage != null) {
                    mNewPassword.setErrorEnabled(true);
                    mNewPassword.setError(newPasswordErrorMessage);
                }

                if (unclassifiedErrorMessage != null) {
                    ToastFactory.makeText(getContext(), unclassifiedErrorMessage, Toast.LENGTH_LONG).show();
                }
                break;
            case 17:
                // On success this leaves the submenu first and then confirms the change with a
                // long toast.
                showSubmenu(9);

                ToastFactory.makeText(getContext(),
                        getResources().getString(R.string.firebase_login_change_password_changed),
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Each field is checked for emptiness after trimming, and all three errors can show together.
     * The match check runs only when all three pass. It compares the untrimmed texts, so "abc" and
     * "abc " fail with the mismatch message on the repeat field.
     */
    private boolean checkInputFields() {
        boolean result = true;

        mNewPassword.setErrorEnabled(false);
        if (mNewPasswordText.getText().toString().trim().length() == 0) {
            mNewPassword.setErrorEnabled(true);
            mNewPassword.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            result = false;
        }

        mOldPassword.setErrorEnabled(false);
        if (mOldPasswordText.getText().toString().trim().length() == 0) {
            mOldPassword.setErrorEnabled(true);
            mOldPassword.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            result = false;
        }

        mNewPasswordAgain.setErrorEnabled(false);
        if (mNewPasswordAgainText.getText().toString().trim().length() == 0) {
            mNewPasswordAgain.setErrorEnabled(true);
            mNewPasswordAgain.setError(getResources().getString(R.string.firebase_login_error_empty_string));
            result = false;
        }

        if (result) {
            mNewPasswordAgain.setErrorEnabled(false);
            if (!mNewPasswordAgainText.getText().toString().equals(mNewPasswordText.getText().toString())) {
                mNewPasswordAgain.setErrorEnabled(true);
                mNewPasswordAgain.setError(getResources().getString(R.string.firebase_login_change_password_doesnt_match));
                result = false;
            }
        }

        return result;
    }

    /**
     * The lookup relies on toolbar_done_button coming from the menu inflated in the constructor.
     */
    private void showApplyButton() {
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(true);
    }

    private void hideApplyButton() {
        mToolbar.getMenu().findItem(R.id.toolbar_done_button).setVisible(false);
    }
}
