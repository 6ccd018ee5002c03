/*
 * Runs the app's menu screen, which switches on the "type" extra between a main list, preset list,
 * store, records, tempo picker and video feed, and keeps the player's coin balance and preset
 * unlocks in sync with cloud app-state storage. Key 0 holds a byte array of coin count, an ads
 * flag and per-preset unlock flags. Key 3 holds an append-only history of time-stamped copies of
 * that array. Every change goes through addCoins or updateData, which pushes key 0 and then
 * appends a history record. Results come back through processStateLoaded or processStateConflict,
 * which refresh the UI, close the sync dialog and replay purchase actions queued before sign-in or
 * loading finished. In-app billing is bound for the main menu and store types only: purchased coin
 * packs are checked against a random payload and then consumed so they can be bought again.
 */
package com.sellebex;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.calrozo.sellebex24.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several independent flags are shared between the billing callbacks, the cloud-state callbacks
 * and the fragments, and the needTo* fields act as a small queue of actions that waits for the
 * next successful load of key 0.
 */
public class MenuActivity extends BaseGameActivity{

    /**
     * Values for the "type" intent extra read in onCreate; openStore sends MENU_TYPE_STORE to
     * start a second instance of this activity in store mode.
     */
    public final static byte MENU_TYPE_MAIN_MENU = 0;
    public final static byte MENU_TYPE_LOAD_PRESETS = 1;
    public final static byte MENU_TYPE_LOAD_RECORDS = 2;
    public final static byte MENU_TYPE_SET_TEMPO = 3;
    public final static byte MENU_TYPE_PITCH = 4;
    public final static byte MENU_TYPE_STORE = 5;
    public final static byte MENU_TYPE_MORE_GAMES = 6;
    public final static byte MENU_TYPE_VIDEO_FEED = 7;

    /**
     * Chosen once in onCreate and later used by onResume, parseFinancialData, onSignInFailed and
     * the billing connection to decide which behaviour applies.
     */
    private byte menuType;

    /**
     * Only set for the main menu and load-presets types, so every use elsewhere is guarded by a
     * null check or a menuType check.
     */
    private ListLoadFragment loadPresetsFragment;
    private ListLoadFragment buyCoinsFragment;
    /**
     * financialData layout, as read and written in this class: bytes 0-1 hold the coin count as a
     * little-endian short, byte 9 is 1 once ads are removed, and byte i from 10 upward is 1 when
     * paid preset i-10 is unlocked. financialHistory is the raw blob of cloud key 3, or null until
     * it has been loaded.
     */
    private byte[] financialData, financialHistory;
    /**
     * Cached copy of the coin count in bytes 0-1; addCoins changes this first and then writes it
     * back into financialData.
     */
    private short totalCoins;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Paid preset index whose purchase is waiting for the cloud round-trip; parseFinancialData
     * reports success or failure for it and resets it to -1.
     */
    private short justPurchased = -1;
    /**
     * Random 20-letter string sent with the last buy intent; the purchase result is only accepted
     * when its developerPayload field is the same string.
     */
    String developerPayload;
    /**
     * Product id of the coin pack last passed to makePurchase, compared with the productId in the
     * purchase result.
     */
    String purchasingItem;
    private static final short startCoinsAmount = 150;
    private static final short appGratisBonusCoins = 200;
    /**
     * Non-null only while a "syncing" dialog is on screen; processStateLoaded uses it to decide
     * whether to close the dialog and show the cannot-sync toast.
     */
    private AlertDialog syncDialog = null;
    private boolean needToUpdateHistory = false;
    private boolean needToSendReport = false;
    private String needToBuyInApp = null;
    private short needToBuyPreset = -1;
    private boolean needToEnterPromoCode = false;
    private boolean launchAtPromoDay = false;
    private boolean firstLaunch = false;
    /**
     * Request code for the sign-in invitation popup; a RESULT_OK answer starts the user-initiated
     * sign-in.
     */
    private static final int REQUEST_CODE_SIGN_IN_POPUP = 9423;
    /**
     * Counts failed sign-ins so the invitation is repeated only every fifth failure; the second
     * key stays true until the first successful sign-in.
     */
    private static final String PREF_FAILED_SIGN_INS = "failed_sign_in";
    private static final String PREF_NEVER_SIGNED_IN = "never_signed_in";

    public MenuActivity() {
        super(5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // RESULT_CANCELED is the default answer to the caller; only the 1003 result path in
        // onActivityResult replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        TextView header = (TextView) findViewById(R.id.textMenuHeader);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // An intent without the extra opens the main menu.
        menuType = getIntent().getByteExtra("type", MENU_TYPE_MAIN_MENU);

        switch (menuType){
            case MENU_TYPE_MAIN_MENU:{
                // Billing is bound only for the main menu and store types; onDestroy unbinds only
                // when mServiceConn was created here.
                connectToBillingService();
                header.setText(R.string.menu);
                loadPresetsFragment = new ListLoadFragment();
                transaction.add(R.id.menuContentParent, loadPresetsFragment);
                loadPresetsFragment.setType(MENU_TYPE_MAIN_MENU);
                break;}
            case MENU_TYPE_LOAD_PRESETS:{
                header.setText(R.string.open_preset);
                loadPresetsFragment = new ListLoadFragment();
                transaction.add(R.id.menuContentParent, loadPresetsFragment);
                loadPresetsFragment.setType(MENU_TYPE_LOAD_PRESETS);
                break;}
            case MENU_TYPE_STORE:{
                connectToBillingService();
                header.setText(R.string.store);
                buyCoinsFragment = new ListLoadFragment();
                transaction.add(R.id.menuContentParent, buyCoinsFragment);
                buyCoinsFragment.setType(MENU_TYPE_STORE);
                break;}
            case MENU_TYPE_LOAD_RECORDS:{
                header.setText(R.string.records);
                ListLoadFragment loadRecordsFragment = new ListLoadFragment();
                transaction.add(R.id.menuContentParent, loadRecordsFragment);
                loadRecordsFragment.setType(MENU_TYPE_LOAD_RECORDS);
                break;}
            case MENU_TYPE_SET_TEMPO: {
                header.setText(R.string.tempo);
                TempoPickerFragment tempoFragment = new TempoPickerFragment();
                transaction.add(R.id.menuContentParent, tempoFragment);
                break;
            }
            case MENU_TYPE_VIDEO_FEED:{
                header.setText(R.string.video_feed);
                ListLoadFragment videoFeedList = new ListLoadFragment();
                transaction.add(R.id.menuContentParent, videoFeedList);
                videoFeedList.setType(MENU_TYPE_VIDEO_FEED);
                break;}
        }

        // The fragment is added in one transaction for whichever case matched; a type with no case
        // commits an empty transaction and leaves the content area blank.
        transaction.commit();
    }

    /**
     * Any recreation from a saved state ends the activity at once, so none of the fields above are
     * ever rebuilt from a Bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState){

        finish();
    }

    /**
     * Sets a flag that the history branch of processStateLoaded, and the history branch of
     * processStateConflict, check once key 3 is available; they clear it and call sendEmailToDevs.
     */
    public void setNeedToSentReport(){
        needToSendReport = true;
    }

    /**
     * Builds a mailto intent, attaches the cloud purchase history if it is loaded, and lets the
     * user pick an email app. Without a connection it only shows a toast and returns.
     */
    public void sendEmailToDevs(){
        if (!Tools.isNetworkConnected(this)){
            Toast.makeText(this, R.string.no_connection, Toast.LENGTH_LONG).show();
            return;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","reports@mail.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.drum_pads_24_app_report));
        // The history is written to a private file and offered through FileReportProvider's
        // content URI. If the write fails, both catches leave the intent without an attachment and
        // the email is still sent.
        if (financialHistory != null){
            try {
                String fileName = getResources().getString(R.string.drum_pads_24_report_filename);
                FileOutputStream fos = openFileOutput(fileName, MODE_PRIVATE);
                fos.write(financialHistory);
                fos.close();
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(FileReportProvider.CONTENT_URI + fileName));
            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            }
        }

        // The chooser throws ActivityNotFoundException when nothing can handle the mailto intent;
        // this is turned into a toast.
        try {
            startActivity(Intent.createChooser(emailIntent, "Send email"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, R.string.no_email_clients,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds the billing service on FROYO or later. When the connection is made it clears owned
     * coin packs in the background and, in store mode, fetches the prices of the four coin packs
     * for buyCoinsFragment.
     */
    private void connectToBillingService(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mServiceConn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Clearing the reference makes makePurchase fall into its "Billing service not
                    // ready" branch until a new connection arrives.
                    mService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name,
                                               IBinder service) {
                    mService = IInAppBillingService.Stub.asInterface(service);
                    // Consuming calls into the remote service, so it runs on a new thread instead
                    // of the main thread that delivers this callback.
                    new Thread(new Runnable() {
                        public void run() {
                            consumeAllConsumablePurchases();
                        }
                    }).start();
                    //make request to update List of purchasable items
                    if (menuType == MENU_TYPE_STORE){
                        // Built inside the connection callback, which runs on the main thread, so
                        // handleMessage runs there too and may touch views sent from the SKU query
                        // thread. Message 0 means the price list was stored, 1 means the store
                        // answered with an error.
                        final Handler handler = new Handler(){
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    //success
                                    case 0: {
                                        buyCoinsFragment.setAdapter();
                                        break;
                                    }
                                    //failed
                                    case 1: {
                                        //set not available label
                                        LinearLayout parent = (LinearLayout) findViewById(R.id.menuContentParent);
                                        // The fragment's root view is hidden and a notice is
                                        // inserted as the first child of the content parent; if
                                        // the fragment has no view yet, nothing is shown.
                                        View progress = buyCoinsFragment.getView();
                                        if (progress != null) {
                                            progress.setVisibility(View.INVISIBLE);
                                            TextView note = (TextView) getLayoutInflater().inflate(R.layout.store_not_available, null);
                                            parent.addView(note, 0);

                                            // The notice text tells a missing network apart from a
                                            // store that answered but cannot sell.
                                            if (!Tools.isNetworkConnected(getApplicationContext())) {
                                                //set No Internet label
                                                note.setText(R.string.no_connection);
                                            } else {
                                                note.setText(R.string.store_is_not_available);
                                            }
                                        }
                                        break;
                                    }

                                }
                            }
                        };

                        new Thread(new Runnable() {
                            public void run() {
                                // The same four product ids are hard-coded in
                                // consumeAllConsumablePurchases, makePurchase and the 9357 result
                                // path; a new pack must be added to all of them.
                                ArrayList<String> skuList = new ArrayList<String>();
                                skuList.add("sellebex24.buy200coins");
                                skuList.add("sellebex24.buy450coins");
                                skuList.add("sellebex24.buy1000coins");
                                skuList.add("sellebex24.buy2200coins");
                                Bundle querySkus = new Bundle();
                                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                                Bundle skuDetails;
                                try {
                                    skuDetails = mService.getSkuDetails(3, getPackageName(),
                                            "inapp", querySkus);
                                    int response = skuDetails.getInt("RESPONSE_CODE");

                                    if (response == 0) {
                                        ArrayList<String> purchaseList = skuDetails.getStringArrayList("DETAILS_LIST");
                                        // The list is handed to the fragment before message 0 is
                                        // posted so that setAdapter on the main thread finds it.
                                        if (purchaseList != null)
                                            buyCoinsFragment.setPurchasesList(purchaseList);
                                        handler.sendEmptyMessage(0);
                                    } else {
                                        handler.sendEmptyMessage(1);
                                    }
                                } catch (RemoteException e) {
                                    // On a RemoteException no message is posted, so the fragment
                                    // keeps whatever view it already shows.
                                    Log.e(getPackageName(), "RemoteException while retrieving lsit of purchases");
                                }
                            }
                        }).start();
                    }
                }
            };

            bindBillingService();
        }
    }

    /**
     * Asks the billing service for owned in-app items and consumes each one that is a coin pack,
     * using the purchaseToken from its JSON purchase data. Needs mService to be connected and is
     * called from background threads. A RemoteException or bad JSON stops the loop and is only
     * logged.
     */
    private void consumeAllConsumablePurchases(){
        Bundle ownedItems;
        try {
            ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                // The SKU list and the purchase data list are index-aligned, so entry i of one
                // describes entry i of the other.
                for (int i = 0; i < ownedSkus.size(); ++i) {
                    if (ownedSkus.get(i).equals("sellebex24.buy200coins") ||
                            ownedSkus.get(i).equals("sellebex24.buy450coins") ||
                            ownedSkus.get(i).equals("sellebex24.buy1000coins") ||
                            ownedSkus.get(i).equals("sellebex24.buy2200coins")) {
                        String purchaseData = purchaseDataList.get(i);
                        JSONObject jPurchaseData = new JSONObject(purchaseData);
                        String token = jPurchaseData.getString("purchaseToken");
                        mService.consumePurchase(3, getPackageName(), token);
                    }
                }
            }
        } catch (RemoteException e){
            Log.e(getPackageName(), "RemoteException while consuming purchases");
        } catch (JSONException e) {
            Log.e(getPackageName(), "JSONException while consuming purchases");
        }
    }

    /**
     * The coin counter opens the store only for a signed-in user, since coins live in cloud state;
     * otherwise it starts sign-in, whose success loads that state.
     */
    public void coinsIndicatorClick(View v){
        if (isSignedIn()) {
            openStore();
        } else {
            beginUserInitiatedSignIn();
        }
    }

    /**
     * Starts a new instance of this activity in store mode rather than swapping fragments here.
     */
    public void openStore(){
        Intent i = new Intent(getApplicationContext(), MenuActivity.class);
        i.putExtra("type", MENU_TYPE_STORE);
        if (financialData != null)
            i.putExtra("financialData", financialData);
        startActivity(i);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A copy of the coin data cached in the application object is shown at once, as if it had
        // just loaded with status 0, so the counter does not wait for the cloud.
        ThisApplication app = (ThisApplication) getApplicationContext();
        if (app.getFinancialData() != null) {
            financialData = app.getFinancialData();
            processStateLoaded(0, 0, financialData);
        }

        // A history blob passed in by the caller is taken as a loaded key 3, which also runs any
        // pending report or history update.
        if (getIntent().hasExtra("financialHistory")){
            processStateLoaded(0, 3, getIntent().getByteArrayExtra("financialHistory"));
        }

        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Only the main menu has the presets row; child 0 of the list is that row, and it is null
        // until the list has been laid out.
        if (menuType == MENU_TYPE_MAIN_MENU){
            //check if got new presets
            View firstItem = loadPresetsFragment.getListView().getChildAt(0);
            if (firstItem != null) {
                TextView newPresetsCounter = (TextView) firstItem.findViewById(R.id.newIndicator);
                // The counter is refreshed only when it is already visible, so a badge that was
                // hidden is never turned back on here.
                if (newPresetsCounter.getVisibility() == View.VISIBLE) {
                    int unopenedPresets = Tools.getNewPresetsAmount(this);
                    if (unopenedPresets > 0) {
                        newPresetsCounter.setVisibility(View.VISIBLE);
                        newPresetsCounter.setText(Integer.toString(unopenedPresets));
                    } else {
                        newPresetsCounter.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Needs mServiceConn to have been built in connectToBillingService first.
     */
    public void bindBillingService(){
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
    }

    /**
     * Unbinds only when a connection object was created, which happens only for the main menu and
     * store types.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
    }

    public IInAppBillingService getBillingService(){
        return mService;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Each request code is matched against the startActivityForResult or
        // startIntentSenderForResult call that used it.
        switch (requestCode) {
            case 1003: {
                if (resultCode == RESULT_OK) {
                    // Sends RESULT_OK back to whoever started this menu and closes it, replacing
                    // the RESULT_CANCELED set in onCreate.
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            }

            //buy coins in Play Store
            case 9357: {
                // A purchase result is accepted only if its payload matches the one generated in
                // makePurchase, its productId matches purchasingItem and its purchaseState is 0. A
                // break inside the try leaves the whole switch, so a rejected purchase adds no
                // coins and is not consumed here.
                if (resultCode == RESULT_OK){
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                    try {
                        JSONObject jPurchaseData = new JSONObject(purchaseData);
                        String developerPayloadToken = jPurchaseData.getString("developerPayload");
                        if (!developerPayload.equals(developerPayloadToken)){
                            Toast.makeText(this, R.string.purchase_was_unsuccessful, Toast.LENGTH_LONG).show();
                            break;
                        }

                        String purchasedProductId = jPurchaseData.getString("productId");
                        if (!purchasingItem.equals(purchasedProductId)){
                            Toast.makeText(this, R.string.purchase_was_unsuccessful, Toast.LENGTH_LONG).show();
                            break;
                        }

                        int purchaseState = jPurchaseData.getInt("purchaseState");
                        if (purchaseState != 0){
                            Toast.makeText(this, R.string.purchase_was_unsuccessful, Toast.LENGTH_LONG).show();
                            break;
                        }

                        Toast.makeText(this, R.string.purchase_was_successful, Toast.LENGTH_LONG).show();
                        //disable ads
                        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("ads_disabled", true);
                        editor.commit();

                        // An unknown product id keeps coinsAmount at 0, so the purchase is
                        // recorded and consumed but adds no coins.
                        short coinsAmount = 0;
                        if (purchasedProductId.equals("sellebex24.buy200coins"))
                            coinsAmount = 200;
                        else if (purchasedProductId.equals("sellebex24.buy450coins"))
                            coinsAmount = 450;
                        else if (purchasedProductId.equals("sellebex24.buy1000coins"))
                            coinsAmount = 1000;
                        else if (purchasedProductId.equals("sellebex24.buy2200coins"))
                            coinsAmount = 2200;

                        markAdsIsRemoved();
                        // addCoins pushes the new balance; the update callback reaches
                        // processStateLoaded, which closes the sync dialog opened in makePurchase.
                        addCoins(coinsAmount);
                        Map<String, String> preset = new HashMap<String, String>();
                        preset.put("purchase_id", purchasedProductId);
                        FlurryAgent.logEvent("buy_coins", preset);
                        Tracker tracker = GoogleAnalytics.getInstance(this).getTracker("UA-00000000-0");
                        tracker.sendEvent("user_action", "buy_coins", purchasedProductId, (long)coinsAmount);

                        // The purchase is consumed on a separate thread after the coins are
                        // credited, so the same pack can be bought again; a RemoteException there
                        // is ignored.
                        final String purchaseToken = jPurchaseData.getString("purchaseToken");
                        new Thread(new Runnable() {
                            public void run(){
                                try {
                                    mService.consumePurchase(3, getPackageName(), purchaseToken);
                                } catch (RemoteException e){
                                }
                            }
                        }).start();

                    } catch (JSONException e){

                    }
                } else {
                    hideSyncDialog();
                }
                break;
            }

            //sign-in popup
            case REQUEST_CODE_SIGN_IN_POPUP:{
                if (resultCode == RESULT_OK)
                    beginUserInitiatedSignIn();
                break;
            }

            //enter promo code
            case 36632:{
                // The promo screen returns the number of coins and a "removeAds" string; only the
                // exact value "1" removes ads. The sync dialog opened here is closed when the
                // addCoins update comes back through processStateLoaded.
                if (resultCode == RESULT_OK) {
                    showSyncDialog(false);
                    int coinsAmount = data.getExtras().getInt("coinsAmount");
                    String removeAds = data.getStringExtra("removeAds");
                    if (removeAds.equals("1"))
                        markAdsIsRemoved();

                    addCoins((short) coinsAmount);
                }
                break;
            }
        }
    }

    /**
     * Sets byte 9 in the cloud data when it is loaded and mirrors the flag into the "ads_disabled"
     * preference. The cloud copy is only sent by the next updateData, such as the one addCoins
     * makes right after this.
     */
    private void markAdsIsRemoved(){
        if (financialData != null)
            financialData[9] = 1;
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        boolean adsDisabledByCoins = prefs.getBoolean("ads_disabled", false);
        if (!adsDisabledByCoins){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ads_disabled", true);
            editor.commit();
        }
    }

    /**
     * Click handler for the back control in the layout.
     */
    public void finish(View v){
        finish();
    }

    /**
     * Called by both showSyncDialog and its cancel listener, so the field is null whenever the
     * dialog has been cancelled by the user.
     */
    public void setSuncDialog(AlertDialog d){
        syncDialog = d;
    }

    /**
     * Unpacks a loaded result into status code, state key and local bytes.
     */
    private void processStateLoaded(AppStateManager.StateLoadedResult loadedResult){
        processStateLoaded(loadedResult.getStatus().getStatusCode(), loadedResult.getStateKey(), loadedResult.getLocalData());
    }

    /**
     * Handles a loaded cloud state by key. For key 0 it adopts, creates or reloads the coin data,
     * updates the UI and replays queued actions. For key 3 it stores the history and runs a
     * pending report or history append.
     */
    private void  processStateLoaded(int statusCode, int stateKey, byte[] data){
        firstLaunch = false;
        switch (stateKey){
            case 0: {
                switch (statusCode) {
                    case 0: {
                        // An empty blob with status 0 is replaced by 100 zero bytes and pushed
                        // straight back. The method returns early, so parsing happens when that
                        // update's result arrives through setCallbackOnGameServiceResponse.
                        if (data.length == 0){
                            Log.e(getPackageName(), "onStateLoaded. got empty data");
                            financialData = new byte[100];
                            updateData();
                            return;
                        } else {
                            financialData = data;
                        }
                        ((ThisApplication) getApplicationContext()).setFinancialData(financialData);
                        parseFinancialData();
                        if (financialData[9] == 1){
                            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                            boolean adsDisabledByCoins = prefs.getBoolean("ads_disabled", false);
                            if (!adsDisabledByCoins){
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("ads_disabled", true);
                                editor.commit();
                            }
                        }
                        break;
                    }
                    // Status 3 on key 0 only triggers another load; the UI and queued actions wait
                    // for that load's result.
                    case 3: {
                        loadFinancialInfo();
                        break;
                    }
                    //no saved state yet
                    case 2002: {
                        firstLaunch = true;
                        financialData = new byte[100];
                        totalCoins = 0;
                        addCoins(startCoinsAmount);
                        ((ThisApplication) getApplicationContext()).setFinancialData(financialData);
                        parseFinancialData();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The sync dialog is closed on any result for key 0; statuses other than 0 and
                // 2002 also show the cannot-sync toast.
                if (syncDialog != null){
                    if (statusCode != 0 && statusCode != 2002)
                        Toast.makeText(getApplicationContext(), R.string.cannot_sync, Toast.LENGTH_LONG).show();
                    hideSyncDialog();
                }

                // Queued actions run only after a usable state, so a coin purchase or preset
                // purchase requested before loading is checked against the real balance. Each is
                // cleared before or after it runs so it happens once.
                if (statusCode == 0 || statusCode == 2002){
                    ImageView imgCoins = (ImageView) findViewById(R.id.imageViewCoins);
                    imgCoins.setImageResource(R.drawable.top_menu_coins);

                    //make in-app or buy preset purchase if needed
                    if (needToBuyInApp != null){
                        makePurchase(needToBuyInApp);
                        needToBuyInApp = null;
                    }
                    if (needToBuyPreset != -1){
                        buyPreset(needToBuyPreset);
                        needToBuyPreset = -1;
                    }
                    if (needToEnterPromoCode){
                        needToEnterPromoCode = false;
                        enterPromoCode();
                    }
                }
                // A pending preset click is dropped here; parseFinancialData has already replayed
                // it above if the sync dialog was showing.
                if (loadPresetsFragment != null){
                    loadPresetsFragment.setPendingPreset(-1);
                }

                break;
            }
            case 3: {
                //history data
                switch (statusCode){
                    case 0: {
                        financialHistory = data;
                        break;
                    }
                    // Status 3 reloads the history and returns, so the report and history flags
                    // wait for the next result.
                    case 3: {
                        loadFinancialHistory();
                        return;
                    }
                    // No history stored yet counts as an empty blob, so updateHistoryData can
                    // start appending instead of loading again.
                    case 2002: {
                        financialHistory = new byte[0];
                        break;
                    }
                    default: {
                        break;
                    }
                }

                if (needToSendReport){
                    needToSendReport = false;
                    sendEmailToDevs();
                }

                // A history append requested while the history was not loaded is done now that
                // financialHistory is set.
                if (needToUpdateHistory){
                    needToUpdateHistory = false;
                    updateHistoryData();
                }
                break;
            }
        }
    }

    /**
     * Reads the coin count into totalCoins and shows it. In load-presets mode it also rebuilds the
     * unlocked-preset map and preferences and replays a preset click that was waiting for sync. It
     * reports the outcome of a preset purchase in progress.
     */
    private void parseFinancialData(){
        totalCoins = getCoinsAmount();
        setCoinsAmount(totalCoins);
        if (menuType == MENU_TYPE_LOAD_PRESETS){
            HashMap<Short, Boolean> unlockedPresets = new HashMap<Short, Boolean>();

            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Bytes 10 to 98 map to paid ids 0 to 88; for example byte 13 set to 1 unlocks paid id
            // 3 and writes paidIdUnlocked_3. Flags that are 0 are not written here, so this loop
            // never clears a preference.
            for (short i = 10; i < 99; ++i){
                if (financialData[i] == 1){
                    short paidId = (short) (i - 10);
                    unlockedPresets.put(paidId, true);
                    editor.putBoolean("paidIdUnlocked_" + Short.toString(paidId), true);
                }
            }
            editor.commit();
            loadPresetsFragment.setUnlockedPresetsList(unlockedPresets);
            //check if something pending from ListLoadFragment
            int pos = loadPresetsFragment.getPendingPreset();
            // The click is replayed only while the sync dialog opened for the preset purchase is
            // still showing, so a dialog the user cancelled stops the replay.
            if ( (syncDialog != null) && ( pos != -1 ) && syncDialog.isShowing() ){
                ListView listView = loadPresetsFragment.getListView();
                ListAdapter adapter = listView.getAdapter();
                listView.performItemClick(adapter.getView(pos, null, null), pos, adapter.getItemId(pos));
            }
        }

        // After buyPreset, its addCoins update comes back through processStateLoaded to here; byte
        // justPurchased + 10 tells whether the unlock reached the stored state.
        if (justPurchased != -1){
            if (financialData[justPurchased + 10] == 1){
                Toast.makeText(this, R.string.purchase_was_successful, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.purchase_was_unsuccessful, Toast.LENGTH_LONG).show();
            }
            justPurchased = -1;
        }
    }

    /**
     * Loads key 0; the result is routed by setCallbackOnGameServiceResponse.
     */
    private void loadFinancialInfo() {
        setCallbackOnGameServiceResponse(AppStateManager.load(getApiClient(), 0));
    }

    /**
     * Shared result callback for loads and immediate updates: a loaded result goes to
     * processStateLoaded, a conflict to processStateConflict. A result with neither is ignored.
     */
    private void setCallbackOnGameServiceResponse(PendingResult pendingResult){
        pendingResult.setResultCallback(new ResultCallback<AppStateManager.StateResult>() {
            @Override
            public void onResult(AppStateManager.StateResult result) {
                AppStateManager.StateConflictResult conflictResult = result.getConflictResult();
                AppStateManager.StateLoadedResult loadedResult = result.getLoadedResult();
                if (loadedResult != null){
                    processStateLoaded(loadedResult);
                } else if (conflictResult != null){
                    processStateConflict(conflictResult);
                }
            }
        });
    }


    /**
     * Same routing as setCallbackOnGameServiceResponse, for key 3.
     */
    private void loadFinancialHistory() {
        AppStateManager.load(getApiClient(), 3).setResultCallback(new ResultCallback<AppStateManager.StateResult>() {
            @Override
            public void onResult(AppStateManager.StateResult result) {
                AppStateManager.StateConflictResult conflictResult = result.getConflictResult();
                AppStateManager.StateLoadedResult loadedResult = result.getLoadedResult();
                if (loadedResult != null){
                    processStateLoaded(loadedResult);
                } else if (conflictResult != null){
                    processStateConflict(conflictResult);
                }
            }
        });
    }

    /**
     * Starts a coin-pack purchase. It rejects the purchase if the new balance would reach
     * Short.MAX_VALUE, creates a random payload, asks the billing service for a buy intent and
     * launches it with request code 9357. If the item is still owned, it consumes it and tries
     * again.
     */
    public void makePurchase(String itemId){
        short coinsToBuy = 0;
        if (itemId.equals("sellebex24.buy200coins"))
            coinsToBuy = 200;
        else if (itemId.equals("sellebex24.buy450coins"))
            coinsToBuy = 450;
        else if (itemId.equals("sellebex24.buy1000coins"))
            coinsToBuy = 1000;
        else if (itemId.equals("sellebex24.buy2200coins"))
            coinsToBuy = 2200;


        // The balance is a short in bytes 0-1, so the check is done in int arithmetic: 32000 coins
        // plus the 1000 pack gives 33000, which is at least 32767, so the purchase is refused.
        if ((totalCoins + coinsToBuy) >= Short.MAX_VALUE){
            Toast.makeText(getApplicationContext(), R.string.too_many_coins, Toast.LENGTH_LONG).show();
            return;
        }

        if (mService != null){
            Bundle buyIntentBundle = null;
            try {
                StringBuilder sB = new StringBuilder();
                // 20 letters picked with SecureRandom give the payload checked on return;
                // purchasingItem is saved with it for the product-id check.
                char[] abc = new String("abcdefghijklmnopqrstuvwxyz").toCharArray();
                Random rand = new SecureRandom();

                for (int i = 0; i < 20; ++i)
                    sB.append(abc[ rand.nextInt(abc.length)] );

                developerPayload = sB.toString();
                purchasingItem = itemId;


                buyIntentBundle = mService.getBuyIntent(3, getPackageName(), itemId, "inapp", developerPayload);
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                PendingIntent pendingIntent;
                switch (response){
                    //success
                    case 0: {
                        pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        try {
                            // The sync dialog stays up through the store flow and is closed either
                            // on cancel in onActivityResult or after the coins are saved.
                            showSyncDialog(false);
                            startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    9357, new Intent(), Integer.valueOf(0),
                                    Integer.valueOf(0), Integer.valueOf(0));
                        } catch (IntentSender.SendIntentException e){
                            hideSyncDialog();
                            Toast.makeText(this, "SendIntentException while purchasing coins", Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                    //item is already owned
                    case 7: {
                        final String id = itemId;
                        new Thread(new Runnable() {
                            public void run(){
                                consumeAllConsumablePurchases();
                                makePurchase(id);
                            }
                        }).start();
                    }
                }

            } catch (RemoteException e) {
                Log.e(getPackageName(), "RemoteException while purchasing coins");
            }

        } else {
            Toast.makeText(this, "Billing service not ready", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Passes the signed-in account name to the promo screen; its result comes back as request
     * 36632.
     */
    public void enterPromoCode(){
        String userId = Games.getCurrentAccountName(getApiClient());
        Intent intent = new Intent(this, EnterPromoCodeActivity.class);
        intent.putExtra("userId", userId);
        startActivityForResult(intent, 36632);
    }

    /**
     * Sets every unlock byte from 10 to 99 back to 0 and sends the array with a plain update that
     * has no result callback. It then sets the paidIdUnlocked_0 to _89 preferences to false. Does
     * nothing while the coin data is not loaded.
     */
    public void lockAllPresets(){
        if (financialData != null){
            for (int i = 10; i <= 99; ++i){
                financialData[i] = 0;
            }
            AppStateManager.update(getApiClient(), 0, financialData);


            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            for (int i = 0; i < 90; ++i)
                editor.putBoolean("paidIdUnlocked_" + Integer.toString(i), false);
            editor.commit();
        }
    }

    /**
     * Loads both cloud keys after sign-in. Until key 0 arrives the counter shows "..." with the
     * coins icon. Clearing the never-signed-in flag stops the sign-in popup in onSignInFailed for
     * good.
     */
    @Override
    public void onSignInSucceeded(){
        loadFinancialInfo();
        loadFinancialHistory();
        if (financialData == null){
            ((TextView)findViewById(R.id.coinsCount)).setText("...");
            ((ImageView) findViewById(R.id.imageViewCoins)).setImageResource(R.drawable.top_menu_coins);
        }

        SharedPreferences.Editor editor = getSharedPreferences("prefs", MODE_PRIVATE).edit();
        editor.putBoolean(PREF_NEVER_SIGNED_IN, false);
        editor.apply();
    }

    /**
     * Drops every queued action so that none runs on a later load, closes the sync dialog and
     * turns the coin counter into a sign-in prompt.
     */
    @Override
    public void onSignInFailed(){
        if (loadPresetsFragment != null)
            loadPresetsFragment.setPendingPreset(-1);
        needToBuyInApp = null;
        needToBuyPreset = -1;
        needToEnterPromoCode = false;
        if (syncDialog != null && syncDialog.isShowing()){
            syncDialog.dismiss();
            syncDialog = null;
        }

        TextView coinsAmount = ((TextView) findViewById(R.id.coinsCount));
        coinsAmount.setText(R.string.sign_in);

        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);

        // The popup is considered only on the main menu, with a network, for a user who has never
        // signed in.
        if (menuType == MENU_TYPE_MAIN_MENU &&
                Tools.isNetworkConnected(this) &&
                prefs.getBoolean(PREF_NEVER_SIGNED_IN, true)){

            int failedSignIns = prefs.getInt(PREF_FAILED_SIGN_INS, 0);
            ++failedSignIns;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(PREF_FAILED_SIGN_INS, failedSignIns);
            editor.apply();

            // The popup shows on failures 1, 6, 11 and so on: for 6, (6 - 1) % 5 is 0, while
            // failures 2 to 5 give non-zero remainders.
            if ((failedSignIns) == 1 || ((failedSignIns - 1) % 5) == 0) {
                Tools.showPopupMessage(this, R.string.info, R.string.sign_in_to_get_coins, R.string.for_new_users_only, R.string.sign_in, R.string.cancel, true, REQUEST_CODE_SIGN_IN_POPUP);
            }
        }
    }

    /**
     * Shows the syncing dialog with the layout's default caption.
     */
    public void showSyncDialog(boolean dissmissable){
        showSyncDialog(null, dissmissable);
    }

    public void showSyncDialog(String caption, boolean dissmissable){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.popup_syncing, null);
        builder.setView(layout);
        if (caption != null) {
            TextView captionTW = (TextView) layout.findViewById(R.id.header);
            captionTW.setText(caption);
        }
        // When dismissable, the user can cancel it; the cancel listener clears syncDialog so later
        // results do not try to close it.
        builder.setCancelable(dissmissable);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface){
                setSuncDialog(null);
            }
        });
        // The field is only set after show(), so hideSyncDialog always dismisses a dialog that was
        // shown.
        AlertDialog d = builder.show();
        setSuncDialog(d);
    }

    public void hideSyncDialog(){
        if (syncDialog != null){
            syncDialog.dismiss();
            setSuncDialog(null);
        }
    }

    /**
     * Deletes all four state keys and starts loads of keys 0 and 3. These loads have no result
     * callbacks, so nothing in this class updates from them.
     */
    public void deleteAllCloudData(){
        GoogleApiClient client = getApiClient();

        AppStateManager.delete(client, 0);
        AppStateManager.delete(client, 1);
        AppStateManager.delete(client, 2);
        AppStateManager.delete(client, 3);
        AppStateManager.load(client, 0);
        AppStateManager.load(client, 3);
    }

    public byte[] getFinancialData(){
        return financialData;
    }

    public byte[] getFinancialHistory(){
        return financialHistory;
    }

    /**
     * Pushes key 0 with an immediate update whose result goes to processStateLoaded or
     * processStateConflict, then appends a history record. A null or empty array is only logged
     * and reported.
     */
    public void updateData(){
        if (financialData == null){
            Log.e(getPackageName(), "Trying to send null data to cloud!");
        } else if (financialData.length == 0){
            Log.e(getPackageName(), "trying to send empty data to cloud");
            Toast.makeText(getApplicationContext(), "Trying to send empty data!", Toast.LENGTH_LONG).show();
        } else {
            setCallbackOnGameServiceResponse(AppStateManager.updateImmediate(getApiClient(), 0, financialData));
            updateHistoryData();
        }
    }

    /**
     * Unpacks a conflict result into key, resolved version, local bytes and server bytes.
     */
    public void processStateConflict(AppStateManager.StateConflictResult conflictResult){
        processStateConflict(conflictResult.getStateKey(), conflictResult.getResolvedVersion(), conflictResult.getLocalData(), conflictResult.getServerData());
    }

    /**
     * Resolves a cloud conflict for key 0 by keeping the copy with more unlocked presets, then
     * more coins. For key 3 it keeps the history whose first record has the later time stamp.
     * Every branch sends the choice back with the given resolved version.
     */
    public void processStateConflict(int stateKey, String resolvedVersion, byte[] localData, byte[] serverData){
        switch (stateKey){
            case 0:{
                // Queued actions and the sync dialog are dropped, since the conflict leaves the
                // current data undecided until its resolution is loaded again.
                if (loadPresetsFragment != null)
                    loadPresetsFragment.setPendingPreset(-1);
                needToBuyInApp = null;
                needToBuyPreset = -1;
                needToEnterPromoCode = false;
                hideSyncDialog();

                // An empty side loses to the other side; when both are empty, 100 zero bytes are
                // stored.
                if (localData.length == 0){
                    Log.e(getPackageName(), "onStateConflict. localData is empty");
                    if (serverData.length != 0){
                        AppStateManager.resolve(getApiClient(), stateKey, resolvedVersion, serverData);
                    } else {
                        Log.e(getPackageName(), "onStateConflict. serverData is empty too");
                        AppStateManager.resolve(getApiClient(), stateKey, resolvedVersion, new byte[100]);
                    }
                    return;
                } else if (serverData.length == 0){
                    Log.e(getPackageName(), "onStateConflict. serverData is empty");
                    if (localData.length != 0){
                        AppStateManager.resolve(getApiClient(), stateKey, resolvedVersion, localData);
                    } else {
                        Log.e(getPackageName(), "onStateConflict. localData is empty too");
                        AppStateManager.resolve(getApiClient(), 0, resolvedVersion, new byte[100]);
                    }
                    return;
                }

                int localUnlockedPresets = 0, serverUnlockedPresets = 0;
                // Counts unlock flags at indexes 10 to 99 on both sides; both arrays must be at
                // least 100 bytes long.
                for (int i = 10; i <= 99; ++i){
                    if (localData[i] == 1){
                        ++localUnlockedPresets;
                    }
                    if (serverData[i] == 1){
                        ++serverUnlockedPresets;
                    }
                }

                Log.d(getPackageName(), "onStateConflict");

                if (localUnlockedPresets > serverUnlockedPresets){
                    //local data has more unlocked presets. leave it
                    AppStateManager.resolve(getApiClient(), stateKey, resolvedVersion, localData);
                    Log.d("drum pads", "local data has more unlocked presets. leaving it");
                } else if (serverUnlockedPresets > localUnlockedPresets){
                    //server data has more unlocked presets. leave it
                    AppStateManager.resolve(getApiClient(), stateKey, resolvedVersion, serverData);
                    Log.d("drum pads", "server data has more unlocked presets. leaving it");
                } else {
                    //use one with more coins
                    Log.d("drum pads", "local and server data has equal amount of unlocked presets");

                    // On equal unlock counts the coin shorts at bytes 0-1 decide; for example
                    // local 120 against server 150 keeps the server copy, and equal coins also
                    // keep the server copy.
                    ByteBuffer coinsBuffer = ByteBuffer.wrap(localData, 0, 2);
                    coinsBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    short coinsLocal = coinsBuffer.getShort();

                    coinsBuffer = ByteBuffer.wrap(serverData, 0, 2);
                    coinsBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    short coinsServer = coinsBuffer.getShort();

                    if (coinsLocal > coinsServer) {
                        //local data has more coins. leave it
                        AppStateManager.resolve(getApiClient(), stateKey, resolvedVersion, localData);
                        Log.d("drum pads", "local data has more coins. leaving it");
                    } else {
                        //server data has more coins or equal amount. leave it
                        AppStateManager.resolve(getApiClient(), stateKey, resolvedVersion, serverData);
                        Log.d("drum pads", "server data has more coins or equal amount. leaving it");
                    }


                }
                break;
            }

            case 3:{
                //check saved time
                int yearLocal, yearServer;
                // Offsets 2 to 8 are the year, month, day, hour, minute and second of the first
                // record in each history blob, as written by updateHistoryData. The year uses
                // ByteBuffer's default big-endian order, which matches how it was written.
                ByteBuffer yearBuffer = ByteBuffer.wrap(localData, 2, 2);
                yearLocal = yearBuffer.getShort();
                yearBuffer = ByteBuffer.wrap(serverData, 2, 2);
                yearServer = yearBuffer.getShort();

                byte[] resolveData;

                if (yearLocal > yearServer){
                    //data with later date. leaving it
                    resolveData = localData;
                } else if (yearServer > yearLocal){
                    //data with later date. leaving it
                    resolveData = serverData;
                } else {
                    //years are equal. check months
                    byte monthLocal = localData[4];
                    byte monthServer = serverData[4];
                    if (monthLocal > monthServer){
                        //data with later date. leaving it
                        resolveData = localData;
                    } else if (monthServer > monthLocal){
                        //data with later date. leaving it
                        resolveData = serverData;
                    } else {
                        //months are equal. check days
                        byte dayLocal = localData[5];
                        byte dayServer = serverData[5];
                        if (dayLocal > dayServer){
                            //data with later date. leaving it
                            resolveData = localData;
                        } else if (dayServer > dayLocal){
                            //data with later date. leaving it
                            resolveData = serverData;
                        } else {
                            //days are equal, check hours
                            byte hourLocal = localData[6];
                            byte hourServer = serverData[6];
                            if (hourLocal > hourServer){
                                //data with later date. leaving it
                                resolveData = localData;
                            } else if (hourServer > hourLocal){
                                //data with later date. leaving it
                                resolveData = serverData;
                            } else {
                                //hours are equal. check minutes
                                byte minuteLocal = localData[7];
                                byte minuteServer = serverData[7];
                                if (minuteLocal > minuteServer){
                                    //data with later date. leaving it
                                    resolveData = localData;
                                } else if (minuteServer > minuteLocal){
                                    //data with later date. leaving it
                                    resolveData = serverData;
                                } else {
                                    //minutes are equal. check seconds
                                    byte secondLocal = localData[8];
                                    byte secondServer = serverData[8];
                                    if (secondLocal > secondServer){
                                        //leave data later date
                                        resolveData = localData;
                                    } else if (secondServer > secondLocal){
                                        //leave data later date. leaving it
                                        resolveData = serverData;
                                    } else {
                                        //check length of data
                                        if (localData.length > serverData.length){
                                            //leave data with bigger length
                                            resolveData = localData;
                                        } else {
                                            //leave serverData
                                            resolveData = serverData;
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                AppStateManager.resolve(getApiClient(), stateKey, resolvedVersion, resolveData);
                // A report requested while the history was in conflict is sent after the resolve
                // call, using whatever financialHistory currently holds.
                if (needToSendReport){
                    needToSendReport = false;
                    sendEmailToDevs();
                }

                break;
            }
        }
    }

    /**
     * Returns 0 while the coin data is not loaded; otherwise decodes bytes 0-1 as a little-endian
     * short, for example 0x96 0x00 gives 150.
     */
    private short getCoinsAmount(){
        short coins = 0;
        if (financialData != null) {
            ByteBuffer buffer = ByteBuffer.wrap(financialData, 0, 2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            coins = buffer.getShort();
        }
        return coins;
    }

    /**
     * Only updates the counter view; nothing is stored.
     */
    private void setCoinsAmount(int amount){
        TextView coinsTW = (TextView) findViewById(R.id.coinsCount);
        coinsTW.setText(Integer.toString(amount));
    }

    /**
     * Changes the balance by a signed amount and writes it into bytes 0-1 little-endian, for
     * example 150 - 40 gives 110, stored as 0x6E 0x00. It then pushes key 0 and appends history.
     * It does nothing unless signed in with loaded data.
     */
    public void addCoins(Short amount){
        if (isSignedIn() && financialData != null){
            totalCoins += amount;

            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putShort(totalCoins);
            buffer.position(0);
            for (int i = 0; i < 2; ++i)
                financialData[i] = buffer.get();
            updateData();
        }
    }

    /**
     * Appends a record of 2-byte length, 2-byte year, month, day, hour, minute, second and a full
     * copy of financialData, and uploads the result. With 100-byte data each record is 109 bytes.
     * If the history is not loaded, it loads key 3 and sets a flag so processStateLoaded retries.
     */
    public void updateHistoryData(){
        if (financialHistory != null){
            int newHistoryStateLength = financialData.length + 9;
            byte[] newHistory;
            int i;

            //drop the oldest entries until the new one fits
            while ((financialHistory.length + newHistoryStateLength) >= 131072){
                ByteBuffer b = ByteBuffer.wrap(financialHistory, 0, 2);
                short stateLength = b.getShort();
                newHistory = new byte[financialHistory.length - stateLength];
                for (i = stateLength; i < financialHistory.length; ++i){
                    newHistory[i - stateLength] = financialHistory[i];
                }
                financialHistory = newHistory;
            }

            newHistory = new byte[financialHistory.length + newHistoryStateLength];

            for (i = 0; i < financialHistory.length; ++i){
                newHistory[i] = financialHistory[i];
            }

            int curByte = financialHistory.length;
            ByteBuffer b = null;
            b = ByteBuffer.allocate(2);

            // The length counts the whole record, header included, which is how the trimming loop
            // steps from one record to the next.
            b.putShort((short) newHistoryStateLength);
            newHistory[curByte++] = b.get(0);
            newHistory[curByte++] = b.get(1);

            Calendar cal = Calendar.getInstance();

            b.putShort(0, (short) cal.get(Calendar.YEAR));
            newHistory[curByte++] = b.get(0);
            newHistory[curByte++] = b.get(1);
            // Calendar.MONTH is zero-based, so January is stored as 0.
            newHistory[curByte++] = (byte) cal.get(Calendar.MONTH);
            newHistory[curByte++] = (byte) cal.get(Calendar.DAY_OF_MONTH);
            newHistory[curByte++] = (byte) cal.get(Calendar.HOUR_OF_DAY);
            newHistory[curByte++] = (byte) cal.get(Calendar.MINUTE);
            newHistory[curByte++] = (byte) cal.get(Calendar.SECOND);



            for (i = 0; i < financialData.length; ++i)
                newHistory[curByte++] = financialData[i];

            AppStateManager.updateImmediate(getApiClient(), 3, newHistory);
            // The in-memory history is replaced right after the upload call, without waiting for
            // its result.
            financialHistory = newHistory;
        } else {
            AppStateManager.load(getApiClient(), 3);
            needToUpdateHistory = true;
        }
    }

    /**
     * Buys a paid preset with coins. It checks that data is loaded, that the preset is still
     * locked and that the presets config exists. It then looks up the price, sends the player to
     * the store if coins are short, and otherwise unlocks the preset and charges the price in one
     * addCoins push.
     */
    public void buyPreset(short paidPresetIndex){
        int purchasePrice;
        if (financialData == null){
            // Without coin data the purchase fails at once and a load of key 0 is started without
            // a result callback.
            AppStateManager.load(getApiClient(), 0);
            Toast.makeText(getApplicationContext(), R.string.purchase_was_unsuccessful, Toast.LENGTH_LONG).show();
            return;
        }
        if (financialData[paidPresetIndex + 10] == 1){
            Toast.makeText(getApplicationContext(), R.string.preset_already_unlocked, Toast.LENGTH_LONG).show();
            return;
        }


        //load list
        JSONObject jPresets = Tools.getJSONPresets(getApplicationContext());
        // A missing presets config starts a background download so that a later attempt can find
        // it.
        if (jPresets == null){
            new DownloadPresetsConfigTask(getApplicationContext()).execute();
            Toast.makeText(this, "Error while processing purchase. No presets data. Please try again", Toast.LENGTH_LONG).show();
            FlurryAgent.logEvent("error_no_presets_config_while_purchasing");
            return;
        }

        if (paidPresetIndex < 0)
            return;

        // Config entries are keyed "1", "2", "3" and so on without gaps; the search stops at the
        // first missing key. A preset not found keeps price 0 and is unlocked for free.
        purchasePrice = 0;
        int curNum = 1;
        String curNumStr = Integer.toString(curNum);
        String paidIdStr = Short.toString(paidPresetIndex);
        //try to find this preset and its price
        JSONObject jPreset;
        try {
            while (jPresets.has(curNumStr)){
                jPreset = jPresets.getJSONObject(curNumStr);

                if (jPreset.has("paidPresetId")) {
                    if (jPreset.getString("paidPresetId").equals(paidIdStr)) {
                        //paid preset found
                        purchasePrice = Short.parseShort(jPreset.getString("price"));
                        break;
                    }
                }
                ++curNum;
                curNumStr = Integer.toString(curNum);
            }

            // For example 100 coins against a price of 150 opens the store and changes nothing.
            if (totalCoins < purchasePrice){
                //not enough coins. Redirect to the store
                openStore();
                return;
            } else {
                showSyncDialog(false);
                // The unlock byte is set before addCoins so that the single update sends both the
                // flag and the reduced balance; justPurchased makes parseFinancialData report the
                // outcome when that update returns.
                unlockPreset(paidPresetIndex);
                justPurchased = paidPresetIndex;
                addCoins((short) -purchasePrice);
                String paidPresetIndexStr = Short.toString(paidPresetIndex);
                Map<String, String> preset = new HashMap<String, String>();
                preset.put("paid_preset_id", paidPresetIndexStr);
                FlurryAgent.logEvent("buy_preset", preset);
                Tracker tracker = GoogleAnalytics.getInstance(this).getTracker("UA-00000000-0");
                tracker.sendEvent("user_action", "buy_preset", paidPresetIndexStr, (long)0);
            }
        } catch (JSONException e) {
            Toast.makeText(this, "Error while processing purchase. Parsing presets data problem. Please try again", Toast.LENGTH_LONG).show();
            FlurryAgent.logEvent("error_parsing_json_while_purchasing");
        }
    }

    /**
     * Sets unlock byte paidPresetIndex + 10; the caller must push the array afterwards.
     */
    private void unlockPreset(short paidPresetIndex){
        financialData[paidPresetIndex + 10] = 1;
    }

    /**
     * Queues a coin purchase that processStateLoaded runs after the next successful load of key 0;
     * sign-in failure or a key 0 conflict clears it.
     */
    public void setNeedToBuyInApp(String itemId){
        needToBuyInApp = itemId;
    }

    /**
     * Queues the promo-code screen, replayed and cleared the same way as the other queued actions.
     */
    public void setNeedToEnterPromoCode(){
        needToEnterPromoCode = true;
    }

    /**
     * Queues a preset purchase by paid id; -1 means nothing is queued.
     */
    public void setNeedToBuyPreset(short paidPresetId){
        needToBuyPreset = paidPresetId;
    }
}
