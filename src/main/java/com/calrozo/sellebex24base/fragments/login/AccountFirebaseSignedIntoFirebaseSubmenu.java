/*
 * Shows the screen for a user who is signed into Firebase but still has to sync with the server.
 * On creation it does one of three things: sends a get-user-data request through the shared
 * FirebaseLoginWorker, shows a request that is already running, or marks the request to be sent
 * once another server task completes. The menu base forwards server-worker callbacks (started,
 * completed, error, login success), and these switch the screen between the synchronizing, waiting
 * and error views. Only the error view shows the retry and logout buttons. On success the screen
 * moves to the signed-in user view, but no sooner than two seconds after it appeared, and not at
 * all if the user left through back, the toolbar or logout.
 */
package com.calrozo.sellebex24base.fragments.login;

import android.content.Context;
import android.os.SystemClock;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.util.Timer;
import java.util.TimerTask;

public class AccountFirebaseSignedIntoFirebaseSubmenu extends AccountAbstractSubmenu {

    /**
     * Shortest time this screen stays visible before a login success moves on, measured from
     * mAppearTimeMs.
     */
    private static final int MIN_APPEAR_DELAY_MS = 2000;
    /**
     * Set by toolbar navigation, back and logout; the delayed success timer checks it so a late
     * success cannot pull the user onto the user view after leaving.
     */
    private boolean mUserLeftThisScreen = false;
    /** Set when creation deferred the first request because another server task was running. */
    private boolean mSendWhenOtherTaskCompletes = false;

    private Toolbar mToolbar;
    private FirebaseLoginWorker mFirebaseLoginWorker;

    private TextView mTitleText;
    private TextView mCurrentTaskText;
    private TextView mErrorText;
    private Button mRetryButton;
    private Button mLogoutButton;
    private ProgressBar mProgressBar;

    /**
     * Captured when the instance is constructed; elapsedRealtime counts since boot and is
     * unaffected by wall-clock changes, so the delay arithmetic stays monotonic.
     */
    private long mAppearTimeMs = SystemClock.elapsedRealtime();

    public AccountFirebaseSignedIntoFirebaseSubmenu(Context context, AccountMenuBase accountMenuBase) {
        super(context, accountMenuBase);

        View rootView = inflate(context, R.layout.firebase_login_signed_into_firebase, this);

        mToolbar = (Toolbar) rootView.findViewById(R.id.firebase_signed_into_firebase_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mUserLeftThisScreen = true;
                mAccountBase.exitFromAccountMenu();
            }
        });

        // The worker comes from the application object, so this screen and the menu base see the
        // same login state.
        mFirebaseLoginWorker = ((MainApplication) getMainActivity().getApplication()).getFirebaseLoginWorker();

        mTitleText = (TextView) findViewById(R.id.firebase_signed_into_firebase_title_text);
        mTitleText.setText(getResources().getString(R.string.firebase_login_signed_in_firebase,
                mFirebaseLoginWorker.getAvailableUserName()));

        mCurrentTaskText = (TextView) findViewById(R.id.firebase_signed_into_firebase_current_task_text);
        mErrorText = (TextView) findViewById(R.id.firebase_signed_into_firebase_error_details);
        mRetryButton = (Button) findViewById(R.id.firebase_signed_into_firebase_retry);
        mLogoutButton = (Button) findViewById(R.id.firebase_signed_into_firebase_logout);
        mProgressBar = (ProgressBar) findViewById(R.id.firebase_signed_into_firebase_progress_bar);

        MiscUtils.log("[LOGIN] entering AccountFirebaseSignedIntoFirebaseSubmenu", false);
        // If the login request itself is the running server task, only the progress view is shown
        // and no second request is sent; if another task is running, the request is deferred.
        if (getMainActivity().isServerWorkerTaskInProgress()) {

            if (mFirebaseLoginWorker.isLoginTaskInProgress()) {
                showSynchronizingView();
                MiscUtils.log("[LOGIN] already sending request to server", false);
            }
            else {
                MiscUtils.log("[LOGIN] other server task is in progress, waiting", false);
                // Consumed and cleared in onServerWorkerTaskCompleted, which sends the deferred
                // request.
                mSendWhenOtherTaskCompletes = true;
                showWaitingOtherTaskView();
            }
        }
        else {
            MiscUtils.log("[LOGIN] nothing is going on in background - starting to send request to server", false);
            showSynchronizingView();
            // The first two arguments are passed as false and null here and on every other call in
            // this class.
            mFirebaseLoginWorker.sendGetUserDataRequest(false, null);
        }

        mRetryButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Retry does not change the view itself; the error view stays until a callback
                // such as onServerWorkerTaskStarted switches it.
                mFirebaseLoginWorker.sendGetUserDataRequest(false, null);
            }
        });
        mLogoutButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The flag is set together with sign-out so that a success timer that is already
                // pending does nothing.
                mFirebaseLoginWorker.signOut();
                mUserLeftThisScreen = true;
                showSubmenu(AccountMenuBase.SUBMENU_TYPE_MAIN_SING_IN);
            }
        });
    }

    @Override
    public boolean onBackClick()
    {
        // Returning true tells AccountMenuBase.onBackPressed that back was consumed, so it does
        // not also replace the fragment.
        mUserLeftThisScreen = true;
        mAccountBase.exitFromAccountMenu();
        return true;
    }

    @Override
    public void onFirebaseLoginEvent(int event, Object... params)
    {
        switch (event)
        {
            // Only event code 13 changes this screen, to the waiting view; every other event is
            // ignored.
            case 13:
                showWaitingOtherTaskView();
                break;

            default:
                break;
        }
    }

    private void showSynchronizingView()
    {
        mCurrentTaskText.setText(getResources().getString(R.string.firebase_login_task_sync_with_server));
        mRetryButton.setVisibility(View.GONE);
        mLogoutButton.setVisibility(View.GONE);
        mErrorText.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void showWaitingOtherTaskView()
    {
        mCurrentTaskText.setText(getResources().getString(R.string.firebase_login_waiting_for_other_task));
        mRetryButton.setVisibility(View.GONE);
        mLogoutButton.setVisibility(View.GONE);
        mErrorText.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void showErrorView(String errorMessage)
    {
        // The error view is the only one that hides the progress bar and shows the retry and
        // logout buttons together with the message.
        mCurrentTaskText.setText(getResources().getString(R.string.firebase_login_signed_in_firebase_error_synchronizing));
        mErrorText.setVisibility(View.VISIBLE);
        mErrorText.setText(errorMessage);
        mRetryButton.setVisibility(View.VISIBLE);
        mLogoutButton.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onUserLoginSuccess()
    {
        // Example: a success arriving 500 ms after the screen appeared gives diff 500 < 2000, so
        // the switch is scheduled 1500 ms later, for 2000 ms in total.
        long diff=SystemClock.elapsedRealtime()-mAppearTimeMs;
        if(diff<MIN_APPEAR_DELAY_MS)
        {
            // Keep this screen visible for at least MIN_APPEAR_DELAY_MS before moving on
            new Timer().schedule(new TimerTask(){
                @Override
                public void run() {
                    // The timer runs on its own thread, so the check here only avoids posting; it
                    // is repeated on the UI thread because the user may leave before the posted
                    // runnable executes.
                    if (!getMainActivity().isFinishing() && !mUserLeftThisScreen) {
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!getMainActivity().isFinishing() && !mUserLeftThisScreen) {
                                    showSubmenu(AccountMenuBase.SUBMENU_TYPE_SIGNED_IN_USER_VIEW);
                                }
                            }
                        });
                    }
                }
            }, MIN_APPEAR_DELAY_MS-diff);

        }
        else
        {
            showSubmenu(AccountMenuBase.SUBMENU_TYPE_SIGNED_IN_USER_VIEW);
        }
    }

    @Override
    protected void onServerWorkerTaskCompleted(ServerWorkerTaskResult taskResult) {
        // A request dropped because the server worker was busy is sent again when a task
        // completes, as is a first request deferred at creation. Other completions are ignored here.
        if(mSendWhenOtherTaskCompletes || mFirebaseLoginWorker.isLastRequestCancelledServerWorkerBusy())
        {
            // Cleared first so that the deferred first request is sent only once.
            mSendWhenOtherTaskCompletes = false;
            if(Settings.DEBUG) {
                mCurrentTaskText.setText("[debug] Synchronising with server...");
            }
            mFirebaseLoginWorker.sendGetUserDataRequest(false, null);
        }
    }

    @Override
    protected boolean onServerWorkerError(ServerWorkerTaskResult result)
    {
        boolean handled = true;

        // Only task type 1 is handled, by showing its message; other types return false so that
        // the caller can deal with them.
        switch (result.getTaskType())
        {
            case 1:
                showErrorView(result.getMessage());
                break;

            default:
                handled = false;
        }

        return handled;
    }

    @Override
    protected void onServerWorkerTaskStarted()
    {
        // Picks the progress text by whether the running task is this login request or some other
        // server task.
        if(mFirebaseLoginWorker.isLoginTaskInProgress())
        {
            showSynchronizingView();
        }
        else
        {
            showWaitingOtherTaskView();
        }
    }

}
