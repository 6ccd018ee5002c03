/*
 * Main sign-in screen of the account menu. It offers email sign-in, sign-up, and Google and
 * Facebook login, and routes results to the app-wide FirebaseLoginWorker. Google login is started
 * through the activity's Google API worker, and its result comes back through onActivityResult_2.
 * Facebook results pass through the same method into a CallbackManager, and a Graph request then
 * fetches the profile before Firebase sign-in starts. The worker reports progress through
 * onFirebaseLoginEvent, which switches submenus, shows toasts or drives the container's progress
 * bar. A two-pass layout listener gives both provider buttons one shared width before they are
 * shown.
 */
package com.calrozo.sellebex24base.fragments.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.appcompat.widget.Toolbar;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.workers.FirebaseLoginWorker;
import com.calrozo.googleanalyticslibrary.GoogleAnalyticsUtil;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.TextUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import java.util.Arrays;

import org.json.JSONObject;

public class AccountFirebaseMainSignInSubmenu extends AccountAbstractSubmenu {

    private Toolbar mToolbar;

    private Button mSignInButton;
    private View mGoogleButton;
    private View mFacebookButton;
    private Button mSignUpButton;
    private FrameLayout mGoogleContainer;
    private FrameLayout mFacebookContainer;
    private TextView mTermsTextView;

    /**
     * Counts passes of the width-equalizing layout listener: 0 means the widths have not been set
     * yet.
     */
    private int mLayoutCalls = 0;

    /**
     * Request code handed to the Google sign-in launch, and matched in onActivityResult_2 to tell
     * Google results apart from Facebook ones.
     */
    private static final int GOOGLE_SIGN_IN_REQUEST_CODE = 9012;

    private FirebaseLoginWorker mFirebaseLoginWorker;

    /**
     * Created once per screen. onActivityResult_2 feeds it every non-Google result so the
     * registered Facebook callback can fire.
     */
    private CallbackManager mFacebookCallbackManager;

    public AccountFirebaseMainSignInSubmenu(Context context, AccountMenuBase containerView) {
        super(context, containerView);

        View view = inflate(context, R.layout.firebase_login_main_screen, this);

        mToolbar = (Toolbar) view.findViewById(R.id.firebase_login_main_toolbar);
        mToolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                handleBackClick();
            }
        });

        mToolbar.inflateMenu(R.menu.toolbar_menu_account_with_info);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.toolbar_account_info_button){
                    // Submenu 2 opens from the toolbar info item; every menu item click is
                    // reported as handled, whatever its id.
                    showSubmenu(2);
                }
                return true;
            }
        });

        mSignInButton = (Button) findViewById(R.id.firebase_main_login_sign_in_button);
        mGoogleButton = findViewById(R.id.firebase_main_login_google_button);
        mFacebookButton = findViewById(R.id.firebase_main_login_facebook_button);
        mSignUpButton = (Button) findViewById(R.id.firebase_main_login_sign_up_button);
        mGoogleContainer = (FrameLayout) findViewById(R.id.firebase_main_login_google_button_container);
        mFacebookContainer = (FrameLayout) findViewById(R.id.firebase_main_login_facebook_button_container);
        mTermsTextView = (TextView) findViewById(R.id.firebase_main_login_terms);
        mTermsTextView.setText(generateTermsText(getResources()));
        // Without this movement method, the anchors built by generateTermsText would show as
        // styled text but would not respond to taps.
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        mFacebookCallbackManager = CallbackManager.Factory.create();

        mFacebookButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // mFirebaseLoginWorker is assigned further down the constructor, before any click
                // can arrive. Signing out first means the Facebook login does not start on top of
                // a current Firebase user.
                mFirebaseLoginWorker.signOut();

                // Track user start login Facebook
                GoogleAnalyticsUtil.trackUserStartLoginFacebook(getContext());

                connectToFacebook();
            }
        });

        // Set background colors of the login provider buttons

        mGoogleButton.setBackgroundColor(getResources().getColor(R.color.ldp_color_google_button));
        mFacebookButton.setBackgroundColor(getResources().getColor(R.color.ldp_color_facebook_button));

        mSignUpButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {

                // Sign-up opens submenu 3.
                AccountFirebaseMainSignInSubmenu.this.showSubmenu(3);
            }
        });

        mSignInButton.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {

                // Email sign-in opens submenu 6.
                AccountFirebaseMainSignInSubmenu.this.showSubmenu(6);
            }
        });

        MainApplication mainApplication = (MainApplication) getMainActivity().getApplication();
        // Shared worker held by the application, so login state outlives this view.
        mFirebaseLoginWorker = mainApplication.getFirebaseLoginWorker();

        mFirebaseLoginWorker.printCurrentUserInfoToLog();

        mGoogleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sign out user from firebase before the Google login
                mFirebaseLoginWorker.signOut();

                startLoginWithGoogle();
            }
        });

        // Runs twice. The first pass reads the measured container widths and applies one common
        // width. The second pass, after the relayout it requested, makes both containers visible
        // and removes itself.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // First layout pass: give both provider buttons the same width, capped by the max width
                if(mLayoutCalls == 0) {
                    int facebookButtonWidth = mFacebookContainer.getWidth();
                    int googleButtonWidth = mGoogleContainer.getWidth();

                    int maxButtonWidthInPx = getResources().getDimensionPixelSize(R.dimen.ldp_firebase_login_screen_max_button_width);

                    // Example: Facebook 300 px and Google 260 px with a 280 px maximum give 300,
                    // capped to 280, for both containers.
                    int desiredButtonWidth = facebookButtonWidth > googleButtonWidth? facebookButtonWidth : googleButtonWidth;
                    if(desiredButtonWidth > maxButtonWidthInPx){
                        desiredButtonWidth = maxButtonWidthInPx;
                    }

                    mFacebookContainer.getLayoutParams().width = desiredButtonWidth;
                    mGoogleContainer.getLayoutParams().width = desiredButtonWidth;

                    mFacebookContainer.requestLayout();
                    mGoogleContainer.requestLayout();

                    mFacebookContainer.invalidate();
                    mGoogleContainer.invalidate();

                    // Without this increment the first branch would run on every layout and the
                    // listener would never be removed.
                    mLayoutCalls++;

                } else {

                    mFacebookContainer.setVisibility(VISIBLE);
                    mGoogleContainer.setVisibility(VISIBLE);

                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Account Sign In");
    }

    /**
     * Returns true when a provider consumed the result. A Google request code always counts as
     * handled, even when the sign-in failed. Any other code is handled only if the Facebook
     * CallbackManager claims it.
     */
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {

        boolean handledByActivity;
        if (requestCode == GOOGLE_SIGN_IN_REQUEST_CODE) {
            // Handle in google provider
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                startSignInWithGoogle(account);
            } else {
                // Google Sign In failed, update UI appropriately
                MiscUtils.log("Google sign in failed: " + result.getStatus().toString(), true);

                ToastFactory.makeText(getContext(), "Google sign in failed: " + result.getStatus().toString(), Toast.LENGTH_LONG).show();

                // Track user failed login Google
                GoogleAnalyticsUtil.trackUserFailedLoginGoogle(getContext(), "Error: " + result.getStatus().toString());
            }

            MiscUtils.log("Activity result with requestCode: " + requestCode + " and resultCode: " + resultCode + " was handled by google api", false);
            handledByActivity = true;
        } else {

            // The CallbackManager decides by itself whether the request code belongs to Facebook;
            // a false result leaves the event for the caller.
            handledByActivity = mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            if(handledByActivity) {
                MiscUtils.log("Activity result with requestCode: " + requestCode + " and resultCode: " + resultCode + " was handled by facebook callbackManager", false);
            }
        }

        return handledByActivity;
    }

    private void startLoginWithGoogle() {

        // Track user start login Google
        GoogleAnalyticsUtil.trackUserStartLoginGoogle(getContext(), "By user");

        // A false return means the sign-in flow was not launched; the user then gets a toast and a
        // failed-login event instead of a result.
        boolean started = getMainActivity().getGoogleApiWorker().signIn(getMainActivity(), GOOGLE_SIGN_IN_REQUEST_CODE);
        if(!started) {
            ToastFactory.makeText(getContext(), getResources().getString(R.string.firebase_login_already_in_progress), Toast.LENGTH_LONG).show();

            // Track user failed login Google
            GoogleAnalyticsUtil.trackUserFailedLoginGoogle(getContext(), "login already in progress");
        }
    }

    /**
     * Logging out first drops any cached Facebook session, so the login dialog runs again with the
     * requested read permissions. The callback is registered on the shared CallbackManager, which
     * receives results through onActivityResult_2.
     */
    protected void connectToFacebook() {
        // Force logout
        LoginManager.getInstance().logOut();

        LoginManager.getInstance().logInWithReadPermissions(getMainActivity(), Arrays.asList("email", "user_photos","public_profile"));

        LoginManager.getInstance().registerCallback(mFacebookCallbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {
                // A successful Facebook login is not enough for Firebase here. A Graph "me"
                // request first loads the id, name and email used in the Firebase sign-in call.
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(final JSONObject json, final GraphResponse response) {
                                if (response.getError() != null) {
                                    // handle error
                                    MiscUtils.log("[LOGIN] Failed to login into facebook: " + response.getError().getErrorMessage(), true);

                                    ToastFactory.makeText(getContext(), response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
                                } else {
                                    String jsonresult = String.valueOf(json);
                                    MiscUtils.log("[LOGIN] Login to facebook JSON result: " + jsonresult, false);
                                    // optString yields an empty string for a missing field, so a
                                    // profile without an email goes on with an empty email rather
                                    // than failing.
                                    String fbUserId = json.optString("id");
                                    String fbUserFirstName = json.optString("name");
                                    String fbUserEmail = json.optString("email");
                                    // The picture URL is built from the Graph user id, so an empty
                                    // id gives a URL with no user in its path.
                                    String fbUserProfilePicUrl = "http://graph.facebook.com/" + fbUserId + "/picture?type=large";

                                    MiscUtils.log("facebook:onSuccess:" + String.valueOf(loginResult), false);

                                    mFirebaseLoginWorker.startSignInWithFacebook(fbUserEmail, fbUserFirstName, fbUserProfilePicUrl, loginResult.getAccessToken(), 1);
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                // Restricts the Graph response to the three fields read in onCompleted.
                parameters.putString("fields", "id,name,email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // A cancelled login is only tracked; no message is shown to the user.
            @Override
            public void onCancel() {
                // Track user failed login Facebook
                GoogleAnalyticsUtil.trackUserFailedLoginFacebook(getContext(), "cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                ToastFactory.makeText(getContext(), TextUtils.getErrorMessageFromException(exception), Toast.LENGTH_LONG).show();
                MiscUtils.log("[LOGIN] Failed to log into facebook: " + exception.toString(), true);

                // Track user failed login Facebook
                GoogleAnalyticsUtil.trackUserFailedLoginFacebook(getContext(), "error: " + exception.getMessage());
            }
        });
    }

    private void startSignInWithGoogle(GoogleSignInAccount account) {

        // Hands the Google account to the worker, which reports back through onFirebaseLoginEvent.
        mFirebaseLoginWorker.startSignInWithGoogle(account, 1);
    }

    @Override
    public boolean onBackClick() {
        mAccountBase.exitFromAccountMenu();
        return true;
    }

    @Override
    public void onFirebaseLoginEvent( int eventType, Object... eventParams ) {

        // Each case casts eventParams by position, so the worker must send a String at the
        // expected index. A shorter array or another type throws. Any unlisted event type
        // re-checks the login status through the container.
        switch (eventType){
            // Events 5 and 6 both lead to submenu 7.
            case 5:

                showSubmenu(7);
                break;

            case 6:

                showSubmenu(7);
                break;

            case 7:

                ToastFactory.makeText(getContext(), (String) eventParams[0], Toast.LENGTH_LONG).show();

                break;

            case 18:

                // The first parameter wins when it is not null; otherwise the toast uses the third
                // one. Example: (null, x, "text") shows "text".
                String redmineMessage = (String) eventParams[0];
                String firebaseMessage = redmineMessage;
                if(redmineMessage == null){
                    firebaseMessage = (String) eventParams[2];
                }

                ToastFactory.makeText(getContext(), firebaseMessage, Toast.LENGTH_LONG).show();

                break;

            case 11:

                // The whole parameter array is passed on unchanged, so its layout is set by the
                // container's handler.
                mAccountBase.handleProgressBarStateEvent(eventParams);

                break;

            case 19:

                String provider = (String) eventParams[0];
                // The provider name from the event fills the placeholder in the
                // conflicting-provider string.
                String message = getResources().getString(R.string.firebase_login_conflicting_provider
                        , provider);

                ToastFactory.makeText(getContext(), message, Toast.LENGTH_LONG).show();

                break;

            default:
                mAccountBase.checkUserLoginStatus();
                break;
        }
    }

    /**
     * Joins the four terms parts in order, with part 2 linked to the terms URL and part 4 linked
     * to the privacy URL. It then parses the result as HTML into a Spanned. It is static and needs
     * only Resources, so it can be called without an instance of this screen.
     */
    public static Spanned generateTermsText(Resources resources){
        String termsString1 = resources.getString(R.string.firebase_login_terms_part1);
        String termsString2 = resources.getString(R.string.firebase_login_terms_part2);
        String termsString3 = resources.getString(R.string.firebase_login_terms_part3);
        String termsString4 = resources.getString(R.string.firebase_login_terms_part4);

        String privacyUrl = resources.getString(R.string.privacy_policy_url);
        String termsUrl = resources.getString(R.string.terms_of_service_url);

        termsString2 = "<a href=\"" + termsUrl + "\">" + termsString2 + "</a>";
        termsString4 = "<a href=\"" + privacyUrl + "\">" + termsString4 + "</a>";


        Spanned spannedResultString = TextUtils.fromHtml(termsString1 + termsString2 + termsString3 + termsString4);
        return spannedResultString;
    }
}
