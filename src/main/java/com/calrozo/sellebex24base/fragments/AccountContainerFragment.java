/*
 * Hosts the account menu, keeping one child view in account_submenu_container: either a login view
 * or an account summary, chosen by the activity's login state, with the top bar restyled to match.
 * mIsNestedFragmentLogin records which child is shown. The server worker callbacks check it before
 * casting mNestedFragment to the login view to toggle its progress bar, sign-in button and error
 * banner. A successful login swaps in the summary.
 */
package com.calrozo.sellebex24base.fragments;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;

public class AccountContainerFragment extends AbstractMenuFragment {

    /**
     * Current child view; the casts in the callbacks depend on mIsNestedFragmentLogin matching its
     * type.
     */
    FrameLayout             mNestedFragment;
    boolean                 mIsNestedFragmentLogin = true;
    private View            mRootView;
    ImageButton             mButtonBack;
    private View            mTitleView;
    private LinearLayout    mFragmentAccountContainer;

    public AccountContainerFragment(Context context) {
        super(context);

        View view = inflate(context, R.layout.fragment_account_container, this);
        mRootView = view;

        mButtonBack = (ImageButton) mRootView.findViewById(R.id.menu_title_button_back);
        mButtonBack.setOnClickListener(getDefaultOnClickBackListener());
        setDrawerArrowImage(mButtonBack);
        mTitleView = mRootView.findViewById(R.id.fragment_account_title_view);

        mFragmentAccountContainer = (LinearLayout) findViewById(R.id.account_submenu_container);

        // Runs last in the constructor because the switch methods need mFragmentAccountContainer
        // and mTitleView, which are set above.
        checkUserLoginStatus();

    }

    private void setupTopMenuForMainScreen() {
        ((TextView) findViewById(R.id.menu_title_text)).setText(getResources().getText(R.string.account_title));
        mTitleView.setBackgroundColor(getResources().getColor(R.color.ldp_color_orange));
        mDrawerArrowDrawable.setStrokeColor(getResources().getColor(R.color.ldp_black));
        mButtonBack.setBackgroundResource(R.drawable.button_top_menu);
    }

    private void setupTopMenuForLoginScreen() {
        ((TextView) findViewById(R.id.menu_title_text)).setText("");
        mTitleView.setBackgroundColor(Color.TRANSPARENT);
        mDrawerArrowDrawable.setStrokeColor(getResources().getColor(R.color.ldp_white));
        mButtonBack.setBackgroundColor(Color.TRANSPARENT);
    }

    private void checkUserLoginStatus() {

        if(getMainActivity().haveUserBeenLoggedIn()) {

            // A user who has logged in before but is soft-logged-out still gets the login view.
            if(isSoftLogout()) {
                switchToFirstLoginScreen();
            } else {
                switchToMainLoginScreen();
            }

        } else {
            switchToFirstLoginScreen();
        }
    }

    @Override
    public void onServerWorkerTaskStarted() {
        if(mRootView != null) {
            // Only the login child shows progress; while the summary is shown, the start is
            // ignored.
            if(mIsNestedFragmentLogin) {
                AccountLoginFragment fragment = (AccountLoginFragment) mNestedFragment;
                fragment.setProgressBarVisible();
                fragment.setErrorViewVisibility(false, mRootView);
            }
        }
    }

    @Override
    public void onUserLoginSuccess() {
        switchToMainLoginScreen();
    }

    @Override
    public void onServerWorkerTaskCompleted(ServerWorkerTaskResult result) {

        if(mRootView != null) {
            if (mIsNestedFragmentLogin) {
                AccountLoginFragment fragment = (AccountLoginFragment) mNestedFragment;
                fragment.setSignInButtonVisible();
                // The error banner is only turned on here; it is hidden again when the next task
                // starts.
                if (getMainActivity().hadLastLoginOperationFailed()) {
                    fragment.setErrorViewVisibility(true, mRootView);
                }
            }
        }
    }

    @Override
    public boolean onServerWorkerError(ServerWorkerTaskResult result) {
        if(mRootView != null) {
            // Returns true only for task type 1, the type that startMigrationTask passes to
            // runTask; every other case returns false.
            if (result.getTaskType() == 1) {
                return true;
            }
        }

        return false;
    }

    public void switchToMainLoginScreen() {
        AccountMainFragment accountMainFragment = new AccountMainFragment(getMainActivity());
        // Removing all views first keeps exactly one child in the container.
        mFragmentAccountContainer.removeAllViews();
        mFragmentAccountContainer.addView(accountMainFragment);
        mIsNestedFragmentLogin = false;
        mNestedFragment = accountMainFragment;
        setupTopMenuForMainScreen();

    }

    public void switchToFirstLoginScreen() {
        AccountLoginFragment accountLoginFragment = new AccountLoginFragment(getMainActivity());
        mFragmentAccountContainer.removeAllViews();
        mFragmentAccountContainer.addView(accountLoginFragment);
        mIsNestedFragmentLogin = true;
        mNestedFragment = accountLoginFragment;
        setupTopMenuForLoginScreen();
    }
}
