/*
 * Shown after a Firebase sign-in while the user's data is synchronised with the app's server. It
 * switches among three views: synchronising, waiting for another server task, and an error view
 * with retry and logout buttons. On creation it either joins a login task already running, defers
 * until another server task finishes, or sends the request itself. Base-class callbacks then swap
 * the views and resend deferred or cancelled requests. On login success it moves to submenu 8, but
 * no sooner than MIN_APPEAR_DELAY_MS after the screen appeared. mUserLeftThisScreen stops that
 * delayed switch once the user has left.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.sellebex24configs.ServerWorkerTaskResult;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.util.Timer;
import java.util.TimerTask;

public class AccountFirebaseSignedIntoFirebaseSubmenu extends AccountAbstractSubmenu {
    /**
     * Minimum time the screen stays visible before a login success replaces it, so a fast sync
     * does not flash the screen.
     */
    private static final int MIN_APPEAR_DELAY_MS = 2000;
    private Toolbar mToolbar;
    private FirebaseLoginWorker mFirebaseLoginWorker;
    private TextView mTitleText;
    private TextView mCurrentTaskText;
    private TextView mErrorText;
    private Button mRetryButton;
    private Button mLogoutButton;
    private ProgressBar mProgressBar;
    /**
     * Set by back, navigation and logout. The delayed switch in onUserLoginSuccess reads it so it
     * never replaces a screen the user already left.
     */
    private boolean mUserLeftThisScreen;
    /** Set when creation deferred the first request because another server task was running. */
    private boolean mSendWhenOtherTaskCompletes;
    /**
     * Taken from elapsedRealtime, which is monotonic and unaffected by wall-clock changes, so the
     * delay arithmetic stays valid.
     */
    private long mAppearTimeMs;

    public AccountFirebaseSignedIntoFirebaseSubmenu(Context context, final AccountMenuBase accountMenuBase) {
        super(context, accountMenuBase);
        mUserLeftThisScreen = false;
        mAppearTimeMs = SystemClock.elapsedRealtime();

        View rootView = inflate(context, R.layout.firebase_login_signed_into_firebase, this);

        mToolbar = (Toolbar) rootView.findViewById(R.id.firebase_signed_into_firebase_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mUserLeftThisScreen = true;
                mAccountBase.exitFromAccountMenu();
            }
        });

        mFirebaseLoginWorker = ((MainApplication)getMainActivity().getApplication()).getFirebaseLoginWorker();

        mTitleText = (TextView) findViewById(R.id.firebase_signed_into_firebase_title_text);
        mTitleText.setText(getResources().getString(R.string.firebase_login_signed_in_firebase, LocalUserData.getName()));
        mCurrentTaskText = (TextView) findViewById(R.id.firebase_signed_into_firebase_current_task_text);
        mErrorText = (TextView) findViewById(R.id.firebase_signed_into_firebase_error_details);
        mRetryButton = (Button) findViewById(R.id.firebase_signed_into_firebase_retry);
        mLogoutButton = (Button) findViewById(R.id.firebase_signed_into_firebase_logout);
        mProgressBar = (ProgressBar) findViewById(R.id.firebase_signed_into_firebase_progress_bar);

        MiscUtils.log("[LOGIN] entering AccountFirebaseSignedIntoFirebaseSubmenu", false);
        // There are three starting cases. A login task already running only needs the progress
        // view. Another task running defers the request until onServerWorkerTaskCompleted. An idle
        // worker sends the request now.
        if (getMainActivity().isServerWorkerTaskInProgress()) {
            if (mFirebaseLoginWorker.isLoginTaskInProgress()) {
                // We are already synchronizing data with server
                showSynchronizingView();
                MiscUtils.log("[LOGIN] already sending request to server", false);
            } else {
                // We are waiting while other task will be completed
                MiscUtils.log("[LOGIN] other server task is in progress, waiting", false);
                mSendWhenOtherTaskCompletes = true;
                showWaitingOtherTaskView();
            }
        } else {
            // Worker is idle
            MiscUtils.log("[LOGIN] nothing is going on in background - starting to send request to server", false);
            showSynchronizingView();
            mFirebaseLoginWorker.sendGetUserDataRequest(false, null);
        }

        mRetryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry only resends the request. onServerWorkerTaskStarted then replaces the
                // error view with the progress view.
                mFirebaseLoginWorker.sendGetUserDataRequest(false, null);
            }
        });
        mLogoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mFirebaseLoginWorker.signOut();
                // Setting the flag keeps a pending delayed switch to submenu 8 from overriding
                // this switch to submenu 1.
                mUserLeftThisScreen = true;
                showSubmenu(1);
            }
        });
    }

    @Override
    public boolean onBackClick() {
        mUserLeftThisScreen = true;
        mAccountBase.exitFromAccountMenu();
        return true;
    }

    @Override
    public void onFirebaseLoginEvent(int eventType, Object... params) {
        // Only event 13 changes the view. Every other login event is ignored here.
        switch (eventType) {
            case 13:
                showWaitingOtherTaskView();
                break;
        }
    }

    private void showSynchronizingView() {
        mCurrentTaskText.setText(getResources().getString(R.string.firebase_login_task_sync_with_server));
        mRetryButton.setVisibility(GONE);
        mLogoutButton.setVisibility(GONE);
        mErrorText.setVisibility(GONE);
        mProgressBar.setVisibility(VISIBLE);
    }

    private void showWaitingOtherTaskView() {
        mCurrentTaskText.setText(getResources().getString(R.string.firebase_login_waiting_for_other_task));
        mRetryButton.setVisibility(GONE);
        mLogoutButton.setVisibility(GONE);
        mErrorText.setVisibility(GONE);
        mProgressBar.setVisibility(VISIBLE);
    }

    private void showErrorView(String errorString) {
        mCurrentTaskText.setText(getResources().getString(R.string.firebase_login_signed_in_firebase_error_synchronizing));
        mErrorText.setVisibility(VISIBLE);
        mErrorText.setText(errorString);
        mRetryButton.setVisibility(VISIBLE);
        mLogoutButton.setVisibility(VISIBLE);
        mProgressBar.setVisibility(GONE);
    }

    @Override
    protected void onUserLoginSuccess() {
        // Example: the screen appeared at 10000 ms and success arrives at 10500 ms, so delayMs is
        // 500. The timer then fires after 1500 ms, for 2000 ms in total. If success arrives at
        // 12500 ms instead, the switch happens immediately.
        long delayMs = SystemClock.elapsedRealtime() - mAppearTimeMs;

        if (delayMs < MIN_APPEAR_DELAY_MS) {
            // TimerTask runs on the Timer's own background thread, so the submenu change is posted
            // to the UI thread. The conditions are checked again there, because the user may
            // leave, or the activity may finish, in between.
            Timer timer = new Timer();
            long desiredDelay = MIN_APPEAR_DELAY_MS - delayMs;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if ((! getMainActivity().isFinishing()) && (! mUserLeftThisScreen)){
                        getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ((! getMainActivity().isFinishing()) && (! mUserLeftThisScreen)) {
                                    showSubmenu(8);
                                }
                            }
                        });
                    }
                }
            }, desiredDelay);
        } else {
            showSubmenu(8);
        }
    }

    @Override
    protected void onServerWorkerTaskCompleted(ServerWorkerTaskResult workerResult) {
        // A request cancelled because the server worker was busy is resent after any task
        // completes, as is a first request deferred at creation.
        if (mSendWhenOtherTaskCompletes || mFirebaseLoginWorker.isLastRequestCancelledServerWorkerBusy()) {
            mSendWhenOtherTaskCompletes = false;
            // In debug builds only, the status text is overwritten to show that a resend happened.
            if (Settings.DEBUG) {
                mCurrentTaskText.setText("[debug] Synchronising with server...");
            }
            mFirebaseLoginWorker.sendGetUserDataRequest(false, null);
        }
    }

    @Override
    protected boolean onServerWorkerError(ServerWorkerTaskResult workerResult) {
        // Only errors from task type 1 show the error view and are reported as handled by
        // returning true. Other errors return false.
        if (workerResult.getTaskType() == 1) {
            showErrorView(workerResult.getMessage());
            return true;
        }
        return false;
    }

    @Override
    protected void onServerWorkerTaskStarted() {
        // Any server task starting refreshes the view. The login task shows synchronising, and any
        // other task shows waiting.
        if (mFirebaseLoginWorker.isLoginTaskInProgress()) {
            showSynchronizingView();
        } else {
            showWaitingOtherTaskView();
        }
    }
}
