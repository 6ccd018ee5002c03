package com.calrozo.sellebex24base.workers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthWeakPasswordException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.AbstractMenuFragment;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import java.util.List;

/**
 * Extends AbstractLoginWorker and fills its inherited request fields (mUserId, mUserName,
 * mUserAvatar, mPersonEmail, mOldUserId) before calling its server methods from the two
 * data-request methods at the end.
 */
public class FirebaseLoginWorker extends AbstractLoginWorker {

    /**
     * Keys in the worker's private preferences file. The first four mirror fields that
     * onActivityCreate restores and that saveSharedPreferences rewrites together.
     */
    private static final String SP_IS_LAST_LOGIN_WITH_GOOGLE = "SP_IS_LAST_LOGIN_WITH_GOOGLE";
    private static final String SP_LAST_LOGIN_GOOGLE_ID = "SP_LAST_LOGIN_GOOGLE_ID";
    protected static final String SP_OLD_ACCOUNT_SYNC_FAILED_SINCE_LOGIN = "SP_OLD_ACCOUNT_SYNC_FAILED_SINCE_LOGIN";
    private static final String SP_USER_NAME_FROM_PROVIDER = "SP_USER_NAME_FROM_PROVIDER";
    /**
     * Stored on its own, outside saveSharedPreferences, and read straight from the file each time;
     * signOut does not clear it.
     */
    private static final String SP_USER_FACEBOOK_PHOTO_URL = "SP_USER_FACEBOOK_PHOTO_URL";

    /**
     * Codes held in mBusyTaskCode by setBusy. fetchProvidersForEmail also uses them to choose
     * which existing providers conflict and which call to dispatch to. setNotBusy does not reset
     * the code, so TASK_FIREBASE_NOT_BUSY appears only before the first task.
     */
    public static final int TASK_FIREBASE_NOT_BUSY = 0;
    public static final int TASK_FIREBASE_LOGIN_WITH_GOOGLE = 1;
    public static final int TASK_FIREBASE_LOGIN_WITH_FACEBOOK = 2;
    public static final int TASK_FIREBASE_LOGIN_WITH_EMAIL = 3;
    public static final int TASK_FIREBASE_RELOAD_USER = 4;
    public static final int TASK_FIREBASE_SIGN_OUT_FROM_GOOGLE = 5;
    public static final int TASK_FIREBASE_REGISTER_NEW_USER = 6;
    public static final int TASK_FIREBASE_SEND_PASSWORD_RESET_EMAIL = 7;
    public static final int TASK_FIREBASE_CHANGE_USER_NAME = 8;
    public static final int TASK_FIREBASE_CHANGE_USER_PASSWORD = 9;
    public static final int TASK_FIREBASE_LINK_WITH_GOOGLE = 10;

    /**
     * Guard for the asynchronous chains. The provider fetch, the sign-in methods and Google
     * linking return early while it is set; registration, reset, name change and password change
     * do not check it.
     */
    private boolean mIsBusy = false;
    /**
     * Null before onActivityCreate and after onActivityDestroy. Completion callbacks test it
     * before posting events or reading resources.
     */
    private MainActivity mActivity = null;
    /**
     * Application context used for preference writes and analytics, so it outlives the activity;
     * it stays null until onActivityCreate has run.
     */
    private Context mAppContext = null;
    /**
     * True when the last sendGetUserDataRequest was refused because the server worker could not
     * start a task; reset to false when a request gets through.
     */
    private boolean mLastRequestCancelledServerWorkerBusy = false;
    /**
     * When true, onActivityDestroy clears a pending busy state. Only logOutFromGoogle sets it, and
     * both setBusy and setNotBusy reset it to false.
     */
    private boolean mLastBusyTaskBoundToActivity = false;
    /**
     * Screen type passed by the caller of the running task, or 0 when idle; getBusyScreenType
     * returns it.
     */
    private int mCalledFromScreenType = 0;
    private int mBusyTaskCode = TASK_FIREBASE_NOT_BUSY;
    /**
     * When true, the server requests use mLastLoginGoogleId as the old user id instead of the
     * activity's remembered id.
     */
    private boolean mIsLastLoginWithGoogle = false;
    private String mLastLoginGoogleId = "";
    private boolean mOldAccountSyncFailedSinceLogin = false;
    /**
     * Set at the start of each login from the provider's name or the email. It reaches disk only
     * on the next saveSharedPreferences, and signOut keeps it.
     */
    private String mUserNameFromProvider = "";

    private FirebaseAuth mAuth;

    /**
     * Provider ids as Firebase reports them in sign-in method lists and in user provider data; the
     * conflict check and the email-verification check compare against them with equals.
     */
    public static final String FIREBASE_LOGIN_PROVIDER_GOOGLE = "google.com";
    public static final String FIREBASE_LOGIN_PROVIDER_FACEBOOK = "facebook.com";
    public static final String FIREBASE_LOGIN_PROVIDER_PASSWORD = "password";

    /**
     * FirebaseAuth.getInstance requires the Firebase app to be initialised before this worker is
     * constructed.
     */
    public FirebaseLoginWorker() {
        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * Call only while a user is signed in: the user is captured when the dialog is built, and the
     * resend button calls sendEmailVerification on that captured user even if the session changes
     * later. The OK button has no listener and only dismisses the dialog.
     */
    public void showEmailVerificationAlert(Context context) {
        final FirebaseUser user = mAuth.getCurrentUser();
        new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.firebase_login_account_verification_email_sent))
                .setPositiveButton(context.getResources().getString(android.R.string.ok), null)
                .setNegativeButton(context.getResources().getString(R.string.firebase_login_resend_email), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        user.sendEmailVerification();
                    }
                })
                .show();
    }

    /**
     * Restores the four persisted fields, then stores the application context. Until this has run,
     * mAppContext is null, so saveSharedPreferences, signOut and the analytics calls that take
     * mAppContext depend on it having been called.
     */
    public void onActivityCreate(MainActivity activity) {
        mActivity = activity;

        // Read through the activity here, while later writes go through the application context;
        // both open the same named file, so a restart restores what was written.
        SharedPreferences sp = activity.getSharedPreferences("drum_pads_24_firebase_login_worker_preferences", Context.MODE_PRIVATE);
        mIsLastLoginWithGoogle = sp.getBoolean(SP_IS_LAST_LOGIN_WITH_GOOGLE, false);
        mLastLoginGoogleId = sp.getString(SP_LAST_LOGIN_GOOGLE_ID, "");
        mOldAccountSyncFailedSinceLogin = sp.getBoolean(SP_OLD_ACCOUNT_SYNC_FAILED_SINCE_LOGIN, false);
        mUserNameFromProvider = sp.getString(SP_USER_NAME_FROM_PROVIDER, "");

        mAppContext = activity.getApplicationContext();

        saveUserDataToSharedPreferences();
    }

    /**
     * Drops the activity so later completions post nothing. A busy state is cleared here only when
     * the task is bound to the activity (the Google sign-out), because its revoke callback returns
     * without clearing busy once the activity is gone.
     */
    public void onActivityDestroy() {
        mActivity = null;

        if(mIsBusy && mLastBusyTaskBoundToActivity)
            setNotBusy();
    }

    /**
     * Uses the application context for the prefs file. Every persisted field is written at once, so
     * each change must be made to the field before this is called.
     */
    private void saveSharedPreferences() {
        // Must run after onActivityCreate, since mAppContext is null before that.
        SharedPreferences sp = mAppContext.getSharedPreferences("drum_pads_24_firebase_login_worker_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(SP_IS_LAST_LOGIN_WITH_GOOGLE, mIsLastLoginWithGoogle);
        editor.putString(SP_LAST_LOGIN_GOOGLE_ID, mLastLoginGoogleId);
        editor.putBoolean(SP_OLD_ACCOUNT_SYNC_FAILED_SINCE_LOGIN, mOldAccountSyncFailedSinceLogin);
        editor.putString(SP_USER_NAME_FROM_PROVIDER, mUserNameFromProvider);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // didLastOldAccountOperationFailed sees the new value straight away.
        editor.apply();

        saveUserDataToSharedPreferences();
    }

    public String getUserNameFromProvider() {
        return mUserNameFromProvider;
    }

    /**
     * Reads the flag from the preferences file, not from the field, so it needs a live activity
     * and returns the last value stored under the key, false if none.
     */
    public boolean didLastOldAccountOperationFailed() {
        return mActivity.getSharedPreferences("drum_pads_24_firebase_login_worker_preferences", Context.MODE_PRIVATE)
                .getBoolean(SP_OLD_ACCOUNT_SYNC_FAILED_SINCE_LOGIN, false);
    }

    public boolean isBusy() {
        return mIsBusy;
    }

    /**
     * Returns 0 when no task is running, because setNotBusy resets it.
     */
    public int getBusyScreenType() { return mCalledFromScreenType; }

    /**
     * Returns false as soon as any linked provider is Google or Facebook; otherwise it returns
     * true only for a signed-in user whose email is unverified. Example: providers with only
     * "password" and isEmailVerified false give true, adding "google.com" gives false, and no user
     * at all gives false.
     */
    public boolean shouldVerifyEmail() {
        FirebaseUser user = mAuth.getCurrentUser();
        if(user != null) {
            // Joins the provider ids for the log line only, leaving a trailing ", ".
            String userProvidersStr = "";
            for(String providerName : getUserProviderNamesArray()) {
                userProvidersStr += providerName + ", ";
            }

            MiscUtils.log("[FIREBASE] Checking if user should verify email. "
                    + "Providers: " + userProvidersStr, false);

            // if provider is google or fb, skip email verification
            for(String providerName : getUserProviderNamesArray()) {
                if (providerName.equals(FIREBASE_LOGIN_PROVIDER_GOOGLE) ||
                        providerName.equals(FIREBASE_LOGIN_PROVIDER_FACEBOOK))
                    return false;
            }
        }

        // Read again after the provider loop. When nobody is signed in the method returns false,
        // so a signed-out state never asks for verification.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // true only if user is logged in and email is not verified
        if(currentUser == null) {
            return false;
        }

        return !currentUser.isEmailVerified();
    }

    /**
     * @return true if current user is signed in
     * and already verified email (for email authenticated
     * users)
     */
    public boolean isUserSignedInAndEmailVerified() {
        return mAuth.getCurrentUser() != null &&
                !shouldVerifyEmail();
    }

    /**
     * Null when nobody is signed in; otherwise it returns whatever email Firebase holds for the
     * user.
     */
    private String getCurrentUserEmail() {
        FirebaseUser user = mAuth.getCurrentUser();
        if(user != null) {
            return user.getEmail();
        }

        return null;
    }

    /**
     * Requires a signed-in user; there is no null check before getUid.
     */
    private String getCurrentUserId() {
        return mAuth.getCurrentUser().getUid();
    }

    /**
     * Written through the activity, so mActivity must be set. startSignInWithFacebook calls it
     * before any Facebook sign-in begins.
     */
    private void saveUserFacebookLargePhotoUrlToPrefs(String url) {
        SharedPreferences sp = mActivity.getSharedPreferences("drum_pads_24_firebase_login_worker_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SP_USER_FACEBOOK_PHOTO_URL, url);
        editor.apply();
    }

    /**
     * Returns "" when no URL has been stored; the debug log reads the value a second time only to
     * print it.
     */
    private String getUserFacebookLargePhotoUrlFromPrefs() {
        SharedPreferences sp = mActivity.getSharedPreferences("drum_pads_24_firebase_login_worker_preferences", Context.MODE_PRIVATE);
        if(Settings.DEBUG) {
            MiscUtils.log("[FIREBASE] get user facebook large photo url called. Returning url: " +
                    sp.getString(SP_USER_FACEBOOK_PHOTO_URL, ""), false);
        }
        return sp.getString(SP_USER_FACEBOOK_PHOTO_URL, "");
    }

    /**
     * Uses only the Firebase profile photo URL. Returns null when nobody is signed in or the
     * profile has no photo.
     */
    private String getCurrentUserAvatar() {
        FirebaseUser user = mAuth.getCurrentUser();
        if(user != null && user.getPhotoUrl() != null) {
            if(Settings.DEBUG) {
                MiscUtils.log("[FIREBASE] getCurrentUserAvatar. Returning default avatar: " +
                        user.getPhotoUrl(), false);
            }
            return user.getPhotoUrl().toString();
        }

        MiscUtils.log("[FIREBASE] getCurrentUserAvatar. Returning null, avatar not found", false);
        return null;
    }

    /**
     * mUserNameFromProvider is kept. The login type, Google id and old-account sync flag are reset
     * and persisted, which uses the application context.
     */
    public void signOut() {
        // The Firebase session is cleared first. The fields are then reset, so the next server
        // request no longer uses the old Google id as the old user id.
        mAuth.signOut();

        mLastLoginGoogleId = "";
        mIsLastLoginWithGoogle = false;
        mOldAccountSyncFailedSinceLogin = false;
        saveSharedPreferences();
    }

    /**
     * Reached from fetchProvidersForEmail once the conflict check passes; it has no busy guard of
     * its own. On success Firebase leaves the new user signed in, a verification email is sent and
     * event 0 is posted. On failure event 1 carries the three-slot error array.
     */
    private void registerNewUser(String email, String password, int calledFromScreenType) {
        setBusy(calledFromScreenType, TASK_FIREBASE_REGISTER_NEW_USER, true);
        mAuth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    // Busy is cleared on both outcomes before any result event, so the fragment
                    // receives event 11 with false before the result.
                    setNotBusy();

                    if (task.isSuccessful()) {
                        // Sign up success, send verification email and notify the UI
                        FirebaseUser user = mAuth.getCurrentUser();
                        String msg = "[FIREBASE] Sign up with email successful. "
                                + "User: " + user.getEmail() + ", name: " + user.getDisplayName();

                        user.sendEmailVerification();

                        if(Settings.DEBUG) {
                            MiscUtils.log(msg, false);
                        }

                        sendEventCallbackToActivity(0);
                    } else {
                        String msg = "[FIREBASE] Sign up with email failed: "
                                + task.getException();

                        // Slot 0 holds email errors, slot 1 password errors and slot 2 anything
                        // else. Example: ERROR_WEAK_PASSWORD gives {null, weakPasswordText, null}.
                        String errors[] = handleRegisterNewUserError((FirebaseException) task.getException());

                        MiscUtils.log(msg, true);

                        sendEventCallbackToActivity(1, errors);

                        GoogleAnalyticsUtil.trackUserFailedToRegisterWithEmail(mActivity, task.getException() + "");
                    }
                }
            });
    }

    /**
     * Records the email as the provider user name, then goes through the provider check with the
     * password carried as the login parameter.
     */
    public void startSignUpWithPassword(String email, String password, int calledFromScreenType) {
        mUserNameFromProvider = email;
        GoogleAnalyticsUtil.trackUserStartRegisterWithEmail(mAppContext);
        fetchProvidersForEmail(email, TASK_FIREBASE_REGISTER_NEW_USER, calledFromScreenType, password);
    }

    /**
     * Passes the whole account as the login parameter. Its display name becomes the provider name
     * even if the check later rejects the login.
     */
    public void startSignInWithGoogle(GoogleSignInAccount googleSignInAccount, int calledFromScreenType) {
        mUserNameFromProvider = googleSignInAccount.getDisplayName();
        fetchProvidersForEmail(googleSignInAccount.getEmail(), TASK_FIREBASE_LOGIN_WITH_GOOGLE, calledFromScreenType, googleSignInAccount);
    }

    /**
     * The photo URL is saved at once. With a null or empty email there is nothing to check
     * providers against, so Firebase sign-in starts directly.
     */
    public void startSignInWithFacebook(String email, String providerDisplayName,
                                        String largePhotoUrl, AccessToken token,
                                        int calledFromScreenType) {
        mUserNameFromProvider = providerDisplayName;
        saveUserFacebookLargePhotoUrlToPrefs(largePhotoUrl);
        if(email == null || email.equals("")) {
            signInWithFacebook(token, calledFromScreenType);
        } else {
            fetchProvidersForEmail(email, TASK_FIREBASE_LOGIN_WITH_FACEBOOK, calledFromScreenType, token);
        }
    }

    public void startSignInWithEmail(String email, String password, int calledFromScreenType) {
        mUserNameFromProvider = email;
        GoogleAnalyticsUtil.trackUserStartLoginEmail(mAppContext);
        fetchProvidersForEmail(email, TASK_FIREBASE_LOGIN_WITH_EMAIL, calledFromScreenType, password);
    }

    /**
     * Public, and also reached from the provider check. It refuses to run while busy or while a
     * Firebase user already exists, and reports the refusal only to analytics, never to the
     * fragment.
     */
    public void signIn(String email, String password, int calledFromScreenType) {
        if(isBusy() || mAuth.getCurrentUser() != null) {
            MiscUtils.log("[FIREBASE] signIn (email): isBusy? " + isBusy()
                    + ", is logged in: " + (mAuth.getCurrentUser() != null), false);
            GoogleAnalyticsUtil.trackUserFailedLoginFirebase(mAppContext, "other operation in progress");
            return;
        }

        setBusy(calledFromScreenType, TASK_FIREBASE_LOGIN_WITH_EMAIL, true);
        mAuth.signInWithEmailAndPassword(email, password)
            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    setNotBusy();

                    if (task.isSuccessful()) {
                        FirebaseUser user = mAuth.getCurrentUser();

                        if(Settings.DEBUG) {
                            MiscUtils.log("[FIREBASE] Logged in user: "
                                    + user.getEmail()
                                    + ", name: "
                                    + user.getDisplayName()
                                    + ", email verified? "
                                    + user.isEmailVerified(), false);
                        }

                        // An unverified sign-in stays signed in with Firebase but only posts event
                        // 2. It skips saving the login type and loading server data, and
                        // shouldVerifyEmail then returns true for this session.
                        if(!user.isEmailVerified()) {
                            sendEventCallbackToActivity(2);
                        } else {
                            // Order matters: the login type is saved, then LocalUserData is
                            // refreshed and applied, because sendGetUserDataRequest reads the id,
                            // name, avatar and email from LocalUserData and picks the old user id
                            // using mIsLastLoginWithGoogle.
                            mIsLastLoginWithGoogle = false;
                            saveSharedPreferences();
                            updateLocalUserDataWithFirebaseData(true);

                            sendGetUserDataRequest(false, null);

                            sendEventCallbackToActivity(3);
                        }

                        GoogleAnalyticsUtil.trackUserSuccessLoginFirebase(mAppContext);
                    } else {
                        String msg = "[FIREBASE] Sign in with email failed: " + task.getException();
                        // Same three-slot layout as registration: ERROR_USER_NOT_FOUND puts its
                        // text in slot 0 and ERROR_WRONG_PASSWORD puts its text in slot 1.
                        String[] errors = handleSignInWithEmailError((FirebaseException)task.getException());
                        MiscUtils.log(msg, true);

                        sendEventCallbackToActivity(4,
                                errors);

                        GoogleAnalyticsUtil.trackUserFailedLoginFirebase(mAppContext, task.getException() + "");
                    }
                }
            });
    }

    /**
     * @return true if user was already logged in
     */
    public boolean reloadCurrentUser(int calledFromScreenType) {
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            setBusy(calledFromScreenType, TASK_FIREBASE_RELOAD_USER, true);
            // Event 8 is posted whether or not the reload succeeded, so the outcome is not
            // reported. Listeners have to read the user again, for example isEmailVerified.
            currentUser.reload()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            MiscUtils.log("[FIREBASE] Firebase user reloaded", false);
                            setNotBusy();
                            sendEventCallbackToActivity(8);
                        }
                    });

            return true;
        }

        return false;
    }

    /**
     * Same guards as signIn. Success records the login as non-Google, copies the profile, requests
     * server data and posts event 5. Failure posts event 7 with a single message rather than the
     * three-slot array.
     */
    private void signInWithFacebook(AccessToken token, int calledFromScreenType) {
        if(isBusy() || mAuth.getCurrentUser() != null) {
            MiscUtils.log("[FIREBASE] signInWithFacebook: isBusy? " + isBusy()
                    + ", is logged in: " + (mAuth.getCurrentUser() != null), false);
            GoogleAnalyticsUtil.trackUserFailedLoginFirebase(mAppContext, "other operation in progress");
            return;
        }

        final AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        setBusy(calledFromScreenType, TASK_FIREBASE_LOGIN_WITH_FACEBOOK, true);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        setNotBusy();

                        if (task.isSuccessful()) {
                            MiscUtils.log("[FIREBASE] Successfully signed in with facebook token", false);
                            printCurrentUserInfoToLog();

                            mIsLastLoginWithGoogle = false;
                            saveSharedPreferences();

                            updateLocalUserDataWithFirebaseData(true);

                            sendGetUserDataRequest(false, null);

                            sendEventCallbackToActivity(5);
                            GoogleAnalyticsUtil.trackUserSuccessLoginFirebase(mAppContext);
                        } else {
                            MiscUtils.log("[FIREBASE] Failed to sign in with facebook token "
                                    + task.getException(), true);

                            sendEventCallbackToActivity(7,
                                    TextUtils.getErrorMessageFromException(task.getException()));

                            GoogleAnalyticsUtil.trackUserFailedLoginFirebase(mAppContext, task.getException() + "");
                        }
                    }
                });
    }

    /**
     * Unlike the email and Facebook paths, this checks only busy, not whether a user is already
     * signed in. The account id is captured before the asynchronous call so the callback can store
     * it as the last Google id and pass it with event 6.
     */
    private void signInWithGoogle(GoogleSignInAccount acct, int calledFromScreenType) {
        if(isBusy()) {
            MiscUtils.log("[FIREBASE] signInWithGoogle: isBusy? " + isBusy()
                    + ", is logged in: " + (mAuth.getCurrentUser() != null), false);
            GoogleAnalyticsUtil.trackUserFailedLoginFirebase(mAppContext,  "other operation in progress");
            return;
        }

        MiscUtils.log("[FIREBASE] Starting to log in with google account id " + acct.getId(), false);

        final String googleAccountId = acct.getId();

        // Only the ID token is used; the access-token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        setBusy(calledFromScreenType, TASK_FIREBASE_LOGIN_WITH_GOOGLE, true);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        setNotBusy();

                        if (task.isSuccessful()) {
                            MiscUtils.log("[FIREBASE] Successfully signed in with google account", false);
                            printCurrentUserInfoToLog();

                            mIsLastLoginWithGoogle = true;
                            mLastLoginGoogleId = googleAccountId;
                            saveSharedPreferences();

                            updateLocalUserDataWithFirebaseData(true);

                            sendGetUserDataRequest(false, null);

                            sendEventCallbackToActivity(6,
                                    googleAccountId);
                            GoogleAnalyticsUtil.trackUserSuccessLoginFirebase(mAppContext);
                        } else {
                            MiscUtils.log("[FIREBASE] Failed to sign in with google account "
                                    + task.getException(), true);
                            sendEventCallbackToActivity(7,
                                    TextUtils.getErrorMessageFromException(task.getException()));
                            GoogleAnalyticsUtil.trackUserFailedLoginFirebase(mAppContext,  task.getException() + "");
                        }
                    }
                });
    }

    /**
     * Entry point for the start methods. It marks the worker busy with the target task code, asks
     * Firebase for the email's sign-in methods, and then either posts a conflict (event 19) or
     * dispatches to the real operation. loginParam is cast to what that task needs:
     * GoogleSignInAccount, AccessToken or a String password.
     */
    private void fetchProvidersForEmail(final String email, final int busyTaskCode,
                                        final int calledFromScreenType, final Object loginParam) {
        // A busy worker drops the request silently, with no event and no analytics.
        if(isBusy()) {
            MiscUtils.log("[FIREBASE] fetchProvidersForEmail: isBusy? " + isBusy()
                    + ", is logged in: " + (mAuth.getCurrentUser() != null), false);
            return;
        }

        if(Settings.DEBUG) {
            MiscUtils.log("[FIREBASE] Starting to fetch providers for email: " + email
                    + " for task code: " + busyTaskCode, false);
        }

        setBusy(calledFromScreenType, busyTaskCode, true);

        mAuth.fetchSignInMethodsForEmail(email)
            .addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>() {
                @Override
                public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
                    // Busy must be cleared before dispatching, because signInWithGoogle,
                    // signInWithFacebook and signIn start with an isBusy check and would otherwise
                    // refuse. Each target then sets busy again with its own task code.
                    setNotBusy();
                    if (task.isSuccessful()) {
                        List<String> providers = task.getResult().getSignInMethods();
                        String foundConflictingProvider = null;
                        // Each method in the list is checked against the current task, and when
                        // several conflict the last one wins. A null or empty list, as for an
                        // unknown email, means no conflict. Example: a Google login for [password,
                        // google.com] conflicts on password; an email login for [google.com]
                        // conflicts on google.com.
                        if(providers != null) {
                            for(String providerName : providers) {
                                MiscUtils.log("[FIREBASE] fetched provider: " + providerName, false);
                                if(providerName.equals(FIREBASE_LOGIN_PROVIDER_FACEBOOK) &&
                                        busyTaskCode != TASK_FIREBASE_LOGIN_WITH_FACEBOOK) {
                                    foundConflictingProvider = providerName;
                                }

                                if(providerName.equals(FIREBASE_LOGIN_PROVIDER_GOOGLE) &&
                                        busyTaskCode != TASK_FIREBASE_LOGIN_WITH_GOOGLE) {
                                    foundConflictingProvider = providerName;
                                }

                                // The password method is accepted for registration, email login
                                // and reset. For registration this lets an already registered
                                // email through, and Firebase then fails it with
                                // ERROR_EMAIL_ALREADY_IN_USE, which handleRegisterNewUserError
                                // reports in slot 0.
                                if(providerName.equals(FIREBASE_LOGIN_PROVIDER_PASSWORD) &&
                                        busyTaskCode != TASK_FIREBASE_REGISTER_NEW_USER &&
                                        busyTaskCode != TASK_FIREBASE_LOGIN_WITH_EMAIL &&
                                        busyTaskCode != TASK_FIREBASE_SEND_PASSWORD_RESET_EMAIL) {
                                    foundConflictingProvider = providerName;
                                }
                            }
                        }

                        if(foundConflictingProvider != null) {
                            // Maps the provider id to its localised label; at most one of the
                            // three ifs can match a given id.
                            String providerDisplayName = "";
                            if(foundConflictingProvider.equals(FIREBASE_LOGIN_PROVIDER_PASSWORD)) {
                                providerDisplayName = mAppContext.getString(R.string.firebase_login_provider_password);
                            }

                            if(foundConflictingProvider.equals(FIREBASE_LOGIN_PROVIDER_GOOGLE)) {
                                providerDisplayName = mAppContext.getString(R.string.firebase_login_provider_google);
                            }

                            if(foundConflictingProvider.equals(FIREBASE_LOGIN_PROVIDER_FACEBOOK)) {
                                providerDisplayName = mAppContext.getString(R.string.firebase_login_provider_facebook);
                            }

                            MiscUtils.log("[FIREBASE] Conflicting provider: " +
                                    providerDisplayName, false);

                            sendEventCallbackToActivity(19, providerDisplayName);

                            // For a rejected Google attempt the Google access is also revoked
                            // through logOutFromGoogle, which sets busy again until the revoke
                            // finishes.
                            if(busyTaskCode == TASK_FIREBASE_LOGIN_WITH_GOOGLE) {
                                logOutFromGoogle(calledFromScreenType);
                            }

                            if(busyTaskCode == TASK_FIREBASE_REGISTER_NEW_USER) {
                                GoogleAnalyticsUtil.trackUserFailedToRegisterWithEmail(mAppContext, "Conflicting provider: " + providerDisplayName);
                            }  else {
                                GoogleAnalyticsUtil.trackUserFailedLoginFirebase(mAppContext, "Conflicting provider " + providerDisplayName);
                            }

                        } else {
                            // A reset reaches here only when the email has no Google or Facebook
                            // method. Accounts that use either of those providers get the conflict
                            // event instead of a reset email.
                            switch (busyTaskCode) {
                                case TASK_FIREBASE_LOGIN_WITH_GOOGLE:
                                    signInWithGoogle((GoogleSignInAccount)loginParam, calledFromScreenType);
                                    break;
                                case TASK_FIREBASE_LOGIN_WITH_FACEBOOK:
                                    signInWithFacebook((AccessToken)loginParam, calledFromScreenType);
                                    break;
                                case TASK_FIREBASE_LOGIN_WITH_EMAIL:
                                    signIn(email, (String)loginParam, calledFromScreenType);
                                    break;
                                case TASK_FIREBASE_REGISTER_NEW_USER:
                                    registerNewUser(email, (String)loginParam, calledFromScreenType);
                                    break;
                                case TASK_FIREBASE_SEND_PASSWORD_RESET_EMAIL:
                                    sendRestorePasswordEmail(email, calledFromScreenType);
                                    break;
                            }
                        }
                    } else {
                        MiscUtils.log("[FIREBASE] Failed to fetch providers for email: "
                                + task.getException(), true);

                        String errorMsg = TextUtils.getErrorMessageFromException(task.getException());
                        // An invalid-credentials failure is shown with the invalid-email text in
                        // slot 0 when the activity can supply resources. Any other failure, or a
                        // missing activity, puts the exception message in slot 2. Both cases post
                        // event 18.
                        if(task.getException() instanceof FirebaseAuthInvalidCredentialsException &&
                                mActivity != null) {
                            String error = mActivity.getResources().getString(R.string.firebase_login_error_invalid_email);

                            sendEventCallbackToActivity(18,
                                    new String[]{error, null, null});
                        }else {
                            sendEventCallbackToActivity(18,
                                    new String[]{null, null, errorMsg});
                        }
                    }
                }
            });
    }

    /**
     * Adds a Google credential to the currently signed-in user, who must exist. On success it
     * records Google as the last login with the given id and posts event 6, as a Google sign-in
     * does. LocalUserData is not refreshed first, so the server request uses whatever values it
     * already holds.
     */
    public void linkAccountWithGoogle(AuthCredential credential,
                                      final String googleAccountId,
                                      int calledFromScreenType) {
        if(isBusy()) {
            MiscUtils.log("[FIREBASE] signInWithGoogle: isBusy? " + isBusy()
                    + ", is logged in: " + (mAuth.getCurrentUser() != null), false);
            return;
        }

        MiscUtils.log("[FIREBASE] Starting to linkAccountWithGoogle with google account id " + googleAccountId, false);

        setBusy(calledFromScreenType, TASK_FIREBASE_LINK_WITH_GOOGLE, true);
        mAuth.getCurrentUser().linkWithCredential(credential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        setNotBusy();

                        if (task.isSuccessful()) {
                            MiscUtils.log("[FIREBASE] Successfully linked with google account", false);
                            task.getResult().getUser();
                            printCurrentUserInfoToLog();

                            mIsLastLoginWithGoogle = true;
                            mLastLoginGoogleId = googleAccountId;
                            saveSharedPreferences();

                            sendGetUserDataRequest(false, null);

                            sendEventCallbackToActivity(6,
                                    googleAccountId);
                        } else {
                            MiscUtils.log("[FIREBASE] Failed to sign in with google account "
                                    + task.getException(), true);
                            sendEventCallbackToActivity(7,
                                    TextUtils.getErrorMessageFromException(task.getException()));
                        }
                    }
                });
    }

    /**
     * Resets go through the provider check with no login parameter.
     */
    public void startSendRestorePasswordEmail(final String email, final int calledFromScreenType) {
        fetchProvidersForEmail(email, TASK_FIREBASE_SEND_PASSWORD_RESET_EMAIL, calledFromScreenType, null);
    }

    /**
     * Public and not guarded by isBusy. A successful send signs the user out, which also clears
     * the stored Google login state, before posting event 9. A failure posts event 10 with the
     * array from handleErrorSendEmailRestorePassword.
     */
    public void sendRestorePasswordEmail(final String email, final int calledFromScreenType) {
        setBusy(calledFromScreenType, TASK_FIREBASE_SEND_PASSWORD_RESET_EMAIL, true);
        mAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        setNotBusy();

                        if (task.isSuccessful()) {
                            if(Settings.DEBUG) {
                                MiscUtils.log("[FIREBASE] restore password email sent to: " + email, false);
                            }

                            signOut();

                            sendEventCallbackToActivity(9);
                        } else {
                            String errors[] = handleErrorSendEmailRestorePassword((FirebaseException)task.getException());
                            if(Settings.DEBUG) {
                                MiscUtils.log("[FIREBASE] restore password failed to send email to: " + email
                                        + task.getException(), true);
                            }

                            sendEventCallbackToActivity(10,
                                    errors);
                        }
                    }
                });
    }

    /**
     * Does nothing when Settings.DEBUG is false, so the name and email are logged only in debug
     * builds.
     */
    public void printCurrentUserInfoToLog() {
        if(!Settings.DEBUG)
            return;

        FirebaseUser user = mAuth.getCurrentUser();

        if (user != null) {
            String name = user.getDisplayName();
            String email = user.getEmail();
            boolean emailVerified = user.isEmailVerified();
            String info = "user data:"
                    + "\nDisplay Name: " + name
                    + ", email:" + email
                    + ", is email verified? " + emailVerified;
            MiscUtils.log("[FIREBASE] Firebase user is logged in: " + info, false);

        } else {
            MiscUtils.log("[FIREBASE] Firebase user is not logged in", false);
        }
    }

    /**
     * Needs a live activity for its GoogleApiClient. The bound flag is set after setBusy because
     * setBusy resets it. It lets onActivityDestroy release busy if the activity goes away before
     * the revoke completes.
     */
    public void logOutFromGoogle(final int calledFromScreenType) {
        setBusy(calledFromScreenType, TASK_FIREBASE_SIGN_OUT_FROM_GOOGLE, true);
        mLastBusyTaskBoundToActivity = true;
        final GoogleApiClient client = mActivity.getGoogleApiWorker().getGoogleApiClient();
        // A disconnected client is connected first and the revoke runs from onConnected. That
        // callback unregisters itself, so a later reconnect does not revoke again. A connection
        // failure only clears busy.
        if (!client.isConnected()) {

            client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    googleSignInApiRevokeAccess(client);
                    client.unregisterConnectionCallbacks(this);
                }

                public void onConnectionSuspended(int i) {
                }
            });

            client.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    setNotBusy();
                }
            });
            client.connect();
        } else {
            googleSignInApiRevokeAccess(client);
        }
    }

    /**
     * The returned status is not inspected, so a failed revoke is handled like a successful one.
     * With no live activity the callback returns at once and leaves busy for onActivityDestroy to
     * clear.
     */
    private void googleSignInApiRevokeAccess(GoogleApiClient client) {
        Auth.GoogleSignInApi.revokeAccess(client).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (mActivity == null || mActivity.isFinishing())
                            return;
                        mActivity.getGoogleApiWorker().getGoogleApiClient().disconnect();
                        setNotBusy();
                    }
                });
    }

    /**
     * Requires a signed-in user. The current photo URI is passed back in the request so the update
     * keeps it. Success refreshes the side menu when the activity is alive; neither outcome posts
     * a result event, only the busy events.
     */
    public void changeUserName(final String name, int calledFromScreenType) {
        GoogleAnalyticsUtil.trackUserStartChangeName(mAppContext);
        FirebaseUser user = mAuth.getCurrentUser();
        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                .setDisplayName(name)
                .setPhotoUri(user.getPhotoUrl())
                .build();

        setBusy(calledFromScreenType, TASK_FIREBASE_CHANGE_USER_NAME, true);
        user.updateProfile(profileUpdates)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        setNotBusy();
                        if (task.isSuccessful()) {
                            if(Settings.DEBUG) {
                                MiscUtils.log("[FIREBASE] User display name was changed to: " + name, false);
                            }

                            saveUserDataToSharedPreferences();

                            if (mActivity != null && !mActivity.isFinishing())
                                mActivity.updateUserDataInSideMenu();

                            GoogleAnalyticsUtil.trackUserSuccessChangeName(mAppContext);
                        } else {
                            // The requested name appears in the log only when Settings.DEBUG is
                            // set.
                            if(Settings.DEBUG) {
                                MiscUtils.log("[FIREBASE] Error changing user display name to: "
                                        + name + ", error: " + task.getException(), true);
                            } else {
                                MiscUtils.log("[FIREBASE] Error changing user display name, error: "
                                        + task.getException(), true);
                            }
                            GoogleAnalyticsUtil.trackUserFailedChangeName(mAppContext, task.getException() + "");
                        }
                    }
                });
    }

    /**
     * Firebase requires a recent login before a password change, so the user is first
     * reauthenticated with the old password and the update runs in that callback. Busy stays set
     * across both calls and is cleared by whichever step ends the chain.
     */
    public void changePassword(final String oldPassword, final String newPassword, final int calledFromScreenType) {
        GoogleAnalyticsUtil.trackUserStartChangePassword(mAppContext);
        if(Settings.DEBUG) {
            MiscUtils.log("[FIREBASE] Starting to change user's password", false);
        }

        final FirebaseUser user = mAuth.getCurrentUser();
        setBusy(calledFromScreenType, TASK_FIREBASE_CHANGE_USER_PASSWORD, true);
        // Built from the signed-in user's email and the old password; a signed-in user is
        // required.
        AuthCredential credential = EmailAuthProvider
                .getCredential(user.getEmail(), oldPassword);

        user.reauthenticate(credential)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            user.updatePassword(newPassword)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        setNotBusy();
                                        if (task.isSuccessful()) {
                                            MiscUtils.log("[FIREBASE] User password was changed", false);
                                            sendEventCallbackToActivity(17);
                                            GoogleAnalyticsUtil.trackUserSuccessChangePassword(mAppContext);
                                        } else {
                                            MiscUtils.log("[FIREBASE] Failed to change user password: " +
                                                    task.getException(), true);
                                            // handleUpdatePasswordError returns the three-slot
                                            // array; event 16 is shared with the reauthentication
                                            // failure below.
                                            String[] errors = handleUpdatePasswordError(task.getException());
                                            sendEventCallbackToActivity(16,
                                                    errors);
                                            GoogleAnalyticsUtil.trackUserFailedChangePassword(mAppContext, task.getException() + "");
                                        }
                                    }
                                });
                        } else {
                            setNotBusy();

                            if(Settings.DEBUG) {
                                MiscUtils.log("[FIREBASE] Failed to reauthenticate user "
                                        + user.getEmail()
                                        + ", error: " + task.getException(), true);
                            } else {
                                MiscUtils.log("[FIREBASE] Failed to reauthenticate user "
                                        + task.getException(), true);
                            }

                            // Reuses the sign-in mapping, then moves slot 1 into slot 0 and
                            // empties slot 1. Example: ERROR_WRONG_PASSWORD gives {null,
                            // wrongPasswordText, null}, which is posted as {wrongPasswordText,
                            // null, null}.
                            String[] errors = handleSignInWithEmailError((FirebaseException)task.getException());
                            errors[0] = errors[1];
                            errors[1] = null;
                            sendEventCallbackToActivity(16,
                                    errors);
                            GoogleAnalyticsUtil.trackUserFailedChangePassword(mAppContext, task.getException() + "");
                        }
                    }
                });
    }

    private void saveUserDataToSharedPreferences() {
        if (mActivity == null)
            return;

        if(!mActivity.isSoftLogout() &&
           mActivity.haveUserBeenLoggedIn() &&
           mAuth.getCurrentUser() == null) {
        }
    }

    /**
     * Returns {emailError, passwordError, generalError} with at most one slot set. Localised
     * strings need mActivity; without it the message from TextUtils fills the same slot.
     * Exceptions that are not FirebaseAuthException always land in slot 2.
     */
    private String[] handleRegisterNewUserError(FirebaseException exception) {
        if(exception instanceof FirebaseAuthException) {
            FirebaseAuthException exc = (FirebaseAuthException)exception;
            String errorCode = exc.getErrorCode();

            String errorInvalidEmailStr = null;
            String errorPasswordStr = null;
            String errorGeneralStr = null;

            // Compared against Firebase's string error codes. ERROR_OPERATION_NOT_ALLOWED and any
            // unlisted code go to the general slot.
            if (errorCode.equals("ERROR_EMAIL_ALREADY_IN_USE")) {
                if (mActivity != null) {
                    errorInvalidEmailStr = mActivity.getResources().getString(R.string.firebase_login_error_email_already_in_use);
                } else {
                    errorInvalidEmailStr = TextUtils.getErrorMessageFromException(exception);
                }
            } else if (errorCode.equals("ERROR_INVALID_EMAIL")) {
                if (mActivity != null) {
                    errorInvalidEmailStr = mActivity.getResources().getString(R.string.firebase_login_error_invalid_email);
                } else {
                    errorInvalidEmailStr = TextUtils.getErrorMessageFromException(exception);
                }
            } else if(errorCode.equals("ERROR_OPERATION_NOT_ALLOWED")) {
                errorGeneralStr = TextUtils.getErrorMessageFromException(exception);
            } else if(errorCode.equals("ERROR_WEAK_PASSWORD")) {
                if (mActivity != null) {
                    errorPasswordStr = mActivity.getResources().getString(R.string.firebase_login_error_weak_password);
                } else {
                    errorPasswordStr = TextUtils.getErrorMessageFromException(exception);
                }
            } else {
                errorGeneralStr = TextUtils.getErrorMessageFromException(exception);
            }

            return new String[]{errorInvalidEmailStr, errorPasswordStr, errorGeneralStr};
        } else {
            return new String[]{null, null, TextUtils.getErrorMessageFromException(exception)};
        }
    }

    /**
     * Same layout as registration. Disabled and unknown-user accounts share slot 0 with invalid
     * emails; only ERROR_WRONG_PASSWORD uses slot 1.
     */
    private String[] handleSignInWithEmailError(FirebaseException exception) {
        if(exception instanceof FirebaseAuthException) {
            FirebaseAuthException exc = (FirebaseAuthException) exception;
            String errorCode = exc.getErrorCode();

            String errorInvalidEmailStr = null;
            String errorWrongPasswordStr = null;
            String errorGeneralStr = null;

            if (errorCode.equals("ERROR_INVALID_EMAIL")) {
                if (mActivity != null) {
                    errorInvalidEmailStr = mActivity.getResources().getString(R.string.firebase_login_error_invalid_email);
                } else {
                    errorInvalidEmailStr = TextUtils.getErrorMessageFromException(exception);
                }
            } else if (errorCode.equals("ERROR_USER_DISABLED")) {
                if (mActivity != null) {
                    errorInvalidEmailStr = mActivity.getResources().getString(R.string.firebase_login_error_user_disabled);
                } else {
                    errorInvalidEmailStr = TextUtils.getErrorMessageFromException(exception);
                }
            } else if (errorCode.equals("ERROR_USER_NOT_FOUND")) {
                if (mActivity != null) {
                    errorInvalidEmailStr = mActivity.getResources().getString(R.string.firebase_login_error_user_not_found);
                } else {
                    errorInvalidEmailStr = TextUtils.getErrorMessageFromException(exception);
                }
            } else if (errorCode.equals("ERROR_WRONG_PASSWORD")) {
                if (mActivity != null) {
                    errorWrongPasswordStr = mActivity.getResources().getString(R.string.firebase_login_error_wrong_password);
                } else {
                    errorWrongPasswordStr = TextUtils.getErrorMessageFromException(exception);
                }
            } else {
                errorGeneralStr = TextUtils.getErrorMessageFromException(exception);
            }

            return new String[]{errorInvalidEmailStr, errorWrongPasswordStr, errorGeneralStr};
        } else {
            return new String[]{null, null, TextUtils.getErrorMessageFromException(exception)};
        }
    }

    /**
     * Slot 1 is always null here. The two token-error codes use the exception text rather than a
     * localised string, but still go to slot 0.
     */
    private String[] handleErrorSendEmailRestorePassword(FirebaseException exception) {
        if(exception instanceof FirebaseAuthException) {
            FirebaseAuthException exc = (FirebaseAuthException) exception;
            String errorCode = exc.getErrorCode();

            String errorInvalidEmailStr = null;
            String errorGeneralStr = null;

            if (errorCode.equals("ERROR_USER_DISABLED")) {
                if (mActivity != null) {
                    errorInvalidEmailStr = mActivity.getResources().getString(R.string.firebase_login_error_user_disabled);
                } else {
                    errorInvalidEmailStr = TextUtils.getErrorMessageFromException(exception);
                }
            } else if (errorCode.equals("ERROR_USER_NOT_FOUND")) {
                if (mActivity != null) {
                    errorInvalidEmailStr = mActivity.getResources().getString(R.string.firebase_login_error_user_not_found);
                } else {
                    errorInvalidEmailStr = TextUtils.getErrorMessageFromException(exception);
                }
            } else if (errorCode.equals("ERROR_USER_TOKEN_EXPIRED")) {
                errorInvalidEmailStr = TextUtils.getErrorMessageFromException(exception);
            } else if (errorCode.equals("ERROR_INVALID_USER_TOKEN")) {
                errorInvalidEmailStr = TextUtils.getErrorMessageFromException(exception);
            } else {
                errorGeneralStr = TextUtils.getErrorMessageFromException(exception);
            }

            return new String[]{errorInvalidEmailStr, null, errorGeneralStr};
        } else {
            String errorInvalidEmailStr = null;
            String errorGeneralStr = null;

            // For exceptions without an auth error code, the message decides the slot, and the
            // test is case-sensitive. A message containing "INVALID_EMAIL" goes to slot 0, while
            // one saying "invalid email" in lower case goes to slot 2.
            if (exception.getMessage().contains("MAIL")) {
                errorInvalidEmailStr = TextUtils.getErrorMessageFromException(exception);
            } else {
                errorGeneralStr = TextUtils.getErrorMessageFromException(exception);
            }
            String[] errors = {errorInvalidEmailStr, null, errorGeneralStr};

            return errors;
        }
    }

    /**
     * Takes a plain Exception and tests for Firebase subclasses. A weak password fills slot 1. A
     * FirebaseAuthInvalidUserException, raised for disabled or deleted users, also fills slot 1
     * through errorGeneralStr. Anything else fills slot 2, and slot 0 is always null.
     */
    private String[] handleUpdatePasswordError(Exception exception) {
        String errorWeakPasswordStr = null;
        String errorInvalidEmailStr = null;
        String errorGeneralStr;
        if(exception instanceof FirebaseAuthWeakPasswordException) {
            if (mActivity != null) {
                errorWeakPasswordStr = mActivity.getResources().getString(R.string.firebase_login_error_weak_password);
            } else {
                errorWeakPasswordStr = TextUtils.getErrorMessageFromException(exception);
            }

            return new String[]{errorInvalidEmailStr, errorWeakPasswordStr, null};
        } else if(exception instanceof FirebaseAuthInvalidUserException) {
            if (mActivity != null) {
                errorGeneralStr = mActivity.getResources().getString(R.string.firebase_login_error_user_disabled);
            } else {
                errorGeneralStr = TextUtils.getErrorMessageFromException(exception);
            }

            return new String[]{errorInvalidEmailStr, errorGeneralStr, null};
        } else {
            errorGeneralStr = TextUtils.getErrorMessageFromException(exception);

            return new String[]{errorInvalidEmailStr, errorWeakPasswordStr, errorGeneralStr};
        }
    }

    /**
     * Still holds the last task's code after setNotBusy, so combine it with isBusy to know whether
     * that task is running.
     */
    public int getBusyTaskCode() {
        return mBusyTaskCode;
    }

    /**
     * Records the caller's screen and task, clears the activity-bound flag and, when sendEvent is
     * true, posts event 11 with true. Every caller here passes true.
     */
    private void setBusy(int calledFromScreenType, int busyTaskCode, boolean sendEvent) {
        mCalledFromScreenType = calledFromScreenType;
        mIsBusy = true;
        mLastBusyTaskBoundToActivity = false;
        mBusyTaskCode = busyTaskCode;
        if(sendEvent) {
            sendEventCallbackToActivity(11,
                    true);
        }
    }

    /**
     * Resets the screen type to 0 and posts event 11 with false, but leaves mBusyTaskCode
     * unchanged; it posts even if the worker was not busy.
     */
    private void setNotBusy(){
        this.mCalledFromScreenType = 0;
        mIsBusy = false;
        mLastBusyTaskBoundToActivity = false;
        sendEventCallbackToActivity(11,
                false);
    }

    /**
     * Events reach only the fragment the activity currently shows. With no live activity or no
     * fragment they are dropped, not queued, so a fragment shown later learns the state only
     * through isBusy and the getters.
     */
    private void sendEventCallbackToActivity(int eventType, Object ...eventDetails) {
        if(mActivity != null && !mActivity.isFinishing()) {
            AbstractMenuFragment fragment = mActivity.getCurrentFragment();
            if(fragment != null) {
                fragment.onFirebaseLoginEvent(eventType, eventDetails);
            }
        }
    }

    /**
     * Requires a signed-in user. Returns the provider ids in the order Firebase lists them, one
     * per provider-data entry.
     */
    public String[] getUserProviderNamesArray() {
        FirebaseUser user = mAuth.getCurrentUser();
        String[] providersArr = new String[user.getProviderData().size()];
        for(int i = 0; i < user.getProviderData().size(); i++) {
            providersArr[i] = user.getProviderData().get(i).getProviderId();
        }

        return providersArr;
    }

    /**
     * Requires a signed-in user and falls back in order: a non-empty display name, then the email,
     * then the phone number, then "". Example: an empty display name, a null email and a set phone
     * number return the phone number.
     */
    private String getAvailableUserName() {
        FirebaseUser user = mAuth.getCurrentUser();
        if(user.getDisplayName() != null && !user.getDisplayName().equals("")) {
            return user.getDisplayName();
        } else if (user.getEmail() != null) {
            return user.getEmail();
        } else if (user.getPhoneNumber() != null) {
            return user.getPhoneNumber();
        } else {
            return "";
        }
    }

    /**
     * Get data of the current Firebase user
     * @return {UserId, UserName, UserEmail, UserAvatarUrl}
     */
    public String[] getLocalUserDataFromCache() {
        String currentUserId = getCurrentUserId();
        String availableUserName = getAvailableUserName();
        String currentUserEmail = getCurrentUserEmail();
        // Avatar and email may be null. The id and the name are not null for a signed-in user,
        // since getAvailableUserName falls back to "".
        String currentUserAvatar = getCurrentUserAvatar();


        String[] localUserDataArr = new String[] {currentUserId,
                                                  availableUserName,
                                                  currentUserEmail,
                                                  currentUserAvatar};

        return localUserDataArr;
    }

    public boolean isLastRequestCancelledServerWorkerBusy() {
        return mLastRequestCancelledServerWorkerBusy;
    }

    /**
     * A non-null googleId is stored as the last Google login first, so the old id chosen below is
     * that id. The prefs write uses the application context, and happens before the activity check
     * below.
     */
    public void sendRestoreOldUserDataRequest(String googleId) {
        if(googleId != null) {
            mIsLastLoginWithGoogle = true;
            mLastLoginGoogleId = googleId;
            saveSharedPreferences();
        }

        MiscUtils.log("[FIREBASE] entering sendRestoreOldUserDataRequest", false);

        // make sure activity is not destroyed, return if it is
        if (mActivity == null || mActivity.isFinishing()) {
            MiscUtils.log("[FIREBASE] exiting: activity is not ready", false);
            return;
        }

        // The inherited request fields are filled from LocalUserData as it currently stands.
        mUserId = LocalUserData.getId();
        mUserName = LocalUserData.getName();
        mUserAvatar = LocalUserData.getAvatarUrl();
        mOldUserId = "";
        // Old user id: the last Google id when the last login was with Google, otherwise the id
        // the activity remembers from its older login.
        if(mIsLastLoginWithGoogle) {
            MiscUtils.log("[FIREBASE] login is with google.", false);
            mOldUserId = mLastLoginGoogleId;
        } else {
            MiscUtils.log("[FIREBASE] login is NOT with google", false);
            mOldUserId = mActivity.getLastLoggedInUserIdForOldLogin();
        }
        // Replaces the avatar read above with an empty string, so this request carries no avatar.
        mUserAvatar = "";
        mPersonEmail = LocalUserData.getEmail();

        setServerWorkerParamsForRestoreOldData();

        if(Settings.DEBUG) {
            MiscUtils.log("[FIREBASE] Sending restore old data request"
                + " for email: " + mPersonEmail
                + ", firebase user id: " + mUserId
                + ", old user id: " + mOldUserId, false);
        }

        restoreOldUserData();
    }

    public boolean hasLoggedInUserData() {
        return mAuth.getCurrentUser() != null;
    }

    /**
     * Copies the Firebase profile into a single LocalUserData edit and keeps the stored following
     * and follower counts. With putDataSync true the edit is applied here; with false the returned
     * editor is left for the caller to extend and apply. Requires a signed-in user, because
     * getLocalUserDataFromCache reads the uid.
     */
    public SharedPreferences.Editor updateLocalUserDataWithFirebaseData(boolean putDataSync) {
        String[] localUserDataArr = getLocalUserDataFromCache();
        String currentUserId = localUserDataArr[0];
        String availableUserName = localUserDataArr[1];
        String currentUserEmail = localUserDataArr[2];
        String currentUserAvatar = localUserDataArr[3];

        SharedPreferences.Editor editor = LocalUserData.startDataUpdate();

        LocalUserData.updateUserProfileData(editor,
                currentUserId,
                availableUserName,
                "",
                currentUserAvatar,
                "",
                currentUserEmail,
                0,
                0,
                LocalUserData.getCountOfFollowings(),
                LocalUserData.getCountOfFollowers());

        if(putDataSync) {
            editor.apply();
        }

        return editor;
    }

    /**
     * Loads the logged-in user's data from the server,
     * passing along pending rewards.
     */
    public void sendGetUserDataRequest(boolean isAlreadyLoggedIn, String oldUserId) {
        MiscUtils.log("[FIREBASE] entering sendGetUserDataRequest. isAlreadyLoggedIn? " + isAlreadyLoggedIn, false);

        // make sure activity is not destroyed, return if it is
        if(mActivity == null || mActivity.isFinishing()) {
            MiscUtils.log("[FIREBASE] exiting: activity is not ready", false);
            return;
        }

        // When the server worker cannot start a task, the request is abandoned: the flag is set
        // for isLastRequestCancelledServerWorkerBusy and event 13 is posted.
        if (!mActivity.getServerWorker().canStartTask()) {
            mLastRequestCancelledServerWorkerBusy = true;

            sendEventCallbackToActivity(13);

            MiscUtils.log("[FIREBASE] sent waiting for server worker error, returning", false);
            return;
        } else {
            mLastRequestCancelledServerWorkerBusy = false;
        }

        // Read pending rewards stored by Batch and Branch
        SharedPreferences sharedPref = mActivity.getSharedPreferences("batch_shared_preferences", Context.MODE_PRIVATE);
        boolean batchHasNewNoAdsReward = sharedPref.getBoolean("batch_no_ads", false);
        String batchHasNewPresetsReward = sharedPref.getString("batch_add_presets", "");
        int batchHasNewCoinsReward = sharedPref.getInt("batch_add_coins", 0);
        int branchHasNewCoinsReward = sharedPref.getInt("branch_bonus_coins", 0);

        // Example: a stored no-ads flag of true with coin values 50 and 20 gives noAdsReward "1"
        // and coinsReward "70". With nothing stored the values are "0" and "0", and the presets
        // value is "".
        String noAdsReward = (batchHasNewNoAdsReward) ? "1" : "0";
        String coinsReward = ""+(batchHasNewCoinsReward+branchHasNewCoinsReward);

        mUserId = LocalUserData.getId();
        mUserName = LocalUserData.getName();
        mUserAvatar = LocalUserData.getAvatarUrl();
        mPersonEmail = LocalUserData.getEmail();
        mOldUserId = "";
        // Old user id precedence: a non-null argument, then the last Google id, then the
        // activity's remembered id from the older login.
        if(oldUserId != null) {
            mOldUserId = oldUserId;
        } else if(mIsLastLoginWithGoogle) {
            MiscUtils.log("[FIREBASE] login is with google.", false);
            mOldUserId = mLastLoginGoogleId;
        } else {
            MiscUtils.log("[FIREBASE] login is NOT with google", false);
            mOldUserId = mActivity.getLastLoggedInUserIdForOldLogin();
        }

        if(Settings.DEBUG) {
            MiscUtils.log("[FIREBASE] set server worker params."
                + " mUserId: " + mUserId
                + ", mUserName: " + mUserName
                + ", mUserAvatar: " + mUserAvatar
                + ", mPersonEmail: " + mPersonEmail
                + ", mOldUserId: " + mOldUserId
                + ", going to call loadUserDataFromServer", false);
        }

        setServerWorkerParamsForLoadUserDataRequest(false, coinsReward, batchHasNewPresetsReward, noAdsReward);

        // Runs only after every request field and parameter above is set; onLoginProcessStarted
        // comes before loadUserDataFromServer.
        onLoginProcessStarted();
        loadUserDataFromServer();
    }
}
