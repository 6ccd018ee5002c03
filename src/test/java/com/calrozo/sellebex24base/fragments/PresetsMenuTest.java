// Tests of the presets menu (type 1) opened from the pads screen's menu button, against the stub server.
package com.calrozo.sellebex24base.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24.ShadowDeviceSoundPool;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.shareCustomPreset.CreateFeedPostFragment;
import com.calrozo.sellebex24base.fragments.shareCustomPreset.ShareCustomPresetFragment;
import com.calrozo.sellebex24base.fragments.userProfile.AccountMenuBase;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.padsEditor.PadEditor;
import com.calrozo.sellebex24base.padsViews.PadsScreenJobsTest;
import com.calrozo.sellebex24configs.CustomPresetsServerWorker;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSet;
import com.calrozo.sellebex24configs.presetsEngine.PresetsDataSetProvider;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.stubserver.StubServer;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresetsMenuTest {

    /**
     * The stub server the app syncs from. It is a field rather than a local because setUp starts
     * it, tearDown stops it, and presetsSharingAnOrderByEachShowOnce replaces it with a server
     * over changed data.
     */
    private StubServer mServer;
    /**
     * The launched activity. By the time each test runs, the presets menu is open, the server
     * presets are listed and the search tutorial has been closed.
     */
    private MainActivity mMain;
    /**
     * A per-test folder that JUnit deletes afterwards. Only the orderBy test uses it, to hold an
     * edited copy of the server's data.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // The server must be up before the launch, because setUp later waits for cards that only
        // the app's sync with it can supply.
        mServer = AppLauncher.startStubServer();
        // the menu keeps its last tab and scroll position in statics, which outlive one test's app
        for (String name : new String[]{"mLastSelectedPresetType", "mLastVisiblePosition"}) {
            // The field names must match the private statics exactly. A rename makes
            // getDeclaredField throw, and then every test fails in setUp.
            Field field = NewMenuFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            // The target is null because the fields are static. setInt needs them to be int
            // fields, and 0 means the first tab and the top of the list.
            field.setInt(null, 0);
        }
        // The cast holds only while the activity that AppLauncher.launch returns is a
        // MainActivity.
        mMain = (MainActivity) AppLauncher.launch(30000);
        // Opening the menu before the start preset has finished loading would let its loading
        // steps run during the tests.
        AppLauncher.await(mMain, () -> AppLauncher.presetLoaded(mMain), "start preset");
        mMain.findViewById(R.id.btn_menu_container).performClick();
        // The wait is for a card that comes from the server rather than from the bundled presets,
        // so every test below can assume server presets are on screen.
        AppLauncher.await(mMain, () -> card(mMain, "Square Lab") != null, "server presets in the menu");
        // the first menu open shows the search tutorial; back closes it
        mMain.onBackPressed();
        // This checks that the back press closed the tutorial and left the menu open; an open
        // tutorial would sit over the views the tests click.
        assertFalse(((MainApplication) mMain.getApplication()).getTutorialWorker().isTutorialVisible());
    }

    @After
    public void tearDown() {
        mServer.stop();
        PadsScreenJobsTest.releasePlayer();
    }

    @Test
    public void openingAndPullingToRefreshShowsServerPresets() throws Exception {
        View card = card(mMain, "Square Lab");
        // Square Lab carries the "new" label, which shows the server marks it as new.
        assertEquals(View.VISIBLE, card.findViewById(R.id.preset_list_item_new_label).getVisibility());
        assertNotNull(card(mMain, "Triangle Keys"));
        // "1/2" is the first banner's page counter (the banner test finds the same text in the
        // banner list). There are two banners here.
        assertTrue(AppLauncher.visibleTexts(mMain).contains("1/2"));

        SwipeRefreshLayout refresh = mMain.findViewById(R.id.preset_list_swipe_refresh_layout);
        // The listener is a private field of SwipeRefreshLayout. Calling it runs the same code a
        // pull gesture would, without simulating the drag.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The listener is called directly, so the spinner is on only if the app's refresh handler
        // turned it on itself.
        assertTrue(refresh.isRefreshing());
        AppLauncher.await(mMain, () -> !refresh.isRefreshing(), "refresh done");
        assertNotNull(card(mMain, "Square Lab"));
    }

    @Test
    public void downloadThenOpenPlaysTheNewPreset() throws Exception {
        // tap waits out the adapter's debounce. A bare performClick could leave the tap unhandled.
        tap(card(mMain, "Square Lab"));
        AppLauncher.await(mMain, () -> loaded("Square Lab"), "downloaded preset loaded");
        // The toast text is R.string.preset_downloaded formatted with the preset's name, so it
        // matches only this preset's success toast.
        assertTrue(ShadowToast.showedToast(mMain.getString(R.string.preset_downloaded, "Square Lab")));
        // loaded() passes as soon as the name is set and the panel is hidden. The samples need a
        // further wait before a pad can sound.
        AppLauncher.await(mMain, () -> AppLauncher.presetLoaded(mMain), "samples loaded");

        // as after a scene switch: the switch-scenes tutorial doesn't stop the repeated taps
        ((MainApplication) mMain.getApplication()).getTutorialWorker().registerSceneSwitch();
        // padButton2 should play sq02.wav, so this checks that the new preset's own sample, not
        // the start preset's, is mapped to the pad.
        View pad = mMain.findViewById(R.id.padButton2);
        // Each round sends a fresh down/up pair and checks the sound-pool shadow. Repeating covers
        // taps that land before the pad accepts them.
        AppLauncher.await(mMain, () -> {
            long now = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            // Both events share the downTime now; the up has event time now + 50, so it is a 50 ms
            // press at the same point.
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            return ShadowDeviceSoundPool.wasPlayed("sq02.wav");
        }, "pad plays the new preset's sample");
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // performClick is used instead of tap(), because tap idles the looper for 400 ms and that
        // could let the whole download finish before cancel is pressed.
        card(mMain, "Square Lab").findViewById(R.id.preset_list_item_clickable_view).performClick();
        // one main-thread task at a time, stopping when the dialog is up, so the download is still running
        for (int i = 0; i < 1000 && mMain.findViewById(R.id.dialog_downloading_button_cancel) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // "2" is Square Lab's id on the stub server. Triangle Keys is "3" and Saw Pro is 4 in the
        // tests below.
        assertEquals("2", mMain.getPresetsDownloadQueue().getCurrentDownloadPresetId());
        mMain.findViewById(R.id.dialog_downloading_button_cancel).performClick();
        // 1500 ms gives the cancel time to reach the queue and the download worker.
        AppLauncher.advance(1500);

        // Cancelling is proved three ways: nothing is in the queue, the success toast never
        // appeared, and the player still holds the start preset.
        assertNull(mMain.getPresetsDownloadQueue().getCurrentDownloadPresetId());
        assertFalse(ShadowToast.showedToast(mMain.getString(R.string.preset_downloaded, "Square Lab")));
        assertEquals("Starter Tones", mMain.getAudioPlayer().getLoadedPresetName());
    }

    @Test
    public void favouriteShowsInFavouritesTab() throws Exception {
        more(card(mMain, "Triangle Keys"), R.id.preset_popup_menu_add_to_favourites);
        // Tab 2 is the favourites tab here, and tab 1 is the My tab that ownPreset selects.
        selectTab(2);
        assertNotNull(card(mMain, "Triangle Keys"));
        // Square Lab's absence shows that the tab filters by favourite rather than listing every
        // preset.
        assertNull(card(mMain, "Square Lab"));
    }

    @Test
    public void deleteFilesRemovesThePresetFolder() throws Exception {
        // Id 3 is Triangle Keys. The folder is created by hand so that the delete has files to
        // remove.
        File dir = new File(mMain.getPresetDirPathById(3));
        // mkdirs returns false when the folder already exists, so isDirectory accepts a folder
        // left from a download.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        // The 2048 zero bytes are never read. The file only makes the folder non-empty.
        Files.write(new File(dir, "tri01.wav").toPath(), new byte[2048]);

        more(card(mMain, "Triangle Keys"), R.id.preset_popup_menu_delete_files);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.advance(200);
        // The whole folder must be gone, not just the files inside it.
        assertFalse(dir.exists());
    }

    @Test
    public void searchFindsByNameAndWithATypo() throws Exception {
        Toolbar toolbar = mMain.findViewById(R.id.preset_list_toolbar);
        // performIdentifierAction returns true only when the search item's action was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.toolbar_search_button, 0));

        AppLauncher.advance(200);
        Toolbar searchBar = mMain.findViewById(R.id.preset_list_search_toolbar);
        // The query field is the action view of a menu item in a second toolbar, which appears
        // only after the search button is pressed.
        SearchView searchView = (SearchView) searchBar.getMenu().findItem(R.id.search_button).getActionView();
        // the presets of the first run's sync, by name and with a typo
        for (String[] query : new String[][]{{"triangle", "Triangle Keys"}, {"sqare", "Square Lab"}}) {
            // true submits the query, as pressing enter would.
            searchView.setQuery(query[0], true);
            // Each query gets its own wait. "sqare" has a missing letter, so Square Lab appears
            // only if the search tolerates the typo.
            AppLauncher.await(mMain, () -> searchResult(query[1]), "search result for " + query[0]);
        }
    }

    @Test
    public void importByLinkOpensTheSinglePost() throws Exception {
        // The server's reply to the share holds the public link, which the import dialog accepts.
        String link = savePresetOnServer().getString("url");
        mMain.findViewById(R.id.preset_list_float_action_button).performClick();
        AppLauncher.advance(200);
        ((EditText) mMain.findViewById(R.id.new_preset_dialog_sound_pack_link)).setText(link);
        mMain.findViewById(R.id.new_preset_dialog_sound_pack_import_button).performClick();
        AppLauncher.await(mMain, () -> mMain.getCurrentFragment() instanceof FeedSinglePostFragment, "single post screen");
    }

    @Test
    public void renameWithEmptyNameIsRefused() throws Exception {
        // ownPreset also switches to the My tab, where the My Beat card is found.
        File dir = ownPreset();
        more(card(mMain, "My Beat"), R.id.preset_popup_menu_custom_rename);
        ((EditText) mMain.findViewById(R.id.dialog_enter_text_edit_text)).setText("");
        mMain.findViewById(R.id.dialog_enter_text_save_button).performClick();
        AppLauncher.advance(200);

        // The preset's config is still in its old folder, which shows it was neither renamed nor
        // moved.
        assertTrue(new File(dir, "presetConfig.json").isFile());
        // The refusal's toast is the R.string.dialog_save_project_already_exists text.
        assertEquals(mMain.getString(R.string.dialog_save_project_already_exists), ShadowToast.getTextOfLatestToast());
        // The save button is still found, so the dialog stays open for another name.
        assertNotNull(mMain.findViewById(R.id.dialog_enter_text_save_button));
    }

    @Test
    public void paidPresetStaysLockedAndNeverPlays() throws Exception {
        // Saw Pro is the paid preset; tapping its card opens the preview rather than starting a
        // download.
        tap(card(mMain, "Saw Pro"));
        AppLauncher.await(mMain, () -> mMain.getCurrentFragment() instanceof PreviewPresetFragment, "preview of the paid preset");
        // Nothing was queued, the player is unchanged, and no folder exists for id 4.
        assertNull(mMain.getPresetsDownloadQueue().getCurrentDownloadPresetId());
        assertEquals("Starter Tones", mMain.getAudioPlayer().getLoadedPresetName());
        assertFalse(new File(mMain.getPresetDirPathById(4)).exists());
    }

    @Test
    public void previewRestoredBeforeThePresetsListIsStoredShowsThePresetOnceTheListArrives() {
        // Every media source reports 1000 ms and no preparation delay, so the preview's player
        // prepares whatever it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The list is read while its stored record still exists, since the provider builds it from
        // that record.
        PresetsDataSet list = PresetsDataSetProvider.getDataSetFromStoredPresetsConfig(mMain);
        SharedPreferences prefs = mMain.getSharedPreferences("drum_pads_24_shared_preferences", 0);
        // The record is kept so it can be put back later, once the preview exists.
        String record = prefs.getString("presets_config_record", "");
        // commit writes synchronously, so the preview built next finds no stored list.
        prefs.edit().remove("presets_config_record").commit();
        PreviewPresetFragment preview = new PreviewPresetFragment(mMain);
        int index = 0;
        // There is no bound on this loop; it relies on Triangle Keys being in the stored list.
        while (!"Triangle Keys".equals(list.getPresetConfigInfo(index).getName())) {
            index++;
        }
        // The index is set while no list is stored, which is the case this test covers.
        preview.setPresetIndex(index);
        prefs.edit().putString("presets_config_record", record).commit(); // the worker stores the list, then tells the screens
        // The preview receives the list here, as the worker's success callback delivers it.
        preview.onPresetsListWorkerTaskSuccess(list);
        // The description, once shown, proves the preview resolved the index against the list that
        // arrived late.
        assertEquals("Triangle wave tones", ((TextView) preview.findViewById(R.id.preset_preview_description)).getText().toString());
    }

    @Test
    public void previewPlaysTheAudioPreviewMarksFavouriteThenDownloadsAndOpens() throws Exception {
        // Media info is registered only for the preview track's URL on this server.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mServer.getBaseUrl() + "/files/sounds/track.wav"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        tap(card(mMain, "Triangle Keys"));
        AppLauncher.await(mMain, () -> mMain.getCurrentFragment() instanceof PreviewPresetFragment, "preview");
        assertEquals("Triangle wave tones", ((TextView) mMain.findViewById(R.id.preset_preview_description)).getText().toString());
        ImageView cover = mMain.findViewById(R.id.preset_preview_cover_image);
        // The wait ends once the cover is a bitmap 96 px wide, the width expected of the server's
        // cover image.
        AppLauncher.await(mMain, () -> cover.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 96, "server cover");

        mMain.findViewById(R.id.preset_audio_preview_container).performClick();
        AppLauncher.advance(200);
        // The pause button becomes visible only while the audio preview plays.
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.preset_preview_audio_pause_button).getVisibility());

        ((Toolbar) mMain.findViewById(R.id.preview_preset_toolbar)).getMenu().performIdentifierAction(R.id.toolbar_favorites_button, 0);
        // "3" is Triangle Keys's id; the favourite is stored by id.
        assertTrue(mMain.isPresetFavourite("3"));

        mMain.findViewById(R.id.preset_preview_button_download).performClick();
        // The download starts from the preview's button rather than from a card tap.
        AppLauncher.await(mMain, () -> loaded("Triangle Keys"), "preset downloaded from the preview");
        mMain.findViewById(R.id.btn_menu_container).performClick();
        AppLauncher.await(mMain, () -> card(mMain, "Triangle Keys") != null, "menu");
        // Opened from the popup after the download, the preview offers Open instead of Download.
        more(card(mMain, "Triangle Keys"), R.id.preset_popup_menu_preview);
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.preset_preview_button_open).getVisibility());
        mMain.findViewById(R.id.preset_preview_button_open).performClick();
        AppLauncher.advance(200);
        // EmptyFragment is also what the bottom-bar and own-preset tests expect once a preset is
        // open.
        assertTrue(mMain.getCurrentFragment() instanceof EmptyFragment);
    }

    @Test
    public void shareFromCardAndPreviewShowsTheShareSheet() throws Exception {
        // Branch's own sheet; a pick would ask Branch's server for the link, which is not reachable here
        more(card(mMain, "Square Lab"), R.id.preset_popup_menu_share);
        // The card's share shows a dialog at once, with no wait.
        Dialog fromCard = ShadowDialog.getLatestDialog();
        assertTrue(fromCard.isShowing());
        // The class-name prefix shows the dialog comes from the io.branch sharing library, not
        // from the app.
        assertTrue(fromCard.getClass().getName().startsWith("io.branch."));
        // The dialog is dismissed so the next check sees only the dialog opened from the preview.
        fromCard.dismiss();

        tap(card(mMain, "Saw Pro"));
        ((Toolbar) mMain.findViewById(R.id.preview_preset_toolbar)).getMenu().performIdentifierAction(R.id.toolbar_share_button, 0);
        AppLauncher.advance(200);
        // A different dialog instance shows that the preview opened its own share sheet.
        assertNotSame(fromCard, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bottomBarReturnsToTheLoadedPreset() throws Exception {
        // The bottom bar names the preset that is loaded in the player.
        assertEquals(mMain.getAudioPlayer().getLoadedPresetName(),
                ((TextView) mMain.findViewById(R.id.main_menu_bottom_bar_preset_name)).getText().toString());
        mMain.findViewById(R.id.main_menu_bottom_bar).performClick();
        AppLauncher.advance(200);
        // The click leaves the menu for the loaded preset's screen.
        assertTrue(mMain.getCurrentFragment() instanceof EmptyFragment);
    }

    @Test
    public void bannerOpensItsPostOrItsLink() throws Exception {
        // This puts a shared post on the server for the first banner to open at the end of the
        // test.
        savePresetOnServer();
        RecyclerView banners = mMain.findViewById(R.id.main_menu_image_flipper_recycler_view);
        // The second banner is scrolled into view so that its view is laid out and can be clicked.
        banners.scrollToPosition(1);
        AppLauncher.advance(100);
        ((View) withText(banners, "2/2").getParent()).findViewById(R.id.main_menu_image_flipper_image_view).performClick();
        Intent link = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The second banner is a plain link: a VIEW intent for cover 4 on the stub server, with no
        // in-app screen.
        assertEquals(mServer.getBaseUrl() + "/files/covers/4.png", link.getDataString());

        banners.scrollToPosition(0);
        AppLauncher.advance(100);
        ((View) withText(banners, "1/2").getParent()).findViewById(R.id.main_menu_image_flipper_image_view).performClick();
        AppLauncher.await(mMain, () -> mMain.getCurrentFragment() instanceof FeedSinglePostFragment, "single post");
    }

    @Test
    public void ownPresetOpensAndEditOpensThePadEditor() throws Exception {
        ownPreset();
        tap(card(mMain, "My Beat"));
        // Both the loaded name and the EmptyFragment are needed, so the wait ends only after the
        // switch to the pads screen.
        AppLauncher.await(mMain, () -> loaded("My Beat") && mMain.getCurrentFragment() instanceof EmptyFragment, "own preset loaded");

        mMain.findViewById(R.id.btn_menu_container).performClick();
        // Reopening the menu keeps the My tab, so the My Beat card shows with no tab change.
        AppLauncher.await(mMain, () -> card(mMain, "My Beat") != null, "My tab");
        more(card(mMain, "My Beat"), R.id.preset_popup_menu_custom_edit);
        AppLauncher.await(mMain, () -> mMain.getCurrentFragment() instanceof PadEditor, "pad editor");
    }

    @Test
    public void ownPresetCoverComesFromThePickedImage() throws Exception {
        File dir = ownPreset();
        more(card(mMain, "My Beat"), R.id.preset_popup_menu_custom_edit_cover);
        // The cover edit sends a GET_CONTENT intent for a result instead of opening an in-app
        // picker.
        ShadowActivity.IntentForResult picker = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        File picked = new File(mMain.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // The picked image is 300×200, deliberately not square.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Robolectric does not answer started activities by itself, so the picker's result is
        // handed back here.
        shadowOf(mMain).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppLauncher.advance(200);
        Bitmap cover = BitmapFactory.decodeFile(new File(dir, "presetCover.png").getAbsolutePath());
        // The saved cover is a 180×180 square, whatever the size and aspect of the picked image.
        assertEquals(180, cover.getWidth());
        assertEquals(180, cover.getHeight());
    }

    @Test
    public void ownPresetDuplicateThenDelete() throws Exception {
        File dir = ownPreset();
        more(card(mMain, "My Beat"), R.id.preset_popup_menu_custom_duplicate);
        // The copy is a sibling folder named with " Edition 1" after the original's name.
        File copy = new File(dir.getParentFile(), "My Beat Edition 1");
        // The file is written before the list updates, so the extra advance lets the card list
        // settle before the next popup.
        AppLauncher.await(mMain, () -> new File(copy, "presetConfig.json").isFile(), "copy made");
        AppLauncher.advance(200);
        // The copy's config carries its new name as well, not just its folder.
        assertEquals("My Beat Edition 1", new JSONObject(new String(Files.readAllBytes(
                new File(copy, "presetConfig.json").toPath()), StandardCharsets.UTF_8)).getString("name"));

        more(card(mMain, "My Beat"), R.id.preset_popup_menu_custom_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.advance(200);
        assertFalse(dir.exists());
        // Deleting the original leaves the copy.
        assertTrue(copy.isDirectory());
    }

    @Test
    public void ownPresetShareAsksForLoginThenOpensTheShareScreens() throws Exception {
        // No user is signed in, so sharing must go through the login screens first.
        FirebaseAuth.resetForTest();
        ownPreset();
        more(card(mMain, "My Beat"), R.id.preset_popup_menu_custom_share_to_feed);
        // Without a signed-in user, share-to-feed opens the account screen instead of the share
        // screens.
        assertTrue(mMain.getCurrentFragment() instanceof AccountMenuBase);

        mMain.findViewById(R.id.firebase_main_login_sign_up_button).performClick();
        AppLauncher.advance(200);
        ((EditText) mMain.findViewById(R.id.firebase_sign_up_enter_email)).setText("ann@example.com");
        ((EditText) mMain.findViewById(R.id.firebase_sign_up_enter_password)).setText("secret1");
        mMain.findViewById(R.id.firebase_sign_up_button).performClick();
        AppLauncher.await(mMain, () -> FirebaseAuth.getInstance().getCurrentUser() != null, "signed up");
        // Sign-in is tried only after the email is marked verified.
        FirebaseAuth.markEmailVerifiedForTest("ann@example.com");
        AppLauncher.advance(200);
        ((EditText) mMain.findViewById(R.id.firebase_sign_in_enter_email)).setText("ann@example.com");
        ((EditText) mMain.findViewById(R.id.firebase_sign_in_enter_password)).setText("secret1");
        mMain.findViewById(R.id.firebase_sign_in_button).performClick();
        // isSoftLogout turning false marks the sign-in as complete.
        AppLauncher.await(mMain, () -> !mMain.isSoftLogout(), "signed in");

        mMain.onBackPressed();
        AppLauncher.await(mMain, () -> card(mMain, "My Beat") != null, "back on the My tab");
        more(card(mMain, "My Beat"), R.id.preset_popup_menu_custom_share_to_feed);
        // Once signed in, the same menu item opens the feed post screen directly.
        assertTrue(mMain.getCurrentFragment() instanceof CreateFeedPostFragment);
        mMain.onBackPressed();
        AppLauncher.await(mMain, () -> card(mMain, "My Beat") != null, "back on the My tab");
        more(card(mMain, "My Beat"), R.id.preset_popup_menu_custom_share_link);
        // Sharing a link goes to a separate screen.
        assertTrue(mMain.getCurrentFragment() instanceof ShareCustomPresetFragment);
    }

    @Test
    public void createFromScratchOpensThePadEditorOnANewPreset() throws Exception {
        mMain.findViewById(R.id.preset_list_float_action_button).performClick();
        AppLauncher.advance(200);
        ((EditText) mMain.findViewById(R.id.new_preset_dialog_sound_pack_name)).setText("Fresh Beat");
        mMain.findViewById(R.id.new_preset_dialog_create_sound_pack).performClick();
        // Create opens the pad editor on the new preset.
        AppLauncher.await(mMain, () -> mMain.getCurrentFragment() instanceof PadEditor, "pad editor");
        // The new preset's name gets " Edition 1" added to what was typed.
        AppLauncher.await(mMain, () -> AppLauncher.visibleTexts(mMain).contains("Fresh Beat Edition 1"), "new preset's name");
        // All 24 pads of a new preset start empty.
        for (int i = 0; i < 24; i++) {
            assertTrue(mMain.getSoundPoolPadsPlayer().isPadEmpty(i));
        }
    }

    @Test
    public void presetsSharingAnOrderByEachShowOnce() throws Exception {
        // the server's config now gives Triangle Keys the orderBy of Square Lab; after a refresh every preset shows once
        Path data = tmp.getRoot().toPath().resolve("data"), from = Paths.get("stubs/server/data");
        // Files.walk lists each folder before its contents, and copying a folder creates an empty
        // one. The root itself resolves to data, so every target folder exists before its files
        // are copied.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, data.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path config = data.resolve("config/presets_config.json");
        JSONArray presets = new JSONArray(new String(Files.readAllBytes(config), StandardCharsets.UTF_8));
        // Entry 2 takes entry 1's orderBy, the pair the comment above names.
        presets.getJSONObject(2).put("orderBy", presets.getJSONObject(1).getInt("orderBy"));
        Files.write(config, presets.toString().getBytes(StandardCharsets.UTF_8));
        // The old server is stopped before the new one starts.
        mServer.stop();
        // The property is cleared as soon as the server has started, so later tests' servers use
        // the default data.
        System.setProperty("stubserver.data", data.toString());
        mServer = AppLauncher.startStubServer();
        System.clearProperty("stubserver.data");

        SwipeRefreshLayout refresh = mMain.findViewById(R.id.preset_list_swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        AppLauncher.await(mMain, () -> !refresh.isRefreshing(), "refresh done");
        AppLauncher.advance(200);
        // the cards by list position, from the top and from the bottom of the list
        RecyclerView list = mMain.findViewById(R.id.preset_list_recycler_view);
        // Keying by adapter position means a card seen in both scrolls counts once, and the
        // TreeMap returns the names in list order.
        Map<Integer, String> cards = new TreeMap<>();
        // Only the top and bottom screens are read, so this relies on the list fitting within
        // those two screens.
        for (int position : new int[]{0, list.getAdapter().getItemCount() - 1}) {
            list.scrollToPosition(position);
            AppLauncher.advance(200);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.preset_list_item_title);
                if (title != null) {
                    // Rows without a title view are skipped.
                    cards.put(list.getChildAdapterPosition(list.getChildAt(i)), title.getText().toString());
                }
            }
        }
        List<String> names = new ArrayList<>(cards.values());
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Triangle Keys", "Square Lab", "Starter Tones")));
        // The list size equals the size of its distinct set only when no title appears twice.
        assertEquals(names.toString(), names.size(), new HashSet<>(names).size());
    }

    // ---------- helpers ----------

    /** The preset is loaded and its loading panel is gone: the load's last step has run on the screen. */
    private boolean loaded(String name) {
        // The panel is looked up each time and may be missing from the view tree; a missing panel
        // counts as gone.
        View panel = mMain.findViewById(R.id.open_preset_panel_text);
        return mMain.getAudioPlayer().getAudioPlayerInstance() != null && name.equals(mMain.getAudioPlayer().getLoadedPresetName())
                && (panel == null || !panel.isShown());
    }

    /** An own preset "My Beat" laid out as the app keeps one: the default preset's samples, its config marked custom,
     *  the download marker; shown on the My tab. */
    private File ownPreset() throws Exception {
        File dir = new File(mMain.getCustomPresetsDir(), "My Beat");
        assertTrue(dir.mkdirs());
        // The .wav samples of preset 1, the default preset, become My Beat's samples.
        for (File sample : new File(mMain.getPresetDirPathById(1)).listFiles((d, n) -> n.endsWith(".wav"))) {
            Files.copy(sample.toPath(), new File(dir, sample.getName()).toPath());
        }
        Files.write(new File(dir, "presetConfig.json").toPath(), customPresetJson().toString().getBytes(StandardCharsets.UTF_8));
        // createNewFile returns false if the marker already exists, which fails the assertion.
        assertTrue(new File(dir, "preset_downloaded").createNewFile());
        // The files were written behind the app's back, so the adapter is told to rebuild the My
        // tab.
        mMain.getMenuFragment().updateCustomPresetsAdapter();
        selectTab(1);
        return dir;
    }

    /** The presets list card whose title is name, or null. */
    public static View card(Activity main, String name) {
        ViewGroup list = main.findViewById(R.id.preset_list_recycler_view);
        // Only the cards currently laid out are searched. A card scrolled off screen returns null,
        // which is what the await loops keep polling on.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.preset_list_item_title);
            if (title != null && name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private boolean searchResult(String name) {
        ViewGroup list = mMain.findViewById(R.id.preset_list_search_results);
        // The results panel must be visible, and the name must be shown both on screen and under
        // the results list itself.
        return list.getVisibility() == View.VISIBLE && AppLauncher.visibleTexts(mMain).contains(name)
                && containsText(list, name);
    }

    private static boolean containsText(View view, String text) {
        return withText(view, text) != null;
    }

    /** The first TextView under view showing text, or null. */
    private static View withText(View view, String text) {
        // This is a depth-first, pre-order search, so the first match in tree order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps a card; the adapter handles taps after its 300 ms debounce. */
    private static void tap(View card) {
        card.findViewById(R.id.preset_list_item_clickable_view).performClick();
        // The looper idles 400 ms, longer than the adapter's 300 ms debounce, so the click is
        // handled before return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Opens the card's "more" popup and picks the item with itemId. */
    private void more(View card, int itemId) throws InterruptedException {
        card.findViewById(R.id.preset_list_item_more).performClick();
        // The popup needs a moment to appear before its item can be picked.
        AppLauncher.advance(100);
        AppLauncher.pickPopupItem(itemId, 200);
    }

    private void selectTab(int position) throws InterruptedException {
        ((com.google.android.material.tabs.TabLayout) mMain.findViewById(R.id.preset_list_type_selector))
                .getTabAt(position).select();
        // The 300 ms wait lets the tab's list load before the next lookup.
        AppLauncher.advance(300);
    }

    private JSONObject customPresetJson() throws Exception {
        String text;
        try (InputStream in = mMain.getAssets().open("default_presets_config.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // This takes the bundled default preset's first entry and sets it to custom, with the name
        // and id My Beat.
        return new JSONArray(text).getJSONObject(0).put("isCustomPreset", "1").put("name", "My Beat")
                .put("id", "My Beat").put("createdDate", "20240101_120000").put("modifiedDate", "20240101_120000");
    }

    /** Shares a custom preset config on the stub server, as the app's share flow does; returns its reply. */
    private JSONObject savePresetOnServer() throws Exception {
        PresetConfigInfo info = new PresetConfigInfo();
        // true is passed as the second argument to parseFromJSONObject along with the custom
        // config.
        info.parseFromJSONObject(customPresetJson(), true);
        CustomPresetsServerWorker worker = new CustomPresetsServerWorker("author");
        AtomicBoolean done = new AtomicBoolean();
        // The callback flips done once the server has answered; the wait below polls it.
        worker.sendPresetConfig(info, new PresetConfig(info), () -> done.set(true));
        AppLauncher.await(mMain, done::get, "preset saved");
        // getResultObject is read only after the callback has run.
        return worker.getResultObject();
    }
}
