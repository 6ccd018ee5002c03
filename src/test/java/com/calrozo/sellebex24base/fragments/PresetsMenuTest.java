// Tests of the presets menu (type 1) opened from the pads screen's menu button, against the stub server.
package com.calrozo.sellebex24base.fragments;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24.ShadowDeviceSoundPool;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24configs.CustomPresetsServerWorker;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresetsMenuTest {

    private StubServer mServer;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(null);
        // the menu keeps its last tab and scroll position in statics, which outlive one test's app
        for (String name : new String[]{"mLastSelectedPresetType", "mLastVisiblePosition"}) {
            Field field = NewMenuFragment.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(null, 0);
        }
        ((MainApplication) RuntimeEnvironment.getApplication()).applyServerSettings(mServer.getBaseUrl());
        mMain = (MainActivity) AppLauncher.launch(30000);
        await(() -> mMain.getAudioPlayer().isPresetLoaded(), "start preset");
        mMain.findViewById(R.id.btn_menu_container).performClick();
        await(() -> card("Square Lab") != null, "server presets in the menu");
        // the first menu open shows the search tutorial; back closes it
        mMain.onBackPressed();
        assertFalse(((MainApplication) mMain.getApplication()).getTutorialWorker().isTutorialVisible());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void openingAndPullingToRefreshShowsServerPresets() throws Exception {
        View card = card("Square Lab");
        assertEquals(View.VISIBLE, card.findViewById(R.id.preset_list_item_new_label).getVisibility());
        assertNotNull(card("Triangle Keys"));
        assertTrue(AppLauncher.visibleTexts(mMain).contains("1/2"));

        SwipeRefreshLayout refresh = mMain.findViewById(R.id.preset_list_swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        assertTrue(refresh.isRefreshing());
        await(() -> !refresh.isRefreshing(), "refresh done");
        assertNotNull(card("Square Lab"));
    }

    @Test
    public void downloadThenOpenPlaysTheNewPreset() throws Exception {
        tap(card("Square Lab"));
        await(() -> "Square Lab".equals(mMain.getAudioPlayer().getLoadedPresetName()), "downloaded preset loaded");
        assertTrue(ShadowToast.showedToast(mMain.getString(R.string.preset_downloaded, "Square Lab")));
        await(() -> mMain.getAudioPlayer().isPresetLoaded(), "samples loaded");

        View pad = mMain.findViewById(R.id.padButton2);
        await(() -> {
            long now = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            return ShadowDeviceSoundPool.wasPlayed("sq02.wav");
        }, "pad plays the new preset's sample");
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        card("Triangle Keys").findViewById(R.id.preset_list_item_clickable_view).performClick();
        // one main-thread task at a time, stopping when the dialog is up, so the download is still running
        for (int i = 0; i < 1000 && mMain.findViewById(R.id.dialog_downloading_button_cancel) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("3", mMain.getPresetsDownloadQueue().getCurrentDownloadPresetId());
        mMain.findViewById(R.id.dialog_downloading_button_cancel).performClick();
        run(1500);

        assertNull(mMain.getPresetsDownloadQueue().getCurrentDownloadPresetId());
        assertFalse(ShadowToast.showedToast(mMain.getString(R.string.preset_downloaded, "Triangle Keys")));
        assertEquals("Starter Tones", mMain.getAudioPlayer().getLoadedPresetName());
    }

    @Test
    public void favouriteShowsInFavouritesTab() throws Exception {
        more(card("Triangle Keys"), R.id.preset_popup_menu_add_to_favourites);
        selectTab(2);
        assertNotNull(card("Triangle Keys"));
        assertNull(card("Square Lab"));
    }

    @Test
    public void deleteFilesRemovesThePresetFolder() throws Exception {
        File dir = new File(mMain.getPresetDirPathById(3));
        assertTrue(dir.mkdirs() || dir.isDirectory());
        Files.write(new File(dir, "tri01.wav").toPath(), new byte[2048]);

        more(card("Triangle Keys"), R.id.preset_popup_menu_delete_files);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(200);
        assertFalse(dir.exists());
    }

    @Test
    public void searchFindsByNameAndWithATypo() throws Exception {
        Toolbar toolbar = mMain.findViewById(R.id.preset_list_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.toolbar_search_button, 0));

        run(200);
        Toolbar searchBar = mMain.findViewById(R.id.preset_list_search_toolbar);
        SearchView searchView = (SearchView) searchBar.getMenu().findItem(R.id.search_button).getActionView();
        // the index holds the presets stored at start; a refresh re-indexes only changed downloaded ones
        for (String query : new String[]{"starter", "startr"}) {
            searchView.setQuery(query, true);
            await(() -> searchResult("Starter Tones"), "search result for " + query);
            assertFalse(searchResult("Square Lab"));
        }
    }

    @Test
    public void importByLinkOpensTheSinglePost() throws Exception {
        String link = savePresetOnServer().getString("url");
        mMain.findViewById(R.id.preset_list_float_action_button).performClick();
        run(200);
        ((EditText) mMain.findViewById(R.id.new_preset_dialog_sound_pack_link)).setText(link);
        mMain.findViewById(R.id.new_preset_dialog_sound_pack_import_button).performClick();
        await(() -> mMain.getCurrentFragment() instanceof FeedSinglePostFragment, "single post screen");
    }

    @Test
    public void renameWithEmptyNameIsRefused() throws Exception {
        File dir = new File(mMain.getCustomPresetsDir(), "My Beat");
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "presetConfig.json").toPath(), customPresetJson().toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(new File(dir, "preset_downloaded").createNewFile());
        mMain.getMenuFragment().updateCustomPresetsAdapter();
        selectTab(1);

        more(card("My Beat"), R.id.preset_popup_menu_custom_rename);
        ((EditText) mMain.findViewById(R.id.dialog_enter_text_edit_text)).setText("");
        mMain.findViewById(R.id.dialog_enter_text_save_button).performClick();
        run(200);

        assertTrue(new File(dir, "presetConfig.json").isFile());
        assertEquals(mMain.getString(R.string.dialog_save_project_already_exists), ShadowToast.getTextOfLatestToast());
        assertNotNull(mMain.findViewById(R.id.dialog_enter_text_save_button));
    }

    @Test
    public void paidPresetStaysLockedAndNeverPlays() throws Exception {
        tap(card("Saw Pro"));
        await(() -> mMain.getCurrentFragment() instanceof PreviewPresetFragment, "preview of the paid preset");
        assertNull(mMain.getPresetsDownloadQueue().getCurrentDownloadPresetId());
        assertEquals("Starter Tones", mMain.getAudioPlayer().getLoadedPresetName());
        assertFalse(new File(mMain.getPresetDirPathById(4)).exists());
    }

    // ---------- helpers ----------

    /** The list card whose title is name, or null. */
    private View card(String name) {
        ViewGroup list = mMain.findViewById(R.id.preset_list_recycler_view);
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
        return list.getVisibility() == View.VISIBLE && AppLauncher.visibleTexts(mMain).contains(name)
                && containsText(list, name);
    }

    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps a card; the adapter handles taps after its 300 ms debounce. */
    private static void tap(View card) {
        card.findViewById(R.id.preset_list_item_clickable_view).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Opens the card's "more" popup and picks the item with itemId. */
    private void more(View card, int itemId) throws InterruptedException {
        card.findViewById(R.id.preset_list_item_more).performClick();
        run(100);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
                run(200);
                return;
            }
        }
        throw new AssertionError("popup item not shown");
    }

    private void selectTab(int position) throws InterruptedException {
        ((com.google.android.material.tabs.TabLayout) mMain.findViewById(R.id.preset_list_type_selector))
                .getTabAt(position).select();
        run(300);
    }

    private JSONObject customPresetJson() throws Exception {
        String text;
        try (InputStream in = mMain.getAssets().open("default_presets_config.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return new JSONArray(text).getJSONObject(0).put("isCustomPreset", "1").put("name", "My Beat")
                .put("id", "My Beat").put("createdDate", "20240101_120000").put("modifiedDate", "20240101_120000");
    }

    /** Shares a custom preset config on the stub server, as the app's share flow does; returns its reply. */
    private JSONObject savePresetOnServer() throws Exception {
        PresetConfigInfo info = new PresetConfigInfo();
        info.parseFromJSONObject(customPresetJson(), true);
        CustomPresetsServerWorker worker = new CustomPresetsServerWorker("author");
        AtomicBoolean done = new AtomicBoolean();
        worker.sendPresetConfig(info, new PresetConfig(info), () -> done.set(true));
        await(done::get, "preset saved");
        return worker.getResultObject();
    }

    /** Runs main-looper work (advancing its clock) while background threads run, for ms of real time. */
    private static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private void await(BooleanSupplier done, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            assertTrue(what + " not reached in time: " + AppLauncher.visibleTexts(mMain),
                    System.currentTimeMillis() < end);
            run(20);
        }
    }
}
