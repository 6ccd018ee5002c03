/*
 * Main sign-in screen of the account menu: it inflates the provider layout, wires buttons that
 * open other submenus by number, and starts Google or Facebook sign-in. Google sign-in is launched
 * through the activity's Google API worker with request code 9012. Its result, like Facebook's,
 * comes back through onActivityResult_2, so the host must forward activity results there.
 * Successful provider logins go to the FirebaseLoginWorker, whose progress and outcome arrive as
 * numbered events in onFirebaseLoginEvent, and a one-shot layout listener gives both provider
 * button containers a common width before showing them.
 */
package com.calrozo.sellebex24base.fragments.userProfile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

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

    private CallbackManager mFacebookCallbackManager;
    private Button mSignInButton;
    private View mGoogleButton;
    private View mFacebookButton;
    private Button mSignUpButton;
    private FrameLayout mGoogleContainer;
    private FrameLayout mFacebookContainer;
    private TextView mTermsTextView;
    private FirebaseLoginWorker mFirebaseLoginWorker;
    /**
     * Counts handled layout passes; only zero versus nonzero matters, selecting the sizing pass or
     * the reveal pass.
     */
    private int mLayoutCalls = 0;

    public AccountFirebaseMainSignInSubmenu(Context context, AccountMenuBase accountMenuBase) {
        super(context, accountMenuBase);

        LayoutInflater.from(context).inflate(R.layout.firebase_login_with_providers, this);

        mToolbar = findViewById(R.id.firebase_login_main_toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackClick();
            }
        });
        mToolbar.inflateMenu(R.menu.toolbar_menu_account_with_info);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.toolbar_account_info_button)
                    showSubmenu(2);
                // True is returned for every item, so the click is consumed even when it is not
                // the info button.
                return true;
            }
        });

        mSignInButton = findViewById(R.id.firebase_main_login_sign_in_button);
        mGoogleButton = findViewById(R.id.firebase_main_login_google_button);
        mFacebookButton = findViewById(R.id.firebase_main_login_facebook_button);
        mSignUpButton = findViewById(R.id.firebase_main_login_sign_up_button);
        mGoogleContainer = findViewById(R.id.firebase_main_login_google_button_container);
        mFacebookContainer = findViewById(R.id.firebase_main_login_facebook_button_container);
        mTermsTextView = findViewById(R.id.firebase_main_login_terms);
        mTermsTextView.setText(generateTermsText(getResources()));
        // LinkMovementMethod makes the anchors built by generateTermsText clickable.
        mTermsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // One manager is kept for the view's life because onActivityResult_2 routes non-Google
        // results into it and connectToFacebook registers its callback on it.
        mFacebookCallbackManager = CallbackManager.Factory.create();
        mFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any current Firebase user is signed out before a new provider login starts;
                // mFirebaseLoginWorker is read only on click, after the constructor has assigned
                // it further down.
                mFirebaseLoginWorker.signOut();
                GoogleAnalyticsUtil.trackUserStartLoginFacebook(getContext());
                connectToFacebook();
            }
        });

        mGoogleButton.setBackgroundColor(getResources().getColor(R.color.ldp_color_google_button));
        mFacebookButton.setBackgroundColor(getResources().getColor(R.color.ldp_color_facebook_button));

        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubmenu(3);
            }
        });

        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubmenu(6);
            }
        });

        // Assigned after the click listeners are set, which works because their bodies run only on
        // later clicks.
        mFirebaseLoginWorker = ((MainApplication) getMainActivity().getApplication()).getFirebaseLoginWorker();
        mFirebaseLoginWorker.printCurrentUserInfoToLog();

        mGoogleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As with Facebook, the existing session is signed out before the Google flow
                // starts.
                mFirebaseLoginWorker.signOut();
                startLoginWithGoogle();
            }
        });

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // First pass: give both provider buttons the same capped width; second pass: show them
                if (mLayoutCalls == 0) {
                    // Example: containers 300 and 340 px wide with a 320 px limit both get 320; if
                    // both were 280 px, both get 280.
                    int maxWidth = Math.max(mFacebookContainer.getWidth(), mGoogleContainer.getWidth());
                    int limit = getResources().getDimensionPixelSize(R.dimen.ldp_firebase_login_screen_max_button_width);
                    int finalWidth = Math.min(maxWidth, limit);
                    mFacebookContainer.getLayoutParams().width = finalWidth;
                    mGoogleContainer.getLayoutParams().width = finalWidth;
                    // Requesting layout causes another global layout pass, which the else branch
                    // uses to reveal the containers.
                    mFacebookContainer.requestLayout();
                    mGoogleContainer.requestLayout();
                    mFacebookContainer.invalidate();
                    mGoogleContainer.invalidate();
                    mLayoutCalls++;
                } else {
                    mFacebookContainer.setVisibility(View.VISIBLE);
                    mGoogleContainer.setVisibility(View.VISIBLE);
                    // The listener removes itself, so later layouts never resize the buttons
                    // again.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        GoogleAnalyticsUtil.trackOpenPage(getMainActivity(), "Account Sign In");
    }

    @Override
    public boolean onBackClick() {
        // Back on this root screen leaves the account menu entirely rather than returning to a
        // previous submenu.
        mAccountBase.exitFromAccountMenu();
        return true;
    }

    @Override
    public void onFirebaseLoginEvent(int eventId, Object... args) {
        switch (eventId) {
            case 5:
                showSubmenu(7);
                break;

            case 6:
                showSubmenu(7);
                break;

            case 18:
                // Uses args[0] as the message and falls back to args[2] when it is null; args[1]
                // is not read here.
                String toastText = (String) args[0] == null ? (String) args[2] : (String) args[0];
                ToastFactory.makeText(getContext(), toastText, Toast.LENGTH_LONG).show();
                break;

            case 19:
                // The provider name in args[0] is formatted into a localized message.
                ToastFactory.makeText(getContext(), getResources().getString(R.string.firebase_login_conflicting_provider, (String) args[0]), Toast.LENGTH_LONG).show();
                break;

            case 11:
                // Progress bar events are passed on with their raw args.
                mAccountBase.handleProgressBarStateEvent(args);
                break;

            case 7:
                ToastFactory.makeText(getContext(), (String) args[0], Toast.LENGTH_LONG).show();
                break;

            default:
                // Any event id not listed makes the account menu re-check the login state.
                mAccountBase.checkUserLoginStatus();
                break;
        }
    }

    /**
     * Returns true when this view consumed the result. A 9012 result is always treated as
     * consumed, whether sign-in succeeded or failed. Any other code goes to the Facebook callback
     * manager, whose answer is returned.
     */
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        if (requestCode == 9012) {
            // On failure, the status text goes to the log, a long toast and analytics, and no
            // sign-in is attempted.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if(result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                startSignInWithGoogle(account);
            } else {
                MiscUtils.log("Google sign in failed: " + result.getStatus().toString(), true);
                ToastFactory.makeText(getContext(), "Google sign in failed: " + result.getStatus().toString(), Toast.LENGTH_LONG).show();
                GoogleAnalyticsUtil.trackUserFailedLoginGoogle(getContext(), "Error: " + result.getStatus().toString());
            }

            MiscUtils.log("Activity result with requestCode: " + requestCode + " and resultCode: " + resultCode + " was handled by google api", false);

        } else {
            boolean handled = mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            if (handled)
                MiscUtils.log("Activity result with requestCode: " + requestCode + " and resultCode: " + resultCode + " was handled by facebook callbackManager", false);
            return handled;
        }

        return true;
    }

    private void startLoginWithGoogle() {
        GoogleAnalyticsUtil.trackUserStartLoginGoogle(getContext(), "By user");
        // signIn returning false means the flow did not start, which is shown to the user as a
        // login already in progress.
        boolean isStarted = getMainActivity().getGoogleApiWorker().signIn(getMainActivity(), 9012);
        if (!isStarted) {
            ToastFactory.makeText(getContext(), getResources().getString(R.string.firebase_login_already_in_progress), Toast.LENGTH_LONG).show();
            GoogleAnalyticsUtil.trackUserFailedLoginGoogle(getContext(), "login already in progress");
        }
    }

    protected void connectToFacebook() {
        // Clear any previous Facebook session before logging in
        com.facebook.login.LoginManager.getInstance().logOut();

        // Requests email, photos and public profile read permissions; the outcome arrives as an
        // activity result that onActivityResult_2 must pass to mFacebookCallbackManager before the
        // callback below runs.
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(getMainActivity(), Arrays.asList("email","user_photos","public_profile"));

        // Registering after the login call still works because the result only arrives later
        // through the activity result.
        com.facebook.login.LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // After login, an asynchronous Graph "me" request fetches the profile, and
                        // only its completion hands the account data to the FirebaseLoginWorker.
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        if (response.getError() != null) {
                                            MiscUtils.log("[LOGIN] Failed to login into facebook: " + response.getError().getErrorMessage(), true);
                                            ToastFactory.makeText(getContext(), response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
                                        } else {
                                            MiscUtils.log("[LOGIN] Login to facebook JSON result: " + object, false);

                                            // optString does not throw when a field is absent,
                                            // such as an email the user did not share.
                                            String id = object.optString("id");
                                            String name = object.optString("name");
                                            String email = object.optString("email");
                                            // The picture address is built from the id instead of
                                            // being read from the response.
                                            String pictureUrl = "http://graph.facebook.com/" + id + "/picture?type=large";

                                            MiscUtils.log("facebook:onSuccess:" + loginResult, false);
                                            mFirebaseLoginWorker.startSignInWithFacebook(email, name, pictureUrl,
                                                    loginResult.getAccessToken(), 1);
                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        // Limits the response to the three fields read in onCompleted.
                        parameters.putString("fields", "id,name,email");
                        request.setParameters(parameters);
                        request.executeAsync();

                    }

                    @Override
                    public void onCancel() {
                        // A cancel only records analytics; no toast is shown.
                        GoogleAnalyticsUtil.trackUserFailedLoginFacebook(getContext(), "cancelled");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        ToastFactory.makeText(getContext(), TextUtils.getErrorMessageFromException(error), Toast.LENGTH_LONG).show();
                        MiscUtils.log("[LOGIN] Failed to log into facebook: " + error.toString(), true);
                        GoogleAnalyticsUtil.trackUserFailedLoginFacebook(getContext(), "error: " + error.getMessage());
                    }
                });
    }

    private void startSignInWithGoogle(GoogleSignInAccount account) {
        // Passes the account with the same trailing argument 1 that the Facebook path uses.
        mFirebaseLoginWorker.startSignInWithGoogle(account, 1);
    }

    /**
     * Builds the terms line as HTML: part1, part2 linked to the terms of service, part3, then
     * part4 linked to the privacy policy. It is static and needs only Resources, so it can be
     * called without a view.
     */
    public static Spanned generateTermsText(Resources resources) {
        String part1 = resources.getString(R.string.firebase_login_terms_part1);
        String part2 = resources.getString(R.string.firebase_login_terms_part2);
        String part3 = resources.getString(R.string.firebase_login_terms_part3);
        String part4 = resources.getString(R.string.firebase_login_terms_part4);

        String privacyPolicyUrl = resources.getString(R.string.privacy_policy_url);
        String termsOfServiceUrl = resources.getString(R.string.terms_of_service_url);

        // The pieces are joined without escaping, so any markup in the string resources is
        // interpreted by fromHtml.
        return TextUtils.fromHtml(part1
                + "<a href=\"" + termsOfServiceUrl + "\">" + part2 + "</a>"
                + part3
                + "<a href=\"" + privacyPolicyUrl + "\">" + part4 + "</a>");
    }
}
