// Store, launch special offer, coin and ad jobs (H1, H2/A11, H3-H6) from the app's start, with the billing and ads stand-ins and the stub server.
package com.calrozo.sellebex24base.fragments.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24.workers.AnjIabBillingWorker;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.EmptyFragment;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.util.AdmobUtils;
import com.calrozo.sellebex24base.workers.RewardedVideoWorker;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.stubserver.StubServer;
import com.calrozo.subscriptions.products.BillingConstants;
import com.calrozo.subscriptions.subscriptions.Subscription;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import com.calrozo.sellebex24base.fragments.PreviewPresetFragment;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.BooleanSupplier;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each test starts the app fresh under Robolectric against the StubServer made in setUp, drives it
 * through views and menu actions, and then checks the screen together with what mServer or
 * LocalUserData hold; tearDown puts back the static state the tests change.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreAndCoinsTest {

    private StubServer mServer;
    /**
     * Set by openStore, launchToFirstScreen or startAs; every helper that reads views goes through
     * it, so one of those must run first.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Clears SKU details left by an earlier test, so a test that adds no plans sees an empty
        // list.
        BillingClient.resetForTest();
        mServer = AppLauncher.startStubServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Cleared again on the way out, so plans added here are not left behind.
        BillingClient.resetForTest();
        // Fill and the ad unit id are static; only the rewarded-video test turns them on, and
        // leaving them set would let ads fill in later tests such as the unfilled-ads one.
        MobileAds.setFillForTest(false);
        Settings.LDP_ADMOB_REWARDED_VIDEO_AD_UNIT_ID_EARN_COINS = null;
    }

    /**
     * Builds the JSON a SkuDetails parses: addPlan(SKU_ID_MONTH, "$4.99", 4990000, "P1M") gives
     * productId, type subs, price $4.99, price_amount_micros 4990000 (4.99 × 1,000,000) and
     * subscriptionPeriod P1M; sku and price are pasted in without escaping, so they must contain
     * no quotes.
     */
    private static void addPlan(String sku, String price, long micros, String period) throws Exception {
        BillingClient.addSkuDetailsForTest(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\""
                + price + "\",\"price_amount_micros\":" + micros + ",\"subscriptionPeriod\":\"" + period + "\"}"));
    }

    /**
     * Every wait in this class uses the same limit, 30000, and passes what to idleUntil as the
     * label of the wait; the condition is a BooleanSupplier, so it can be read again while the app
     * idles.
     */
    private void waitFor(String what, BooleanSupplier condition) throws Exception {
        AppLauncher.idleUntil(mMain, condition, what, 30000);
    }

    /**
     * Selects the get-coins item through the side menu's Menu without opening the drawer, then
     * allows 300 of idle time for the fragment change; the assertion message prints the current
     * fragment, so a failure shows which screen opened instead.
     */
    private void openStore() throws Exception {
        mMain = (MainActivity) AppLauncher.launch(30000);
        mMain.getNavigationView().getMenu().performIdentifierAction(R.id.navigation_view_get_coins, 0);
        AppLauncher.idle(300);
        assertTrue(String.valueOf(mMain.getCurrentFragment()), mMain.getCurrentFragment() instanceof StoreFragment);
    }

    /**
     * findViewById gives null when the id is not in the current layout, and that counts as not
     * shown; isShown also needs every parent visible, so a view inside a hidden container reads
     * false.
     */
    private boolean shown(int id) {
        View view = mMain.findViewById(id);
        return view != null && view.isShown();
    }

    @Test
    public void storeListsThePlansAndACancelledPurchaseStaysUnpaid() throws Exception {
        // Three plans from week to year; only the month price, $4.99, is looked for on screen.
        addPlan(BillingConstants.SKU_ID_WEEK, "$1.99", 1990000, "P1W");
        addPlan(BillingConstants.SKU_ID_MONTH, "$4.99", 4990000, "P1M");
        addPlan(BillingConstants.SKU_ID_YEAR, "$29.99", 29990000, "P1Y");
        openStore();
        // The plans arrive after the fragment opens, so their price texts can be read only once
        // the loaded view shows.
        waitFor("loaded store", () -> shown(R.id.storeLoadedView));
        assertTrue(AppLauncher.visibleTexts(mMain).toString(), AppLauncher.visibleTexts(mMain).contains("$4.99"));
        // Once the plans are in, neither the error view nor the loading container may still be
        // visible.
        assertTrue(!shown(R.id.storeErrorView) && !shown(R.id.storeLoadingContainer));

        // Tapping the month plan starts a purchase; the test expects no owned subscription
        // afterwards and the store still on screen, so the flow must end unpaid and leave the user
        // where they were.
        mMain.findViewById(R.id.storePurchaseMonth).performClick();
        AppLauncher.idle(300);
        assertNull(((MainApplication) mMain.getApplication()).getProductsRepository().getOwnedSubscriptionPurchase());
        assertTrue(shown(R.id.storeLoadedView));
    }

    @Test
    public void storeWithoutPlansShowsItsErrorView() throws Exception {
        // No addPlan call here, so after the reset in setUp no plans come back and the store must
        // end on its error view, with neither the loaded view nor the month button showing.
        openStore();
        waitFor("store error view", () -> shown(R.id.storeErrorView));
        assertTrue(!shown(R.id.storeLoadedView) && !shown(R.id.storePurchaseMonth));
    }

    /** The launch special offer last showed two days ago. */
    private static void offerLastShownDaysAgo() {
        // 2 × 86,400,000 = 172,800,000 ms before now is more than a day ago, so the next launch
        // finds the offer due.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong(
                StoreSpecialOfferFragment.lastDisplayTime, System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS).commit();
    }

    /** Launches the app until its first screen is up. */
    private void launchToFirstScreen() throws Exception {
        // The first screen, offer or pads, is taken to be in place once the generic wait panel is
        // gone.
        mMain = (MainActivity) AppLauncher.launch(30000);
        waitFor("first screen up", () -> mMain.mPanelsWorker.getGenericWaitPanel() == null);
    }

    @Test
    public void specialOfferOpensAtLaunchOnceADayAndClosesToThePads() throws Exception {
        offerLastShownDaysAgo();
        launchToFirstScreen();
        // The seeded time makes the offer due, so this launch must land on the offer and not on
        // the pads.
        assertTrue(String.valueOf(mMain.getCurrentFragment()), mMain.getCurrentFragment() instanceof StoreSpecialOfferFragment);
        Toolbar toolbar = mMain.findViewById(R.id.storeToolbar);
        // The close control is found without an id, as the ImageButton child of the store toolbar,
        // the widget Toolbar uses for its navigation button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick(); // the close (navigation) button
            }
        }
        // Closing the offer must leave EmptyFragment current.
        assertTrue(mMain.getCurrentFragment() instanceof EmptyFragment);

        // A second launch in the same test, right after the offer was shown, must not open it
        // again.
        launchToFirstScreen();
        assertTrue(mMain.getCurrentFragment() instanceof EmptyFragment);
    }

    @Test
    public void specialOfferStaysClosedForASubscriber() throws Exception {
        // The seeded time alone would make the offer due, so only the stored subscription can keep
        // it closed; it expires one week (604,800,000 ms) after now and is still active at launch.
        offerLastShownDaysAgo();
        ((MainApplication) RuntimeEnvironment.getApplication()).getSubscriptionsRepository().storeReceivedSubscription(
                new Subscription(new JSONObject().put("productId", BillingConstants.SKU_ID_MONTH)
                        .put("expirationDate", System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS))); // as the server confirmed it
        startAs("subscriber", 0);
        // startAs has already waited for the first preset; this second wait also requires the wait
        // panel to be gone before the screen is checked.
        waitFor("first screen up", () -> mMain.mPanelsWorker.getGenericWaitPanel() == null);
        assertTrue(mMain.getCurrentFragment() instanceof EmptyFragment);
    }

    /** Signs uid in with the coins the server last reported and starts the app until its first preset is loaded. */
    private void startAs(String uid, int coins) throws Exception {
        // Profile and coins are committed before launch, so the app starts already signed in as
        // uid, with coins as the last balance it knows.
        SharedPreferences.Editor editor = LocalUserData.startDataUpdate();
        LocalUserData.updateUserProfileData(editor, uid, "", "", "", "", "", 0, 0, 0, 0);
        LocalUserData.updateUserFinancialData(editor, coins, false, "", false);
        editor.commit();
        mMain = (MainActivity) AppLauncher.launch(30000);
        // The extra checks that the server worker is idle and ready keep a test's next server call
        // from meeting startup work still in progress.
        waitFor("first preset loaded", () -> AppLauncher.presetLoaded(mMain) && !mMain.isServerWorkerTaskInProgress()
                && mMain.getServerWorker().canStartTask());
    }

    /** Signs "buyer" in with the coins the server last reported, opens paid preset 4 (150 coins) and taps Buy. */
    private void buyPaidPresetAs(int coins) throws Exception {
        startAs("buyer", coins);
        mMain.getNavigationView().getMenu().performIdentifierAction(R.id.navigation_view_soundpacks, 0); // syncs the presets list
        // moveToPresetPreviewFragment is called on every check, so the preview opens on the first
        // check after the config has been stored.
        waitFor("preview of preset 4", () -> {
            mMain.moveToPresetPreviewFragment("4"); // no-op until the server's presets config is stored
            return mMain.getCurrentFragment() instanceof PreviewPresetFragment;
        });
        AppLauncher.idle(300);
        // Buy must be the only action showing before the tap, so the preset starts locked and the
        // tap goes down the purchase path.
        assertTrue(shown(R.id.preset_preview_button_buy));
        assertTrue(!shown(R.id.preset_preview_button_open) && !shown(R.id.preset_preview_button_download));
        mMain.findViewById(R.id.preset_preview_button_buy).performClick();
        AppLauncher.idle(300);
    }

    @Test
    public void paidPresetWithoutCoinsStaysLockedAndLeadsToTheStore() throws Exception {
        buyPaidPresetAs(0);

        // 0 coins is below the 150 the preset costs, so Buy must lead to the store, with nothing
        // added to the purchased list.
        assertTrue(mMain.getCurrentFragment() instanceof StoreFragment);
        assertEquals(0, LocalUserData.getPurchasedPresets().length());
    }

    @Test
    public void paidPresetBoughtWithCoinsUnlocksAndCoinsDropOnServer() throws Exception {
        // The server holds the same 200 that startAs gives the app, so both sides agree before the
        // purchase.
        mServer.addCoins("buyer", 200);
        buyPaidPresetAs(200);
        // With enough coins, Buy asks for confirmation in an AlertDialog, and its positive button
        // confirms.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // 200 − 150 = 50: the charge must show both on the server and in the local balance.
        waitFor("coins spent on server", () -> mServer.getCoins("buyer") == 50 && LocalUserData.getCoins() == 50);

        waitFor("preset unlocked", () -> shown(R.id.preset_preview_button_download));
        assertTrue(!shown(R.id.preset_preview_button_buy));
        // After the charge the purchased list must hold saw_pro_pack, and the download button then
        // opens the preset named Saw Pro.
        assertTrue(LocalUserData.getPurchasedPresets().contains("saw_pro_pack"));

        mMain.findViewById(R.id.preset_preview_button_download).performClick();
        waitFor("bought preset opened", () -> AppLauncher.presetLoaded(mMain)
                && "Saw Pro".equals(mMain.getAudioPlayer().getLoadedPresetName()));
    }

    /**
     * Reads a named SharedPreferences file through the Robolectric application, so tests can seed
     * and read values the app keeps there.
     */
    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void pendingBonusCoinsReachTheServerWhenThePresetsMenuSyncs() throws Exception {
        // The user exists on the server with 0 coins, so a balance of 40 after the sync can only
        // come from the pending bonus.
        mServer.addCoins("bonus", 0);
        startAs("bonus", 0);
        prefs("drum_pads_24_shared_preferences").edit().putInt("branch_bonus_coins", 40).commit(); // a redeemed Branch credit
        // The bonus is written after startAs has finished startup, so only this menu sync can send
        // it.
        mMain.getNavigationView().getMenu().performIdentifierAction(R.id.navigation_view_soundpacks, 0);
        // The pending value must read 0 rather than the default −1, so the key must be zeroed and
        // not removed once the server holds the 40.
        waitFor("bonus on server", () -> mServer.getCoins("bonus") == 40 && LocalUserData.getCoins() == 40
                && prefs("drum_pads_24_shared_preferences").getInt("branch_bonus_coins", -1) == 0);
    }

    @Test
    public void unknownPromoCodeIsRefusedAndAKnownOneCredits() throws Exception {
        mServer.addCoins("promo", 0);
        // Only GIFT is registered, worth 300; NOPE is unknown to the server.
        mServer.addPromoCode("GIFT", 300, false);
        startAs("promo", 0);
        mMain.showSelleBexDialog(1); // the app's own promo dialog; no screen of the current app opens it
        AppLauncher.idle(300);
        EditText code = mMain.findViewById(R.id.dialog_promo_code_edit_text);
        code.setText("NOPE");
        mMain.findViewById(R.id.dialog_enter_promo_code_button_enter).performClick();
        // The enter button still showing means the dialog stayed open after the refusal.
        waitFor("unknown code refused", () -> shown(R.id.dialog_enter_promo_code_button_enter));
        assertEquals(0, mServer.getCoins("promo"));

        // The same EditText is used again, which works because the dialog stayed up after the
        // refusal.
        code.setText("GIFT");
        mMain.findViewById(R.id.dialog_enter_promo_code_button_enter).performClick();
        // The credit must show on both sides and the dialog container must close.
        waitFor("code credited", () -> mServer.getCoins("promo") == 300 && LocalUserData.getCoins() == 300
                && !shown(R.id.dialog_container_enter_promo_code));
    }

    @Test
    public void earnedCoinsArriveWhenTheRewardedVideoRewards() throws Exception {
        Settings.LDP_ADMOB_REWARDED_VIDEO_AD_UNIT_ID_EARN_COINS = "earn_coins_unit"; // the build names no ad units
        // Makes ad requests fill, so the rewarded video can load and pay out its reward.
        MobileAds.setFillForTest(true);
        mServer.addCoins("earner", 0);
        startAs("earner", 0);
        // The activity's own worker; no screen of the current app calls showAd.
        assertTrue(mMain.getRewardedVideoWorker().showAd(RewardedVideoWorker.SCREEN_TYPE_COINS));
        // The reward must land between 5 and 9 coins on the server, with the local balance equal
        // to whatever the server holds.
        waitFor("earned coins on server", () -> mServer.getCoins("earner") >= 5 && mServer.getCoins("earner") <= 9
                && LocalUserData.getCoins() == mServer.getCoins("earner"));
        // The stored pending reward must read 0 after delivery; the default −1 would mean the key
        // is absent.
        assertEquals(0, prefs("rewardedVideoValues").getInt("rewardedCoinsAmount", -1));
    }

    @Test
    public void coinPackPurchaseStaysUnpaidAndAddsNoCoins() throws Exception {
        mServer.addCoins("payer", 0);
        startAs("payer", 0);
        AnjIabBillingWorker billing = new AnjIabBillingWorker(mMain); // nothing in the current app builds it
        // Gives the worker's setup time to run before the purchase starts.
        AppLauncher.idle(300);
        billing.initiatePurchase("sellebex24.buy150coins");
        AppLauncher.idle(500);
        // Billing reports itself unavailable, and neither balance moves from 0.
        assertFalse(billing.isBillingAvailable());
        assertEquals(0, mServer.getCoins("payer"));
        assertEquals(0, LocalUserData.getCoins());
        // The test built this worker, so the test also ends it.
        billing.onDestroy();
    }

    @Test
    public void unfilledAdsLeaveTheBannerSlotAndASponsoredPresetLoadGoingOn() throws Exception {
        // This test turns no fill on, so both the banner and the interstitial stay unfilled.
        startAs("viewer", 0);
        ViewGroup bannerSlot = mMain.findViewById(R.id.admob_banner_container);
        // The AdView must still be the slot's last child and the slot visible, even with no ad in
        // it.
        assertTrue(bannerSlot.getChildAt(bannerSlot.getChildCount() - 1) instanceof AdView);
        assertTrue(shown(R.id.admob_banner_container));
        assertFalse(AdmobUtils.getInstance().isAdLoaded()); // the interstitial the activity requested at start
        // The stub's presets list has no sponsored preset: the stored entry of preset 1, flagged sponsored.
        PresetConfigInfo sponsored = new PresetConfigInfo();
        // If the config record is missing, the empty default makes the JSONArray constructor throw
        // and the test fails here.
        sponsored.parseFromJSONObject(new JSONArray(prefs("drum_pads_24_shared_preferences").getString("presets_config_record", ""))
                .getJSONObject(0).put("isSponsored", "1"));
        mMain.loadSoundPoolPlayerPresetAsync(sponsored, null, true, false); // as a menu's open button does
        // The load must finish and preset 1 must be recorded as the requested sponsored preset
        // even with no ad to show.
        waitFor("sponsored preset loaded without an ad", () -> AppLauncher.presetLoaded(mMain)
                && "1".equals(prefs("drum_pads_24_shared_preferences").getString("requested_sponsored_preset", "")));
        // No dialog may appear in place of the missing ad.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
