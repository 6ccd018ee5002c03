/*
 * Hosts the account and login screens as swappable submenus inside one container, and lays a
 * progress overlay over them while login work runs. The constructor takes the shared
 * FirebaseLoginWorker from the application, and checkUserLoginStatus picks the first submenu from
 * that worker's state. showSubmenu tells the current submenu it is being replaced, builds the new
 * one and records the current and previous types. Server-worker, login-event, pause/resume and
 * activity-result callbacks are passed on to whichever submenu is current. The overlay text comes
 * from the worker's busy task code, and the overlay hides only when neither the worker nor a
 * server task is busy.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

public class AccountMenuBase extends AbstractMenuFragment {

    /**
     * Submenu type codes for showSubmenu; the worker's busy screen type is passed straight in as
     * one of these.
     */
    public static final int SUBMENU_TYPE_MAIN_SING_IN = 1;
    public static final int SUBMENU_TYPE_LOGIN_INFO = 2;
    public static final int SUBMENU_TYPE_SIGN_UP = 3;
    public static final int SUBMENU_TYPE_FORGOT_PASSWORD = 4;
    public static final int SUBMENU_TYPE_SIGN_IN_WITH_EMAIL = 6;
    public static final int SUBMENU_TYPE_SIGNED_INTO_FIREBASE = 7;
    public static final int SUBMENU_TYPE_SIGNED_IN_USER_VIEW = 8;
    public static final int SUBMENU_TYPE_SIGNED_IN_USER_EDIT = 9;
    public static final int SUBMENU_TYPE_SIGNED_IN_USER_CHANGE_PASSWORD = 10;

    private View mRootView;

    /**
     * Both flags are cleared on every showSubmenu call, and only the main sign-in case sets
     * mIsNestedFragmentLogin back to true.
     */
    boolean mIsNestedFragmentOldGoogleLogin = false;
    boolean mIsNestedFragmentLogin = true;
    AccountAbstractSubmenu mNestedFragment;
    private LinearLayout mFragmentAccountContainer;

    private int mPreviousSubmenu = 0;
    /**
     * Starting at main sign-in means that after the constructor's first showSubmenu call,
     * mPreviousSubmenu holds main sign-in.
     */
    private int mCurrentSubmenu = SUBMENU_TYPE_MAIN_SING_IN;

    private FirebaseLoginWorker mFirebaseLoginWorker;

    private FrameLayout mProgressBarLayout;
    private Toolbar mProgressBarToolbar;
    private TextView mProgressBarMessage;

    public AccountMenuBase(Context context) {
        super(context);

        // Passing this as the parent attaches the layout to this view, so the findViewById calls
        // below search it directly.
        mRootView = inflate(context, R.layout.fragment_account_container, this);

        mFragmentAccountContainer = (LinearLayout) findViewById(R.id.account_submenu_container);

        // Requires the activity's application to be a MainApplication, or this cast throws.
        mFirebaseLoginWorker = ((MainApplication) getMainActivity().getApplication()).getFirebaseLoginWorker();

        mProgressBarLayout = (FrameLayout) findViewById(R.id.account_container_progressbar_layout);
        mProgressBarToolbar = (Toolbar) findViewById(R.id.account_container_progressbar_toolbar);
        // The toolbar on the overlay lets the user leave the whole account menu even while the
        // clickable overlay blocks the submenu underneath.
        mProgressBarToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitFromAccountMenu();
            }
        });
        mProgressBarMessage = (TextView) findViewById(R.id.account_container_progressbar_message);

        MiscUtils.log("[LOGIN] Created new login account instance. Checking user login status", false);
        // Must run last, because showSubmenu uses the container, the overlay views and the worker
        // set up above.
        checkUserLoginStatus();
    }

    /**
     * Checks in a fixed order: verified Firebase sign-in first, then a busy worker, then pending
     * email verification, and otherwise the main sign-in screen. Only the user-view branch passes
     * isUserLoggedIn as true.
     */
    public void checkUserLoginStatus() {
        if (mFirebaseLoginWorker.isUserSignedInAndEmailVerified()) {
            // A verified Firebase user whose app login has not happened, during a soft logout,
            // gets the signed-into-Firebase screen instead of the user view.
            if (!getMainActivity().haveUserBeenLoggedIn() && getMainActivity().isSoftLogout()) {
                MiscUtils.log("[LOGIN] user is logged in into firebase. Move to signedIntoFirebase screen", false);
                showSubmenu(SUBMENU_TYPE_SIGNED_INTO_FIREBASE, false, null);
            } else {
                MiscUtils.log("[LOGIN] user is logged in into firebase and app. Moving to user view screen", false);
                showSubmenu(SUBMENU_TYPE_SIGNED_IN_USER_VIEW, true, null);
            }
        } else if (mFirebaseLoginWorker.isBusy()) {
            int screenType = mFirebaseLoginWorker.getBusyScreenType();
            // A positive busy screen type is used as the submenu type directly, and 0 falls back
            // to main sign-in; in both cases the overlay is shown after the switch.
            if (screenType > 0) {
                showSubmenu(screenType, false, null);
                MiscUtils.log("[LOGIN] firebaseLoginWorker is busy. Moving to screen type: " + screenType, false);
            } else {
                MiscUtils.log("[LOGIN] firebaseLoginWorker is busy. screenType = 0", false);
                showSubmenu(SUBMENU_TYPE_MAIN_SING_IN);
            }
            showProgressBar();
        } else if (mFirebaseLoginWorker.shouldVerifyEmail()) {
            MiscUtils.log("[LOGIN] user is logged in but should verify email. Moving to verify email screen", false);
            showSubmenu(SUBMENU_TYPE_SIGN_IN_WITH_EMAIL, false, null);
        } else {
            MiscUtils.log("[LOGIN] nothing is going on. Showing initial screen.", false);
            showSubmenu(SUBMENU_TYPE_MAIN_SING_IN, false, null);
        }
    }

    @Override
    public void onServerWorkerTaskStarted() {
        // These four server callbacks call the current submenu without a null check, unlike the
        // pause, resume and login-event forwarders below.
        mNestedFragment.onServerWorkerTaskStarted();
    }

    @Override
    public void onUserLoginSuccess() {
        mNestedFragment.onUserLoginSuccess();
    }

    @Override
    public void onServerWorkerTaskCompleted(ServerWorkerTaskResult result) {
        mNestedFragment.onServerWorkerTaskCompleted(result);
    }

    @Override
    public boolean onServerWorkerError(ServerWorkerTaskResult result) {
        return mNestedFragment.onServerWorkerError(result);
    }

    @Override
    public void onPause() {
        if (mNestedFragment != null) {
            mNestedFragment.onPause();
        }
    }

    @Override
    public void onResume() {
        if (mNestedFragment != null) {
            mNestedFragment.onResume();
        }
    }

    public void showSubmenu(int type) {
        showSubmenu(type, false, null);
    }

    /**
     * Only the sign-in-with-email case reads data, taking data[0] as a String prefill email, with
     * null data giving a null email. Only the user-view case reads isUserLoggedIn.
     */
    public void showSubmenu(int type, boolean isUserLoggedIn, Object... data) {
        if (mRootView != null) {
            // Hides the keyboard and resets the overlay to MATCH_PARENT, which undoes any
            // setProgressBarLayoutHeight from the previous submenu.
            MiscUtils.hideSoftKeyboard(mRootView, getMainActivity());
            restoreProgressBarLayoutHeight();
        }
        if (mNestedFragment != null) {
            // The outgoing submenu is notified before the new one is constructed.
            mNestedFragment.onGoingToBeReplaced();
        }
        mIsNestedFragmentLogin = false;
        mIsNestedFragmentOldGoogleLogin = false;

        AccountAbstractSubmenu newNestedFragment = null;
        switch (type) {
            case SUBMENU_TYPE_MAIN_SING_IN:
                newNestedFragment = new AccountFirebaseMainSignInSubmenu(getContext(), this);
                mIsNestedFragmentLogin = true;
                break;
            case SUBMENU_TYPE_LOGIN_INFO:
                newNestedFragment = new AccountFirebaseLoginInfoSubmenu(getContext(), this);
                break;
            case SUBMENU_TYPE_SIGN_UP:
                newNestedFragment = new AccountFirebaseSignUpEmailSubmenu(getContext(), this);
                break;
            case SUBMENU_TYPE_FORGOT_PASSWORD:
                newNestedFragment = new AccountFirebaseRestorePasswordSubmenu(getContext(), this);
                break;
            case SUBMENU_TYPE_SIGN_IN_WITH_EMAIL:
                String authEmail = null;
                if (data != null) {
                    authEmail = (String) data[0];
                }
                newNestedFragment = new AccountFirebaseSignInEmailSubmenu(getContext(), this, authEmail);
                break;
            case SUBMENU_TYPE_SIGNED_INTO_FIREBASE:
                newNestedFragment = new AccountFirebaseSignedIntoFirebaseSubmenu(getContext(), this);
                break;
            case SUBMENU_TYPE_SIGNED_IN_USER_VIEW:
                newNestedFragment = new AccountFirebaseSignedInUserViewSubmenu(getContext(), this, isUserLoggedIn);
                break;
            case SUBMENU_TYPE_SIGNED_IN_USER_EDIT:
                newNestedFragment = new AccountFirebaseSignedInUserEditSubmenu(getContext(), this);
                break;
            case SUBMENU_TYPE_SIGNED_IN_USER_CHANGE_PASSWORD:
                newNestedFragment = new AccountFirebaseSignedInChangePasswordSubmenu(getContext(), this);
                break;
        }

        // For a type with no case, the old submenu stays on screen, yet the lines below still
        // record the new type as current.
        if (newNestedFragment != null) {
            mFragmentAccountContainer.removeAllViews();
            mFragmentAccountContainer.addView(newNestedFragment, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mNestedFragment = newNestedFragment;
        }

        mPreviousSubmenu = mCurrentSubmenu;
        mCurrentSubmenu = type;
    }

    /**
     * Reopens the previous type with no data. Because showSubmenu then makes the current type the
     * previous one, repeated calls alternate: with current 3 and previous 1, this shows 1 and
     * leaves 3 as the previous type.
     */
    public void showPreviousSubmenu() {
        showSubmenu(mPreviousSubmenu);
    }

    @Override
    public boolean onBackPressed(int fragmentType) {
        getMainActivity().returnFragmentToBackStack(fragmentType);
        if (getMainActivity().tryCloseDrawerMenu()) {
            return true;
        }
        if (mNestedFragment != null) {
            if (mNestedFragment.onBackClick()) {
                return true;
            }
        }

        getMainActivity().replaceFragment(fragmentType, true);
        return true;
    }

    @Override
    public void onGoingToBeReplaced(boolean removeFeedWorker) {
        if (removeFeedWorker) {
            getMainActivity().getFeedWorker(2).reset();
        }
    }

    public void exitFromAccountMenu() {

        // Previous types 4 and 5 are restored with a false flag, and every other value falls back
        // to fragment type 1 with a true flag.
        int previousFragmentType = getMainActivity().popPreviousFragmentType();

        if (previousFragmentType == 4
                || previousFragmentType == 5) {
            getMainActivity().replaceFragment(previousFragmentType, false);
        } else {
            getMainActivity().replaceFragment(1, true);
        }
    }

    /**
     * Only the main sign-in and user-edit submenus receive activity results; with any other
     * submenu, or none, this returns false.
     */
    public boolean tryHandleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mNestedFragment != null && mNestedFragment instanceof AccountFirebaseMainSignInSubmenu) {
            return ((AccountFirebaseMainSignInSubmenu) mNestedFragment).onActivityResult_2(requestCode, resultCode, data);
        } else if (mNestedFragment != null && mNestedFragment instanceof AccountFirebaseSignedInUserEditSubmenu) {
            return ((AccountFirebaseSignedInUserEditSubmenu) mNestedFragment).onActivityResult_2(requestCode, resultCode, data);
        }
        return false;
    }

    @Override
    public void onFirebaseLoginEvent(int code, Object... data) {
        if (mNestedFragment != null) {
            mNestedFragment.onFirebaseLoginEvent(code, data);
        }
    }

    /**
     * data[0] must be a Boolean, or the cast fails; true shows the overlay, while false only asks
     * hideProgressBar to hide it.
     */
    public void handleProgressBarStateEvent(Object... data) {
        boolean isProgressOn = (boolean) data[0];
        if (isProgressOn) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }

    public void showProgressBar() {
        mProgressBarLayout.setVisibility(VISIBLE);
        // Making the overlay clickable keeps touches from reaching the submenu beneath it.
        mProgressBarLayout.setClickable(true);

        String text = "";
        // Codes 3 and 4 share the email login text, and a code with no case leaves the message
        // empty.
        switch (mFirebaseLoginWorker.getBusyTaskCode()) {
            case 1:
                text = getResources().getString(R.string.firebase_login_task_login_with_google);
                break;
            case 2:
                text = getResources().getString(R.string.firebase_login_task_login_with_facebook);
                break;
            case 3:
                text = getResources().getString(R.string.firebase_login_task_login_with_email);
                break;
            case 4:
                text = getResources().getString(R.string.firebase_login_task_login_with_email);
                break;
            case 5:
                text = getResources().getString(R.string.firebase_login_logging_out);
                break;
            case 6:
                text = getResources().getString(R.string.firebase_login_task_register_new_user);
                break;
            case 7:
                text = getResources().getString(R.string.firebase_login_task_reset_password_email);
                break;
        }
        mProgressBarMessage.setText(text);
    }

    public void hideProgressBar() {
        // The overlay stays up while the login worker is busy or a server task is in progress, so
        // a hide request can be ignored.
        if (mProgressBarLayout.getVisibility() != VISIBLE) return;

        if (!mFirebaseLoginWorker.isBusy() && !getMainActivity().isServerWorkerTaskInProgress()) {
            mProgressBarLayout.setVisibility(GONE);
            mProgressBarLayout.setClickable(false);
        }
    }

    /**
     * The height lasts until the next showSubmenu call; requestLayout is needed because editing
     * the params alone does not trigger a relayout.
     */
    public void setProgressBarLayoutHeight(int newHeight) {
        mProgressBarLayout.getLayoutParams().height = newHeight;
        mProgressBarLayout.requestLayout();
        mProgressBarLayout.invalidate();
    }

    public void restoreProgressBarLayoutHeight() {
        mProgressBarLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        mProgressBarLayout.requestLayout();
        mProgressBarLayout.invalidate();
    }

    @Override
    public Object onEventTriggered(int eventType, Object... data) {

        if (eventType == 20) {
            if (mNestedFragment != null) {
                mNestedFragment.onGoingToBeReplaced();
            }
            return null;
        } else if (eventType == 21) {
            if (mNestedFragment != null) {
                mNestedFragment.updateFeedPosts();
            }
            return null;
        }

        return super.onEventTriggered(eventType, data);
    }

    @Override
    public void onDestroy() {
        if (mNestedFragment != null) {
            mNestedFragment.onGoingToBeReplaced();
        }
    }
}
