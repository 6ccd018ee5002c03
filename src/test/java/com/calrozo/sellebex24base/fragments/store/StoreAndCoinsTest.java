// Store and coin jobs (H1, H3, H5) from the app's start, with the billing stand-in and the stub server.
package com.calrozo.sellebex24base.fragments.store;

import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.stubserver.StubServer;
import com.calrozo.subscriptions.products.BillingConstants;

import com.calrozo.sellebex24base.fragments.PreviewPresetFragment;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoreAndCoinsTest {

    private StubServer mServer;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        BillingClient.resetForTest();
        mServer = StubServer.start(null);
        ((MainApplication) RuntimeEnvironment.getApplication()).applyServerSettings(mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        mServer.stop();
        BillingClient.resetForTest();
    }

    private static void addPlan(String sku, String price, long micros, String period) throws Exception {
        BillingClient.addSkuDetailsForTest(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\""
                + price + "\",\"price_amount_micros\":" + micros + ",\"subscriptionPeriod\":\"" + period + "\"}"));
    }

    private void waitFor(String what, BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppLauncher.idle(100);
        }
        assertTrue(what + "; screen: " + AppLauncher.visibleTexts(mMain), condition.getAsBoolean());
    }

    private void openStore() throws Exception {
        mMain = (MainActivity) AppLauncher.launch(30000);
        mMain.getNavigationView().getMenu().performIdentifierAction(R.id.navigation_view_get_coins, 0);
        AppLauncher.idle(300);
        assertTrue(String.valueOf(mMain.getCurrentFragment()), mMain.getCurrentFragment() instanceof StoreFragment);
    }

    private boolean shown(int id) {
        View view = mMain.findViewById(id);
        return view != null && view.isShown();
    }

    @Test
    public void storeListsThePlansAndACancelledPurchaseStaysUnpaid() throws Exception {
        addPlan(BillingConstants.SKU_ID_WEEK, "$1.99", 1990000, "P1W");
        addPlan(BillingConstants.SKU_ID_MONTH, "$4.99", 4990000, "P1M");
        addPlan(BillingConstants.SKU_ID_YEAR, "$29.99", 29990000, "P1Y");
        openStore();
        waitFor("loaded store", () -> shown(R.id.storeLoadedView));
        assertTrue(AppLauncher.visibleTexts(mMain).toString(), AppLauncher.visibleTexts(mMain).contains("$4.99"));
        assertTrue(!shown(R.id.storeErrorView) && !shown(R.id.storeLoadingContainer));

        mMain.findViewById(R.id.storePurchaseMonth).performClick();
        AppLauncher.idle(300);
        assertNull(((MainApplication) mMain.getApplication()).getProductsRepository().getOwnedSubscriptionPurchase());
        assertTrue(shown(R.id.storeLoadedView));
    }

    @Test
    public void storeWithoutPlansShowsNoPlans() throws Exception {
        openStore();
        AppLauncher.idle(500);
        assertTrue(!shown(R.id.storeLoadedView) && !shown(R.id.storePurchaseMonth));
    }

    /** Signs "buyer" in with the coins the server last reported, opens paid preset 4 (150 coins) and taps Buy. */
    private void buyPaidPresetAs(int coins) throws Exception {
        android.content.SharedPreferences.Editor editor = LocalUserData.startDataUpdate();
        LocalUserData.updateUserProfileData(editor, "buyer", "", "", "", "", "", 0, 0, 0, 0);
        LocalUserData.updateUserFinancialData(editor, coins, false, "", false);
        editor.commit();
        mMain = (MainActivity) AppLauncher.launch(30000);
        waitFor("first preset loaded", () -> mMain.getAudioPlayer().isPresetLoaded());
        mMain.getNavigationView().getMenu().performIdentifierAction(R.id.navigation_view_soundpacks, 0); // syncs the presets list
        waitFor("preview of preset 4", () -> {
            mMain.moveToPresetPreviewFragment("4"); // no-op until the server's presets config is stored
            return mMain.getCurrentFragment() instanceof PreviewPresetFragment;
        });
        AppLauncher.idle(300);
        assertTrue(shown(R.id.preset_preview_button_buy));
        assertTrue(!shown(R.id.preset_preview_button_open) && !shown(R.id.preset_preview_button_download));
        mMain.findViewById(R.id.preset_preview_button_buy).performClick();
        AppLauncher.idle(300);
    }

    @Test
    public void paidPresetWithoutCoinsStaysLockedAndLeadsToTheStore() throws Exception {
        buyPaidPresetAs(0);

        assertTrue(mMain.getCurrentFragment() instanceof StoreFragment);
        assertEquals(0, LocalUserData.getPurchasedPresets().length());
    }

    @Test
    public void paidPresetBoughtWithCoinsUnlocksAndCoinsDropOnServer() throws Exception {
        mServer.addCoins("buyer", 200);
        buyPaidPresetAs(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("coins spent on server", () -> mServer.getCoins("buyer") == 50 && LocalUserData.getCoins() == 50);

        waitFor("preset unlocked", () -> shown(R.id.preset_preview_button_download));
        assertTrue(!shown(R.id.preset_preview_button_buy));
        assertTrue(LocalUserData.getPurchasedPresets().contains("saw_pro_pack"));

        mMain.findViewById(R.id.preset_preview_button_download).performClick();
        waitFor("bought preset opened", () -> "Saw Pro".equals(mMain.getAudioPlayer().getLoadedPresetName())
                && mMain.getAudioPlayer().isPresetLoaded());
    }
}
