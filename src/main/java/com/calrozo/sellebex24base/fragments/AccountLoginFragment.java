/*
 * Login view shown inside the account container. It installs the login buttons through the
 * activity's login button worker and shows either a progress bar or the sign-in button, depending
 * on whether a server task is running. It adds an error banner after a failed login. If the user
 * never logged in, no login failed and no task is running, building it starts a login through
 * logInButtonClick(true).
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.workers.AbstractLoginWorker;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class AccountLoginFragment extends FrameLayout {

    public AccountLoginFragment(Context context) {
        super(context);

        View childView = inflate(context, R.layout.fragment_account_login, this);


        getMainActivity().getLoginButtonWorkerRealization().setupLoginButtons(childView);

        if(getMainActivity().isServerWorkerTaskInProgress()) {
            setProgressBarVisible();
        } else {
            setSignInButtonVisible();
        }

        if(getMainActivity().hadLastLoginOperationFailed()) {
            setErrorViewVisibility(true, childView);

        }

        // The auto-login is skipped after a failure or while a task runs, so rebuilding this view
        // does not start another attempt.
        if(!getMainActivity().haveUserBeenLoggedIn() && !getMainActivity().hadLastLoginOperationFailed() && !getMainActivity().isServerWorkerTaskInProgress()) {
            MiscUtils.log("Calling click on login button! User not logged and no error", false);
            getMainActivity().logInButtonClick(true);
        }

    }

    /**
     * The progress and sign-in containers are exclusive: each setter shows one and hides the
     * other.
     */
    public void setProgressBarVisible() {

        LinearLayout mProgressBarContainer = (LinearLayout) findViewById(R.id.login_view_progressbar_container);
        LinearLayout mSignInButtonContainer = (LinearLayout) findViewById(R.id.login_view_sign_in_button_container);

        mProgressBarContainer.setVisibility(VISIBLE);
        mSignInButtonContainer.setVisibility(GONE);
    }

    public void setSignInButtonVisible() {
        LinearLayout mProgressBarContainer = (LinearLayout) findViewById(R.id.login_view_progressbar_container);
        LinearLayout mSignInButtonContainer = (LinearLayout) findViewById(R.id.login_view_sign_in_button_container);

        mProgressBarContainer.setVisibility(GONE);
        mSignInButtonContainer.setVisibility(VISIBLE);
    }

    public void setErrorViewVisibility(boolean isVisible, View mRootView) {

        // Looks the container up in the root view passed in, not in this view, so callers pass
        // either this view's inflated child or the container's root.
        LinearLayout mErrorContainer = (LinearLayout) mRootView.findViewById(R.id.login_view_error_container);

        if(isVisible) {
            mErrorContainer.setVisibility(VISIBLE);
            // The message is read when the banner is tapped, so the dialog shows the latest text
            // from AbstractLoginWorker; the empty button handler lets the non-cancelable dialog
            // close.
            mErrorContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountLoginFragment.this.getContext());
                    builder.setMessage(AbstractLoginWorker.getLastErrorMessage()).setCancelable(false).setPositiveButton("CLOSE", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        } else {
            mErrorContainer.setVisibility(GONE);
        }

    }

    /**
     * Needs the view to have been created with a MainActivity as its context; any other context
     * throws ClassCastException.
     */
    protected MainActivity getMainActivity() {
        return (MainActivity) getContext();
    }

}
