// Account jobs (A2, G1-G12) from the app's start: side menu -> account menu, against the stub server.
package com.calrozo.sellebex24base.fragments.userProfile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.stubserver.StubServer;
import com.facebook.login.LoginManager;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInApiImpl;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from a freshly launched, signed-out app, drives the account screens through
 * their views, and checks the side menu header, the FirebaseAuth current user and the balances on
 * mServer.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The single account every e-mail test signs up and signs in with.
     */
    private static final String EMAIL = "ann@example.com";
    private static final String PASSWORD = "secret1";

    private StubServer mServer;
    /**
     * Replaced on relaunch in the restart and silent sign-in tests, so the helpers always read the
     * activity that is running now.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Auth and Google sign-in keep static state; clearing it before launch makes each test
        // start signed out, with no queued sign-in and no recorded mail.
        FirebaseAuth.resetForTest();
        GoogleSignInApiImpl.resetForTest();
        mServer = AppLauncher.startStubServer();
        // Launching here means every test begins on the app's first screen.
        mMain = launch();
    }

    @After
    public void tearDown() {
        // Only the server is stopped here; the static auth state is cleared by the next setUp.
        mServer.stop();
    }

    /**
     * The cast fails with a ClassCastException if the launcher starts any other activity.
     */
    private static MainActivity launch() throws Exception {
        Activity activity = AppLauncher.launch(30000);
        return (MainActivity) activity;
    }

    private void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Account waits use a limit of 10000, a third of what the store tests allow.
        AppLauncher.idleUntil(mMain, condition, what, 10000);
    }

    /**
     * Fails with the view's resource name when it is missing or hidden, so a step taken on the
     * wrong screen says which control was absent; the 200 of idle time afterwards lets the click
     * take effect.
     */
    private void click(int id) throws Exception {
        View view = mMain.findViewById(id);
        assertTrue("no view " + mMain.getResources().getResourceEntryName(id), view != null && view.isShown());
        view.performClick();
        AppLauncher.idle(200);
    }

    /**
     * Sets the text directly, with no focus or key events, so text watchers run but no IME action
     * fires.
     */
    private void type(int id, String text) {
        ((TextView) mMain.findViewById(id)).setText(text);
    }

    /**
     * Searches only the navigation view's first header, where the login container and the user
     * info block are.
     */
    private <T extends View> T header(int id) {
        return mMain.getNavigationView().getHeaderView(0).findViewById(id);
    }

    private void openAccountFromSideMenu() throws Exception {
        View login = header(R.id.side_menu_login_view_container);
        // The login container shows only while signed out, so this helper fails if the test is
        // already signed in.
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        AppLauncher.idle(300);
        assertTrue(mMain.getCurrentFragment() instanceof AccountMenuBase);
    }

    private AccountAbstractSubmenu submenu() {
        // Gives null while any other fragment is current, so the instanceof checks in waits read
        // false instead of throwing.
        return mMain.getCurrentFragment() instanceof AccountMenuBase
                ? ((AccountMenuBase) mMain.getCurrentFragment()).mNestedFragment : null;
    }

    /** Sends the sign-up form, opened from the side menu, with EMAIL and password. */
    private void submitSignUp(String password) throws Exception {
        openAccountFromSideMenu();
        click(R.id.firebase_main_login_sign_up_button);
        type(R.id.firebase_sign_up_enter_email, EMAIL);
        type(R.id.firebase_sign_up_enter_password, password);
        click(R.id.firebase_sign_up_button);
    }

    /** Signs up with e-mail and password through the account menu; ends on the e-mail sign-in screen, verified. */
    private String signUp() throws Exception {
        submitSignUp(PASSWORD);
        // Waiting for the verification mail's record also ensures the current user exists before
        // its uid is read.
        waitFor("verification mail sent", () -> FirebaseAuth.getSentEmailsForTest().contains("verifyEmail:" + EMAIL));
        // The uid is known only after sign-up has created the user, which is why the coins are
        // seeded after this line.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Marking the address verified lets the later sign-in succeed.
        FirebaseAuth.markEmailVerifiedForTest(EMAIL);
        // These 300 coins are what the header shows after sign-in.
        mServer.addCoins(uid, 300);
        assertTrue(submenu() instanceof AccountFirebaseSignInEmailSubmenu);
        return uid;
    }

    /** Signs up, then in; ends on the signed-in user view. */
    private String signUpAndSignIn() throws Exception {
        String uid = signUp();
        signIn(PASSWORD);
        waitForUserView();
        return uid;
    }

    private void waitForUserView() throws Exception {
        // Sign-in ends on the signed-in user view.
        waitFor("user view", () -> submenu() instanceof AccountFirebaseSignedInUserViewSubmenu);
    }

    private void menu(int toolbarId, int itemId) throws Exception {
        Toolbar toolbar = mMain.findViewById(toolbarId);
        // Runs the toolbar item's action by id, as tapping it would.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        AppLauncher.idle(200);
    }

    private void openEdit() throws Exception {
        menu(R.id.firebase_signed_in_user_toolbar, R.id.toolbar_edit_button);
        assertTrue(submenu() instanceof AccountFirebaseSignedInUserEditSubmenu);
    }

    private String headerName() {
        return ((TextView) header(R.id.user_info_panel_name)).getText().toString();
    }

    private void assertLoggedOutHeader() {
        // Signed out means the login container visible and the user info block gone.
        assertEquals(View.VISIBLE, header(R.id.side_menu_login_view_container).getVisibility());
        assertEquals(View.GONE, header(R.id.side_menu_user_info_block).getVisibility());
    }

    private void signIn(String password) throws Exception {
        type(R.id.firebase_sign_in_enter_email, EMAIL);
        type(R.id.firebase_sign_in_enter_password, password);
        click(R.id.firebase_sign_in_button);
    }

    @Test
    public void signUpThenSignInShowsNameAndCoinsInSideMenu() throws Exception {
        submitSignUp("123"); // too weak: the error goes under the password
        TextInputLayout passwordLayout = mMain.findViewById(R.id.firebase_sign_up_enter_password_layout);
        // The weak-password error arrives later, on the password field's layout.
        waitFor("weak password error", () -> passwordLayout.getError() != null);
        assertEquals(mMain.getString(R.string.firebase_login_error_weak_password), passwordLayout.getError().toString());

        // The same session then signs up for real with PASSWORD.
        signUpAndSignIn();

        // With no display name set, the header shows the e-mail address.
        assertEquals(EMAIL, headerName());
        assertTrue(((TextView) header(R.id.user_info_panel_coins)).getText().toString().contains("300"));
        assertEquals(View.GONE, header(R.id.side_menu_login_view_container).getVisibility());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysLoggedOut() throws Exception {
        signUp();
        // signUp leaves the e-mail sign-in screen open, so the wrong password goes in at once.
        signIn("wrong-password");
        TextInputLayout passwordLayout = mMain.findViewById(R.id.firebase_sign_in_enter_password_layout);
        waitFor("password error", () -> passwordLayout.getError() != null);

        assertEquals(mMain.getString(R.string.firebase_login_error_wrong_password), passwordLayout.getError().toString());
        // The user stays on the e-mail sign-in screen, and the header keeps its signed-out state.
        assertTrue(submenu() instanceof AccountFirebaseSignInEmailSubmenu);
        assertLoggedOutHeader();
    }

    @Test
    public void forgottenPasswordSendsResetMail() throws Exception {
        signUp();
        // Opened from the sign-in screen that signUp ends on.
        click(R.id.firebase_login_forgot_password_button);
        type(R.id.firebase_forgot_password_enter_email, EMAIL);
        click(R.id.firebase_reset_password_button);
        // The reset request is recorded as resetPassword: followed by the address.
        waitFor("reset mail", () -> FirebaseAuth.getSentEmailsForTest().contains("resetPassword:" + EMAIL));

        waitFor("back on sign-in", () -> submenu() instanceof AccountFirebaseSignInEmailSubmenu);
        // Back on sign-in, the address must already be filled in.
        assertEquals(EMAIL, ((TextView) mMain.findViewById(R.id.firebase_sign_in_enter_email)).getText().toString());
    }

    @Test
    public void editedProfileComesBackFromServerAndShows() throws Exception {
        signUpAndSignIn();
        openEdit();
        type(R.id.firebase_edit_user_name_edit_text, "Ann Drums");
        type(R.id.firebase_edit_user_bio_edit_text, "I play pads");
        type(R.id.firebase_edit_user_link_edit_text, "http://ann.example");
        File picked = new File(mMain.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The avatar tap starts an activity for a result; returnResult answers it with the Uri of
        // the 64 by 48 PNG written above.
        click(R.id.firebase_edit_user_avatar);
        returnResult(new Intent().setData(Uri.fromFile(picked)));
        // Done sends name, bio, link and avatar, and the header name is waited for because it
        // changes only once the server has answered.
        menu(R.id.firebase_edit_user_toolbar, R.id.toolbar_done_button);
        waitFor("name from server", () -> headerName().equals("Ann Drums"));
        assertEquals("Ann Drums", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        // The avatar URL must point at the uploaded file under the server's avatars path.
        assertTrue(LocalUserData.getAvatarUrl(), LocalUserData.getAvatarUrl().startsWith(mServer.getBaseUrl() + "/files/avatars/"));

        mMain.onBackPressed(); // edit -> own profile
        waitForUserView();
        // The profile view must show name, bio and link once they have loaded.
        waitFor("profile shows bio and link", () -> AppLauncher.visibleTexts(mMain).containsAll(
                Arrays.asList("Ann Drums", "I play pads", "http://ann.example")));
    }

    @Test
    public void changedPasswordSignsInAfterLogOut() throws Exception {
        signUpAndSignIn();
        openEdit();
        // The provider block of an e-mail account opens the change-password screen.
        click(R.id.firebase_user_provider_block);
        type(R.id.firebase_change_password_old_password_text, PASSWORD);
        type(R.id.firebase_change_password_new_password_text, "newSecret2");
        type(R.id.firebase_change_password_new_password_again_text, "newSecret2");
        menu(R.id.firebase_change_password_toolbar, R.id.toolbar_done_button);
        // Returning to the edit screen marks the change as accepted.
        waitFor("back on edit", () -> submenu() instanceof AccountFirebaseSignedInUserEditSubmenu);

        // Logging out and signing in again with the new password proves the change reached the
        // account.
        click(R.id.firebase_edit_log_out);
        click(R.id.firebase_main_login_sign_in_button);
        signIn("newSecret2");
        waitForUserView();
        assertEquals(EMAIL, headerName());
    }

    @Test
    public void logOutClearsTheSideMenuHeader() throws Exception {
        signUpAndSignIn();
        openEdit();
        click(R.id.firebase_edit_log_out);

        // These checks run right after the click's idle time, with no wait.
        assertTrue(submenu() instanceof AccountFirebaseMainSignInSubmenu);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertLoggedOutHeader();
    }

    @Test
    public void deleteRemovesTheUserOnTheServer() throws Exception {
        Settings.DEBUG = true; // the delete entry shows in debug builds only
        try {
            String uid = signUpAndSignIn();
            openEdit();
            click(R.id.firebase_edit_delete_user_record);
            waitFor("signed out", () -> submenu() instanceof AccountFirebaseMainSignInSubmenu);

            // −1 here means the server no longer has a record for the uid.
            assertEquals(-1, mServer.getCoins(uid));
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
        } finally {
            // Reset in finally, so a failed assertion cannot leave debug on for later tests.
            Settings.DEBUG = false;
        }
    }

    @Test
    public void restartRestoresTheSession() throws Exception {
        signUpAndSignIn();
        mMain.finish();
        // The relaunch keeps the stored session, so the header must show the account and its 300
        // coins with no new sign-in.
        mMain = launch();

        assertEquals(EMAIL, headerName());
        assertTrue(((TextView) header(R.id.user_info_panel_coins)).getText().toString().contains("300"));
        // Tapping the user info block opens the signed-in profile directly.
        header(R.id.side_menu_user_info_block).performClick();
        AppLauncher.idle(300);
        assertTrue(submenu() instanceof AccountFirebaseSignedInUserViewSubmenu);
    }

    /** The activity the app started for a result (picker, Google or Facebook login) answers OK. */
    private void returnResult(Intent data) throws Exception {
        // Takes the next activity the app started for a result and answers it with RESULT_OK; if
        // none was started, started is null and the test fails with an exception.
        ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        shadowOf(mMain).receiveResult(started.intent, Activity.RESULT_OK, data);
        AppLauncher.idle(200);
    }

    private void signInWithProvider(int buttonId) throws Exception {
        openAccountFromSideMenu();
        mMain.findViewById(buttonId).performClick();
        AppLauncher.idle(200);
        // The empty Intent only completes the round trip; the account comes from the setNext call
        // each test makes first.
        returnResult(new Intent());
        waitForUserView();
    }

    @Test
    public void googleSignInThroughActivityResultShowsName() throws Exception {
        // Queues the id, e-mail and display name the next Google sign-in returns.
        GoogleSignInAccount.setNextSignInForTest("g-100", "gina@example.com", "Gina");
        signInWithProvider(R.id.firebase_main_login_google_button);

        assertEquals("Gina", headerName());
        // A new provider account starts with 0 coins on the server.
        assertEquals(0, mServer.getCoins(FirebaseAuth.getInstance().getCurrentUser().getUid()));
    }

    @Test
    public void facebookSignInThroughActivityResultShowsName() throws Exception {
        LoginManager.setNextLoginForTest("fb-200", "Finn", "finn@example.com");
        signInWithProvider(R.id.firebase_main_login_facebook_button);

        assertEquals("Finn", headerName());
        assertEquals(0, mServer.getCoins(FirebaseAuth.getInstance().getCurrentUser().getUid()));
    }

    @Test
    public void startWithGoogleAccountOnDeviceSignsInSilently() throws Exception {
        GoogleSignInAccount.setNextSignInForTest("g-300", "gus@example.com", "Gus");
        Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent()); // the device's Google account is signed in
        mMain.finish();
        mMain = launch();
        // No button is pressed, so the relaunch alone must sign in and show the name.
        waitFor("silent sign-in", () -> headerName().equals("Gus"));

        assertEquals(View.GONE, header(R.id.side_menu_login_view_container).getVisibility());
        assertEquals(0, mServer.getCoins(FirebaseAuth.getInstance().getCurrentUser().getUid()));
    }

    @Test
    public void connectingGoogleRestoresTheOldAccountsCoins() throws Exception {
        // An older account under the Google id holds 400 coins.
        mServer.addCoins("old-google-7", 400);
        String uid = signUpAndSignIn();
        openEdit();
        GoogleSignInAccount.setNextSignInForTest("old-google-7", EMAIL, "Ann");
        // Connecting Google from the edit screen links that id to the e-mail account.
        click(R.id.firebase_connect_with_google_block);
        returnResult(new Intent());
        // 400 + 300 = 700 must end up on the signed-up uid, both on the server and locally.
        waitFor("coins moved", () -> mServer.getCoins(uid) == 700 && LocalUserData.getCoins() == 700);

        mMain.onBackPressed(); // edit -> profile
        mMain.onBackPressed(); // profile -> presets menu
        // The header must show 700 once back on the presets menu.
        waitFor("header coins", () -> ((TextView) header(R.id.user_info_panel_coins)).getText().toString().contains("700"));
    }
}
