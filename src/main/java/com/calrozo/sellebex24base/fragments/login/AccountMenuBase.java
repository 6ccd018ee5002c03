/*
 * Hosts the account screens by keeping one nested submenu at a time in a container, choosing the
 * first one from the Firebase login state and forwarding server-worker and login events to it.
 * showSubmenu builds a fresh submenu for a type code, replaces the container's contents and
 * records the current and previous type, so showPreviousSubmenu can step back once. A full-size
 * progress overlay with its own toolbar covers the submenu while the shared FirebaseLoginWorker is
 * busy. Its message follows the worker's busy task code, and it hides only once neither the worker
 * nor a server task is busy. Back and exit navigation go through the main activity's
 * fragment-switching methods.
 */
package com.calrozo.sellebex24base.fragments.login;

import android.content.Context;
import android.content.Intent;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class AccountMenuBase extends AbstractMenuFragment {

    /**
     * Submenu type codes passed to showSubmenu; the worker's busy screen type is also used as one
     * of these codes. No constant has the value 5.
     */
    public static final int SUBMENU_TYPE_MAIN_SING_IN = 1;
    public static final int SUBMENU_TYPE_LOGIN_INFO = 2;
    public static final int SUBMENU_TYPE_SIGNED_INTO_FIREBASE = 7;
    public static final int SUBMENU_TYPE_SIGN_UP = 3;
    public static final int SUBMENU_TYPE_SIGN_IN_WITH_EMAIL = 6;
    public static final int SUBMENU_TYPE_FORGOT_PASSWORD = 4;
    public static final int SUBMENU_TYPE_SIGNED_IN_USER_VIEW = 8;
    public static final int SUBMENU_TYPE_SIGNED_IN_USER_EDIT = 9;
    public static final int SUBMENU_TYPE_SIGNED_IN_USER_CHANGE_PASSWORD = 10;

    private View mRootView;
    private LinearLayout mFragmentAccountContainer;

    private FirebaseLoginWorker mFirebaseLoginWorker;

    private FrameLayout mProgressBarLayout;
    private Toolbar mProgressBarToolbar;
    private TextView mProgressBarMessage;

    /**
     * The submenu currently shown, replaced only when showSubmenu is given a known type.
     * onBackPressed, tryHandleActivityResult and onFirebaseLoginEvent check it for null; the other
     * forwarders call it directly.
     */
    AccountAbstractSubmenu mNestedFragment;
    boolean mIsNestedFragmentOldGoogleLogin = false;
    /**
     * True only while the main sign-in submenu is shown; showSubmenu resets both flags on every
     * call.
     */
    boolean mIsNestedFragmentLogin = true;

    /**
     * 0 means no previous submenu. showPreviousSubmenu with 0 matches no case, so the container
     * keeps its view while the current type becomes 0.
     */
    private int mPreviousSubmenu = 0;
    private int mCurrentSubmenu = SUBMENU_TYPE_MAIN_SING_IN;

    public AccountMenuBase(Context context) {
        super(context);

        mRootView = inflate(context, R.layout.fragment_account_container, this);
        mFragmentAccountContainer = (LinearLayout) findViewById(R.id.account_submenu_container);
        // The same worker instance the submenus fetch from the application.
        mFirebaseLoginWorker = ((MainApplication) getMainActivity().getApplication()).getFirebaseLoginWorker();

        mProgressBarLayout = (FrameLayout)findViewById(R.id.account_container_progressbar_layout);
        mProgressBarToolbar = (Toolbar) findViewById(R.id.account_container_progressbar_toolbar);
        mProgressBarToolbar.setNavigationOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                exitFromAccountMenu();
            }
        });

        mProgressBarMessage = (TextView)findViewById(R.id.account_container_progressbar_message);

        MiscUtils.log("[LOGIN] Created new login account instance. Checking user login status", false);
        // Called from the constructor so the container holds a submenu, or the overlay, as soon as
        // the menu is built.
        checkUserLoginStatus();
    }

    public void checkUserLoginStatus()
    {
        // A verified Firebase user goes to the sync screen or the user view. Otherwise a busy
        // worker gets its own screen plus the overlay, a pending email verification gets the email
        // screen, and anything else gets the main sign-in screen.
        if (mFirebaseLoginWorker.isUserSignedInAndEmailVerified())
        {
            // The sync screen is used only when the app has no logged-in user and isSoftLogout
            // holds; otherwise the user view opens with the update-from-server flag set to true.
            if(!getMainActivity().haveUserBeenLoggedIn() &&
                    getMainActivity().isSoftLogout())
            {
                MiscUtils.log("[LOGIN] user is logged in into firebase. Move to signedIntoFirebase screen", false);
                showSubmenu(AccountMenuBase.SUBMENU_TYPE_SIGNED_INTO_FIREBASE);
            }
            else {
                MiscUtils.log("[LOGIN] user is logged in into firebase and app. Moving to user view screen", false);
                showSubmenu(AccountMenuBase.SUBMENU_TYPE_SIGNED_IN_USER_VIEW, true);
            }
        }
        else
        {
            if(mFirebaseLoginWorker.isBusy())
            {
                int screenType = mFirebaseLoginWorker.getBusyScreenType();
                // A screen type of 0 or less falls back to the main sign-in screen.
                if(screenType > 0) {
                    showSubmenu(screenType);
                    MiscUtils.log("[LOGIN] firebaseLoginWorker is busy. Moving to screen type: " + screenType, false);
                }
                else
                {
                    MiscUtils.log("[LOGIN] firebaseLoginWorker is busy. screenType = 0", false);
                    showSubmenu(AccountMenuBase.SUBMENU_TYPE_MAIN_SING_IN);
                }
                // The overlay is shown after the submenu is built, so it covers the new submenu.
                showProgressBar();
            }
            else
            {
                if (mFirebaseLoginWorker.shouldVerifyEmail())
                {
                    MiscUtils.log("[LOGIN] user is logged in but should verify email. Moving to verify email screen", false);
                    showSubmenu(AccountMenuBase.SUBMENU_TYPE_SIGN_IN_WITH_EMAIL);
                }
                else
                {
                    MiscUtils.log("[LOGIN] nothing is going on. Showing initial screen.", false);
                    showSubmenu(AccountMenuBase.SUBMENU_TYPE_MAIN_SING_IN);
                }
            }
        }
    }

    @Override
    public void onServerWorkerTaskStarted()
    {
        mNestedFragment.onServerWorkerTaskStarted();
    }

    @Override
    public void onUserLoginSuccess()
    {
        mNestedFragment.onUserLoginSuccess();
    }

    @Override
    public void onServerWorkerTaskCompleted(ServerWorkerTaskResult taskResult)
    {
        mNestedFragment.onServerWorkerTaskCompleted(taskResult);
    }

    @Override
    public boolean onServerWorkerError(ServerWorkerTaskResult result)
    {
        return mNestedFragment.onServerWorkerError(result);
    }

    public void showSubmenu(int submenuType)
    {
        showSubmenu(submenuType, false, null);
    }

    public void showSubmenu(int submenuType, boolean pUpdateUserDataFromServer, Object ...params)
    {
        // Hides the keyboard and resets the overlay to full height before the old submenu is
        // removed.
        if(mRootView != null) {
            MiscUtils.hideSoftKeyboard(mRootView, getMainActivity());
            restoreProgressBarLayoutHeight();
        }

        AccountAbstractSubmenu newSubmenu = null;

        // Both flags are cleared before the switch so they describe the new submenu, not the
        // previous one.
        mIsNestedFragmentLogin = false;
        mIsNestedFragmentOldGoogleLogin = false;
        switch (submenuType)
        {
            case SUBMENU_TYPE_MAIN_SING_IN:
                newSubmenu = new AccountFirebaseMainSignInSubmenu(getContext(), this);
                mIsNestedFragmentLogin = true;
                break;
            case SUBMENU_TYPE_LOGIN_INFO:
                newSubmenu = new AccountFirebaseLoginInfoSubmenu(getContext(), this);
                break;
            case SUBMENU_TYPE_SIGN_UP:
                newSubmenu = new AccountFirebaseSignUpEmailSubmenu(getContext(), this);
                break;
            case SUBMENU_TYPE_SIGN_IN_WITH_EMAIL:
                String predefinedEmail = null;
                // When extra arguments are given, the first one, cast to String, becomes the
                // predefined email; the one-argument showSubmenu passes null, so that path gives
                // none.
                if(params != null)
                {
                    predefinedEmail = (String)params[0];
                }
                newSubmenu = new AccountFirebaseSignInEmailSubmenu(getContext(), this, predefinedEmail);
                break;
            case SUBMENU_TYPE_FORGOT_PASSWORD:
                newSubmenu = new AccountFirebaseRestorePasswordSubmenu(getContext(), this);
                break;
            case SUBMENU_TYPE_SIGNED_INTO_FIREBASE:
                newSubmenu = new AccountFirebaseSignedIntoFirebaseSubmenu(getContext(), this);
                break;
            case SUBMENU_TYPE_SIGNED_IN_USER_VIEW:
                newSubmenu = new AccountFirebaseSignedInUserViewSubmenu(getContext(), this, pUpdateUserDataFromServer);
                break;
            case SUBMENU_TYPE_SIGNED_IN_USER_EDIT:
                newSubmenu = new AccountFirebaseSignedInUserEditSubmenu(getContext(), this);
                break;
            case SUBMENU_TYPE_SIGNED_IN_USER_CHANGE_PASSWORD:
                newSubmenu = new AccountFirebaseSignedInChangePasswordSubmenu(getContext(), this);
                break;
        }

        // An unknown type leaves the old submenu and mNestedFragment in place, yet the type
        // bookkeeping below still records it.
        if(newSubmenu != null) {
            mFragmentAccountContainer.removeAllViews();
            mFragmentAccountContainer.addView(newSubmenu, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            mNestedFragment = newSubmenu;
        }

        // Only one step of history is kept; calling showPreviousSubmenu twice alternates between
        // the last two types.
        mPreviousSubmenu = mCurrentSubmenu;
        mCurrentSubmenu = submenuType;
    }

    public void showPreviousSubmenu()
    {
        showSubmenu(mPreviousSubmenu);
    }

    @Override
    public boolean onBackPressed(int parentFragment)
    {
        // Back always returns true. The drawer is closed first if it can be, then the nested
        // submenu gets a chance, and only if it declines does the parent fragment replace this
        // menu.
        getMainActivity().returnFragmentToBackStack(parentFragment);

        if(getMainActivity().tryCloseDrawerMenu() == false)
        {
            //Consume event only if didn't handle it withing nested fragment
            if (mNestedFragment == null ||
                    mNestedFragment.onBackClick() == false) {
                getMainActivity().replaceFragment(parentFragment, true);
            }
        }

        return true;
    }

    public void exitFromAccountMenu()
    {
        // Parent types 4 and 5 are restored with false as the second argument; any other value
        // leads to fragment type 1 with true.
        int parentFragment = getMainActivity().popPreviousFragmentType();
        if(parentFragment == 4 ||
                parentFragment == 5)
        {
            getMainActivity().replaceFragment(parentFragment, false);
        }
        else {
            getMainActivity().replaceFragment(1, true);
        }
    }

    public boolean tryHandleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the main sign-in and user-edit submenus receive activity results; for every other
        // submenu, or none, this returns false.
        if(mNestedFragment != null &&
                mNestedFragment instanceof AccountFirebaseMainSignInSubmenu)
        {
            return ((AccountFirebaseMainSignInSubmenu) mNestedFragment).onActivityResult_2(requestCode, resultCode, data);
        }
        else if(mNestedFragment != null &&
                mNestedFragment instanceof AccountFirebaseSignedInUserEditSubmenu)
        {
            return ((AccountFirebaseSignedInUserEditSubmenu) mNestedFragment).onActivityResult_2(requestCode, resultCode, data);
        }

        return false;
    }

    @Override
    public void onFirebaseLoginEvent(int event, Object ...params)
    {
        if(mNestedFragment != null) {
            mNestedFragment.onFirebaseLoginEvent(event, params);
        }
    }

    public void handleProgressBarStateEvent(Object ...params)
    {
        // params[0] must be a Boolean, since it is unboxed with a cast.
        boolean isProgressBarShown = (boolean)params[0];
        if(isProgressBarShown)
        {
            showProgressBar();
        }
        else
        {
            hideProgressBar();
        }
    }

    public void showProgressBar()
    {
        mProgressBarLayout.setVisibility(View.VISIBLE);
        //Prevent user from clicking buttons and fields
        mProgressBarLayout.setClickable(true);

        // Codes 3 and 4 share the email login text; any code outside 1 to 7 leaves the message
        // empty.
        int busyType = mFirebaseLoginWorker.getBusyTaskCode();
        String message = "";
        switch (busyType)
        {
            case 1:
                message = getResources().getString(R.string.firebase_login_task_login_with_google);
                break;
            case 2:
                message = getResources().getString(R.string.firebase_login_task_login_with_facebook);
                break;
            case 3:
                message = getResources().getString(R.string.firebase_login_task_login_with_email);
                break;
            case 4:
                message = getResources().getString(R.string.firebase_login_task_login_with_email);
                break;
            case 5:
                message = getResources().getString(R.string.firebase_login_logging_out);
                break;
            case 6:
                message = getResources().getString(R.string.firebase_login_task_register_new_user);
                break;
            case 7:
                message = getResources().getString(R.string.firebase_login_task_reset_password_email);
                break;
        }

        mProgressBarMessage.setText(message);
    }

    public void hideProgressBar()
    {
        // The hide request is ignored unless the overlay is visible and both the worker and the
        // server task are idle. For example, a hide sent while a server task is still running
        // leaves the overlay up until a later hide arrives.
        if(mProgressBarLayout.getVisibility() == View.VISIBLE &&
                mFirebaseLoginWorker.isBusy() == false &&
                getMainActivity().isServerWorkerTaskInProgress() == false)
        {
            mProgressBarLayout.setVisibility(View.GONE);
            mProgressBarLayout.setClickable(false);
        }
    }

    public void setProgressBarLayoutHeight(int height)
    {
        // Sets a fixed height so the overlay covers only part of the container; requestLayout
        // makes the new height take effect on the next layout pass.
        mProgressBarLayout.getLayoutParams().height = height;

        mProgressBarLayout.requestLayout();
        mProgressBarLayout.invalidate();
    }

    public void restoreProgressBarLayoutHeight()
    {
        // Back to MATCH_PARENT; showSubmenu calls this on every switch, so a custom height lasts
        // only until the next submenu.
        mProgressBarLayout.getLayoutParams().height = LayoutParams.MATCH_PARENT;

        mProgressBarLayout.requestLayout();
        mProgressBarLayout.invalidate();
    }
}
