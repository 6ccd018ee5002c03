// I1, I2, I4, I5, A6 (shortcuts, indexing link, Branch params), A13, A10, A12: drawer screens and launcher intents, from the app's start against the stub server.
package com.calrozo.sellebex24base.mainActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.CommunityFragment;
import com.calrozo.sellebex24base.fragments.DownloadCustomPresetFragment;
import com.calrozo.sellebex24base.fragments.FeedSinglePostFragment;
import com.calrozo.sellebex24base.fragments.PreviewPresetFragment;
import com.calrozo.sellebex24base.fragments.SettingsFragment;
import com.calrozo.sellebex24base.fragments.VideoFeedFragment;
import com.calrozo.sellebex24base.fragments.WebViewFragment;
import com.calrozo.sellebex24base.lightShow.LightShowAnimator;
import com.calrozo.sellebex24base.padsViews.PadsScreenJobsTest;
import com.calrozo.sellebex24base.tutorial.TutorialWorker;
import com.calrozo.sellebex24base.workers.BranchAndDeepLinkWorker;
import com.calrozo.sellebex24base.workers.rhythmsLinkManager.RhythmsLinkManager;
import com.calrozo.sellebex24base.fragments.NewMenuFragment;
import com.calrozo.sellebex24soundlibrary.SoundPoolRecorder;
import com.calrozo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

import freshApps.FreshAppsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts the app with its own launcher intent against a fresh stub server. It then
 * drives a drawer item, a settings control or a launcher intent and checks the fragment shown, the
 * visible texts, the stored preferences and the intents the activity started.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = AppLauncher.startStubServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Waits for a loaded preset so drawer screens and pads exist before the test acts; tests whose
     * intent routes to another screen before that point call launch directly instead.
     */
    private static MainActivity start(Intent intent) throws Exception {
        MainActivity main = launch(intent);
        waitFor(() -> AppLauncher.presetLoaded(main));
        return main;
    }

    private static MainActivity launch(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Starts from the package's own launcher intent and copies the given intent's extras,
        // action and data onto it, so shortcut and link intents enter the same activity a plain
        // start does; a null intent means a plain start.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            launch.putExtras(intent);
            launch.setAction(intent.getAction());
            launch.setData(intent.getData());
        }
        return (MainActivity) AppLauncher.launch(launch, 30000);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Same polling as the other screen tests: at most 100 checks, 100 ms apart, then the
        // assert fails the test if the condition is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppLauncher.idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void openDrawerItem(MainActivity main, int itemId) throws InterruptedException {
        // Runs the menu item's action directly with flags 0, without opening the drawer; the 200
        // ms idle then lets the fragment replacement finish.
        main.getNavigationView().getMenu().performIdentifierAction(itemId, 0);
        AppLauncher.idle(200);
    }

    private static String texts(Activity activity) {
        return String.join("\n", AppLauncher.visibleTexts(activity));
    }

    @Test
    public void videoFeedListsTheServersPlaylistAndTapOpensTheVideo() throws Exception {
        MainActivity main = start(null);
        openDrawerItem(main, R.id.navigation_view_video);
        assertTrue(main.getCurrentFragment() instanceof VideoFeedFragment);

        // The titles come from the stub server's playlist, so the test waits until the first one
        // is bound before taking the snapshot.
        waitFor(() -> texts(main).contains("Square Lab jam"));
        String shown = texts(main);
        assertTrue(shown, shown.contains("Starter Tones walkthrough"));
        // A view count of 1200 may be formatted with no separator, a comma or a space depending on
        // the locale, so all three forms are accepted.
        assertTrue(shown, shown.contains("1200") || shown.contains("1,200") || shown.contains("1 200"));

        RecyclerView list = main.findViewById(R.id.video_feed_recycler_view);
        // Clicks the play button in the first bound row; Robolectric records the started intent
        // instead of running it, and getNextStartedActivity returns that recorded intent.
        list.getChildAt(0).findViewById(R.id.new_youtube_video_play_button).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString(), video.getDataString().endsWith("stubVideo01"));
    }

    @Test
    public void communityListsBundledEntriesAndTapOpensWebView() throws Exception {
        MainActivity main = start(null);
        openDrawerItem(main, R.id.navigation_view_community);
        assertTrue(main.getCurrentFragment() instanceof CommunityFragment);

        RecyclerView list = main.findViewById(R.id.community_recycler_view);
        // Waits until both bundled entries are bound as rows, since the list fills after the
        // fragment is shown.
        waitFor(() -> list.getChildCount() == 2);
        String shown = texts(main);
        // ordered by orderBy, names upper-cased
        assertTrue(shown, shown.indexOf("WEEKLY BEAT CHALLENGE") < shown.indexOf("BEAT MAKERS FORUM"));
        assertTrue(shown, shown.contains("Share tips and ask questions about making beats."));

        list.getChildAt(0).findViewById(R.id.community_list_item).performClick();
        AppLauncher.idle(200);
        assertTrue(main.getCurrentFragment() instanceof WebViewFragment);
        // The fragment's view tree is searched for the first WebView, because the page is checked
        // through the view itself.
        android.webkit.WebView web = findView(main.getCurrentFragment(), android.webkit.WebView.class);
        assertNotNull(web);
        // The shadow records the last URL given to the WebView, so this shows the tapped entry's
        // link was loaded, pointing at the stub server's community path.
        assertEquals("http://127.0.0.1:8080/community/challenge", shadowOf(web).getLastLoadedUrl());

        main.onBackPressed(); // leaving the web view syncs its cookies
        AppLauncher.idle(200);
        assertTrue(main.getCurrentFragment() instanceof CommunityFragment);
    }

    @Test
    public void freshAppsListsTheBundledApps() throws Exception {
        MainActivity main = start(null);
        // Another drawer action runs first, and the fresh-apps item's visibility is read only
        // after it, as in the installed case below.
        openDrawerItem(main, R.id.navigation_view_soundpacks);
        assertTrue(main.getNavigationView().getMenu().findItem(R.id.navigation_view_fresh_apps).isVisible());
        openDrawerItem(main, R.id.navigation_view_fresh_apps);
        assertTrue(main.getCurrentFragment() instanceof FreshAppsFragment);

        waitFor(() -> texts(main).contains("Guitar Tuner"));
        assertTrue(texts(main).contains("Metronome Pro"));
    }

    @Test
    public void freshAppsItemHidesWhenEveryListedAppIsInstalled() throws Exception {
        // Registers a launcher activity for each listed package in the shadow package manager
        // before the app starts, so the app sees both as installed.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (String pkg : new String[] {"com.example.metronome", "com.example.guitartuner"}) {
            ComponentName app = new ComponentName(pkg, pkg + ".Main");
            shadowOf(pm).addActivityIfNotPresent(app);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(pm).addIntentFilterForActivity(app, filter);
        }
        MainActivity main = start(null);
        openDrawerItem(main, R.id.navigation_view_soundpacks);
        // With every listed app installed, the drawer hides the fresh-apps item.
        assertFalse(main.getNavigationView().getMenu().findItem(R.id.navigation_view_fresh_apps).isVisible());
    }

    @Test
    public void settingsLightShowSwitchChangesPadsAnimationAndFastRecordToggles() throws Exception {
        MainActivity main = start(null);
        // Reads the pads view's private animator field by reflection, so the test can see the
        // effect of the settings switch directly.
        LightShowAnimator animator = ReflectionHelpers.getField(main.findViewById(R.id.scenes_pads_view), "mLightShowAnimator");
        assertFalse(animator.isAnimationDisabled());

        openDrawerItem(main, R.id.navigation_view_settings);
        assertTrue(main.getCurrentFragment() instanceof SettingsFragment);
        Switch lightShow = main.findViewById(R.id.settings_menu_lightshow_switch);
        assertTrue(lightShow.isChecked());

        // setChecked calls the switch's listener synchronously, so the animator and the stored
        // preference change without any idling.
        lightShow.setChecked(false);
        assertTrue(animator.isAnimationDisabled());
        SharedPreferences sp = main.getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE);
        // The default passed here is true, so the assert passes only if the key was actually
        // written as false.
        assertFalse(sp.getBoolean("LDP_SHARED_PREFERENCES_LIGHTSHOW_ENABLED", true));
        lightShow.setChecked(true);
        assertFalse(animator.isAnimationDisabled());

        // isFastRecordOn is static and carries over between tests, so the test reads its starting
        // value, expects one click to flip both the flag and its label, and restores the value at
        // the end.
        boolean fastRecord = SoundPoolRecorder.isFastRecordOn;
        assertTrue(texts(main).contains(fastRecord ? "FAST RECORD ON" : "FAST RECORD OFF"));
        main.findViewById(R.id.settings_menu_fast_record).performClick();
        assertEquals(!fastRecord, SoundPoolRecorder.isFastRecordOn);
        assertTrue(texts(main).contains(fastRecord ? "FAST RECORD OFF" : "FAST RECORD ON"));
        // This restore is skipped if an earlier assert fails.
        SoundPoolRecorder.isFastRecordOn = fastRecord;
    }

    @Test
    public void settingsReviewAndContactStartTheirIntents() throws Exception {
        MainActivity main = start(null);
        openDrawerItem(main, R.id.navigation_view_settings);
        // On a plain start the rate-us card is absent; the next test makes it appear by backdating
        // the first launch time.
        assertFalse(texts(main).contains(main.getString(R.string.rate_us_are_you_enjoying)));

        main.findViewById(R.id.settings_menu_write_review).performClick();
        Intent review = shadowOf(main).getNextStartedActivity();
        // Write review starts a market intent for this app's own package.
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), review.getData());

        main.findViewById(R.id.settings_menu_contact_us).performClick();
        // Contact us wraps a send intent in a chooser, so the mail intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(main.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.contact_us_android)));
    }

    @Test
    public void feedbackCardInSettingsADayAfterInstallLeadsToTheMarket() throws Exception {
        // Sets the preferences before launch: old preferences are marked transferred, and the
        // first launch is set 2 * 86400000 ms back, which is 48 hours, more than the day the test
        // name asks for. commit writes synchronously, so the values are stored before the activity
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("drum_pads_24_shared_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("are_old_preferences_transferred", true)
                .putLong("feedback_first_launch_time", System.currentTimeMillis() - 2 * 86400000L).commit();
        MainActivity main = start(null);
        openDrawerItem(main, R.id.navigation_view_settings);
        assertTrue(texts(main), texts(main).contains(main.getString(R.string.rate_us_are_you_enjoying)));

        // The first yes answers the enjoying question; after a 1 s idle the same button id is
        // pressed again, and this second yes starts the market intent.
        main.findViewById(R.id.feedback_button_yes).performClick();
        AppLauncher.idle(1000);
        main.findViewById(R.id.feedback_button_yes).performClick();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + main.getPackageName()), market.getData());
    }

    @Test
    public void menuShortcutOnTheLauncherOpensThePresetsMenu() throws Exception {
        // The extra is copied onto the launcher intent by launch; the menu fragment is expected to
        // appear after the preset load.
        MainActivity main = start(new Intent().putExtra("SHORTCUT_SHOW_MENU", true));
        waitFor(() -> main.getCurrentFragment() instanceof NewMenuFragment);
    }

    @Test
    public void loadedPresetGetsALauncherShortcutThatOpensItsPreview() throws Exception {
        MainActivity main = start(null);
        // After a preset loads, exactly one dynamic shortcut exists, labelled with that preset's
        // name; launching the shortcut's own intent again leads to that preset's preview.
        List<ShortcutInfo> shortcuts = main.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals("Starter Tones", shortcuts.get(0).getShortLabel().toString());

        MainActivity again = launch(shortcuts.get(0).getIntent());
        waitFor(() -> again.getCurrentFragment() instanceof PreviewPresetFragment);
    }

    @Test
    public void googleIndexingLinkOpensPreviewOfTheNamedPreset() throws Exception {
        // Uses launch rather than start because the link routes to the preview before any preset
        // is loaded; the path names the preset, and the extra ref query does not stop the match.
        MainActivity main = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.invalid/presets/starter-tones?ref=x")));
        waitFor(() -> main.getCurrentFragment() instanceof PreviewPresetFragment);
        // The check is upper-cased so it passes whether the preview shows the name in capitals or
        // not.
        assertTrue(texts(main), texts(main).toUpperCase().contains("STARTER TONES"));

        // the preset load waits for the pads screen
        main.replaceFragment(0, false);
        waitFor(() -> AppLauncher.presetLoaded(main));
        // The loaded name shows the link also selected the preset the player loads, not only the
        // preview it showed.
        assertEquals("Starter Tones", main.getAudioPlayer().getLoadedPresetName());
    }

    @Test
    public void branchSessionParamsRouteToTheirScreens() throws Exception {
        // the Branch session has no network here: its callback hands its params to these setters
        MainActivity main = start(null);
        // The setters receive the session params directly. Each call is followed by a wait for its
        // screen: first the feed post, then the custom preset download, then the preview of preset
        // id 1.
        BranchAndDeepLinkWorker.setBranchOpenFeedPostRunnable("5", "Shared", "author", "7");
        waitFor(() -> main.getCurrentFragment() instanceof FeedSinglePostFragment);
        BranchAndDeepLinkWorker.setBranchDownloadCustomPresetRunnable("5", "Shared", "author");
        waitFor(() -> main.getCurrentFragment() instanceof DownloadCustomPresetFragment);
        BranchAndDeepLinkWorker.setDeepLinkOpenPresetId("1");
        waitFor(() -> main.getCurrentFragment() instanceof PreviewPresetFragment);
    }

    @Test
    public void tutorialsShowOnTheFirstMenuOpenAndAfterTenPadTaps() throws Exception {
        MainActivity main = start(null);
        // MainApplication is in this package, so it needs no import; its tutorial worker reports
        // whether a tutorial is showing.
        TutorialWorker tutorial = ((MainApplication) main.getApplication()).getTutorialWorker();
        View pad = main.findViewById(R.id.padButton2);
        // Ten down/up pairs on one pad are enough to bring up the pads tutorial, and its hand view
        // is added to the main container.
        for (int i = 0; i < 10; i++) {
            PadsScreenJobsTest.touch(pad, MotionEvent.ACTION_DOWN, 5);
            PadsScreenJobsTest.touch(pad, MotionEvent.ACTION_UP, 5);
        }
        assertTrue(tutorial.isTutorialVisible());
        assertNotNull(main.getMainContainer().findViewById(R.id.tutorial_hand));
        // Pressing scene A ends the pads tutorial.
        main.findViewById(R.id.btn_scene_a).performClick();
        assertFalse(tutorial.isTutorialVisible());

        // The first menu open shows the menu tutorial. Tapping its hip hop suggestion closes it
        // and leaves hip hop as an exact visible text, which is checked as a list element, not as
        // a substring.
        main.findViewById(R.id.btn_menu_container).performClick();
        AppLauncher.idle(300);
        assertTrue(tutorial.isTutorialVisible());
        main.findViewById(R.id.tutorial_search_hip_hop).performClick();
        AppLauncher.idle(300);
        assertFalse(tutorial.isTutorialVisible());
        assertTrue(texts(main), AppLauncher.visibleTexts(main).contains("hip hop"));
    }

    @Test
    public void serversLaunchMessageShowsOnTheNextStart() throws Exception {
        MainActivity first = start(null);
        // The first start shows no dialog; the launch message from the server is only stored in
        // preferences under the popup config key.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SharedPreferences sp = first.getSharedPreferences(RhythmsLinkManager.SP_POPUP_CONFIG_NAME, Context.MODE_PRIVATE);
        waitFor(() -> sp.getString(RhythmsLinkManager.PARAM_POPUP_CONFIG, "").contains("launch message"));

        // The second start in the same test reads the stored config, and the dialog then shows the
        // server's message.
        start(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("This is the stub server's launch message.", shadowOf(dialog).getMessage().toString());
    }

    /**
     * Depth-first pre-order search that returns the first view of the type, the root included, or
     * null when there is none; isInstance guards the unchecked cast.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
