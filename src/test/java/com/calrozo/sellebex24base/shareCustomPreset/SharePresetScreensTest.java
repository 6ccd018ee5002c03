// Feed and sharing jobs F4-F6 from the app's start, signed in, against the stub server: post an own preset to the
// feed, share one by private link, download someone's shared preset and play it.
package com.calrozo.sellebex24base.shareCustomPreset;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24.ShadowDeviceSoundPool;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.FeedFragment;
import com.calrozo.sellebex24base.fragments.shareCustomPreset.CreateFeedPostFragment;
import com.calrozo.sellebex24base.fragments.shareCustomPreset.ShareCustomPresetFragment;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.padsViews.PadsScreenJobsTest;
import com.calrozo.sellebex24configs.CustomPresetsServerWorker;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.sellebex24soundlibrary.MemoryStorage;
import com.calrozo.stubserver.StubServer;
import com.google.android.gms.auth.api.Auth;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInApiImpl;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharePresetScreensTest {

    private StubServer mServer;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        FirebaseAuth.resetForTest();
        GoogleSignInApiImpl.resetForTest();
        mServer = AppLauncher.startStubServer();
        GoogleSignInAccount.setNextSignInForTest("g-100", "gina@example.com", "Gina");
        Auth.GoogleSignInApi.getSignInResultFromIntent(new Intent()); // the device's Google account signs in at start
        mMain = PadsScreenJobsTest.startToPads();
        // Sign-in finishes after the pads screen is up, so the test polls the activity until it no
        // longer reports a soft logout before any step that needs an account.
        waitFor("signed in", () -> !mMain.isSoftLogout());
    }

    @After
    public void tearDown() {
        // Stops this test's server, and releasing the player keeps the pads player from outliving
        // the activity into the next test.
        mServer.stop();
        PadsScreenJobsTest.releasePlayer();
        // the sign-in outlives the test's app: later classes start signed out
        FirebaseAuth.resetForTest();
        GoogleSignInApiImpl.resetForTest();
    }

    @Test
    public void createdPostUploadsThePresetWithCoverAndAudioAndShowsInTheFeed() throws Exception {
        // The preset folder is written before the feed is opened, so it is already on disk when
        // the create-post screen builds its preset list.
        File dir = makeOwnPreset("My Beat", mMain.getCustomPresetsDir());
        File records = new File(MemoryStorage.getSdCardPath() + mMain.getString(R.string.records_directory));
        assertTrue(records.mkdirs() || records.isDirectory());
        Files.copy(new File(dir, "pad01.wav").toPath(), new File(records, "my take.wav").toPath());
        byte[] firstCover = Files.readAllBytes(new File(dir, "presetCover.png").toPath());
        mMain.getNavigationView().getMenu().performIdentifierAction(R.id.navigation_view_feed, 0);
        // Each idle lets the fragment transaction started by the preceding click run before views
        // of the new screen are looked up.
        AppLauncher.idle(300);
        mMain.findViewById(R.id.feed_float_action_button).performClick();
        AppLauncher.idle(300);
        assertTrue(mMain.getCurrentFragment() instanceof CreateFeedPostFragment);
        // row throws an AssertionError if no laid-out row carries this title, so a preset missing
        // from the list fails here rather than on a null view.
        row(mMain.findViewById(R.id.create_feed_post_custom_presets), "My Beat")
                .findViewById(R.id.preset_list_item_clickable_view).performClick();
        waitFor("enter data step", () -> mMain.findViewById(R.id.create_feed_post_description) != null);

        // The click starts an image picker for a result; the test writes a 400x300 PNG and hands
        // back its file Uri as that result, as if the user had picked it.
        mMain.findViewById(R.id.create_feed_post_cover_clickable_overlay).performClick(); // new cover from the picker
        File picked = new File(mMain.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity.IntentForResult started = shadowOf(mMain).getNextStartedActivityForResult();
        shadowOf(mMain).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        mMain.findViewById(R.id.create_feed_post_add_audio_button).performClick(); // attach a record
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the step switches after 300 ms
        // The attach button only exists after the delayed step switch, which is why the 400 ms
        // idle comes first.
        mMain.findViewById(R.id.feed_post_attach_audio_add_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        waitFor("record attached", () -> mMain.findViewById(R.id.create_feed_post_add_audio_name) != null && "my take"
                .equals(((TextView) mMain.findViewById(R.id.create_feed_post_add_audio_name)).getText().toString()));

        ((TextView) mMain.findViewById(R.id.create_feed_post_description)).setText("my first beat");
        TextView video = mMain.findViewById(R.id.create_feed_post_video_preview);
        video.setText("https://youtu.be/nosuchvideo");
        PadsScreenJobsTest.touch(video, MotionEvent.ACTION_DOWN, 5); // beside the clear icon: the field takes the tap
        PadsScreenJobsTest.touch(video, MotionEvent.ACTION_UP, 5);
        // Focus proves the touch at x=5 went to the text field and not to its clear icon.
        assertTrue(video.isFocused());
        // The first Next is meant to fail: the stub server does not know this video id, so the
        // layout shows the doesn't-exist error instead of moving on.
        mMain.findViewById(R.id.create_feed_post_next_button).performClick();
        TextInputLayout videoLayout = mMain.findViewById(R.id.create_feed_post_video_preview_layout);
        waitFor("unknown video refused", () -> videoLayout.getError() != null);
        assertEquals(mMain.getString(R.string.feed_create_post_youtube_video_doesnt_exist), videoLayout.getError().toString());
        ((TextView) mMain.findViewById(R.id.create_feed_post_video_preview)).setText("https://youtu.be/stubVideo01");
        mMain.findViewById(R.id.create_feed_post_next_button).performClick();

        // Next returns to the feed at once; the upload runs on, and the new-posts button appears
        // only when it ends.
        waitFor("feed after Next", () -> mMain.getCurrentFragment() instanceof FeedFragment);
        waitFor("uploaded, new posts button", () -> mMain.findViewById(R.id.feed_uploading_post_view_new_posts_button).isShown());
        mMain.findViewById(R.id.feed_uploading_post_view_new_posts_button).performClick();
        waitFor("uploaded post in the feed", () -> AppLauncher.visibleTexts(mMain).contains("my first beat"));
        assertTrue(mMain.findViewById(R.id.feed_post_play_audio_button).isShown()
                && mMain.findViewById(R.id.feed_post_play_video_button).isShown());
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(dir, "presetConfig.json").toPath()),
                StandardCharsets.UTF_8));
        // The stub server gives this first upload id 100001, and the app stores it in the local
        // presetConfig.json after the upload.
        assertEquals("100001", config.getString("customPresetId")); // id and link written back after the upload
        byte[] cover = Files.readAllBytes(new File(dir, "presetCover.png").toPath());
        assertFalse(Arrays.equals(firstCover, cover));
        // The server's stored cover must match the local file byte for byte, so the picked cover,
        // not the first one, was uploaded.
        try (InputStream in = new URL(mServer.getBaseUrl() + "/files/custom/100001/presetCover.png").openStream()) {
            assertArrayEquals(cover, in.readAllBytes());
        }

        // a second post in the same run uploads too
        makeOwnPreset("Beat B", mMain.getCustomPresetsDir());
        // This time the post gets only a description: no new cover, no audio and no video, so Next
        // goes straight to the upload.
        mMain.findViewById(R.id.feed_float_action_button).performClick();
        AppLauncher.idle(300);
        row(mMain.findViewById(R.id.create_feed_post_custom_presets), "Beat B")
                .findViewById(R.id.preset_list_item_clickable_view).performClick();
        waitFor("enter data step", () -> mMain.findViewById(R.id.create_feed_post_description) != null);
        ((TextView) mMain.findViewById(R.id.create_feed_post_description)).setText("my second beat");
        mMain.findViewById(R.id.create_feed_post_next_button).performClick();
        waitFor("second post uploaded", () -> mMain.findViewById(R.id.feed_uploading_post_view_new_posts_button).isShown());
        mMain.findViewById(R.id.feed_uploading_post_view_new_posts_button).performClick();
        waitFor("second post in the feed", () -> AppLauncher.visibleTexts(mMain).contains("my second beat"));
    }

    @Test
    public void privateLinkFailsWhileServerIsDownThenTryAgainOpensTheChooserWithTheLink() throws Exception {
        // The tags value holds an "&", which the test later reads back from the server to check it
        // was not split as a query separator.
        File config = new File(makeOwnPreset("My Beat", mMain.getCustomPresetsDir()), "presetConfig.json");
        Files.write(config.toPath(), new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8))
                .put("tags", "drum&bass").toString().getBytes(StandardCharsets.UTF_8));
        ((MainApplication) mMain.getApplication()).applyServerSettings("http://127.0.0.1:1");
        // The share is started while the app points at port 1 on the local host, where no server
        // listens, so the upload fails.
        openMyPresets();
        more(row(mMain.findViewById(R.id.preset_list_recycler_view), "My Beat"), R.id.preset_popup_menu_custom_share_link);
        assertTrue(mMain.getCurrentFragment() instanceof ShareCustomPresetFragment);
        // On failure the screen shows the try-again button and puts the oops text in the field
        // that otherwise shows the progress percent.
        waitFor("error state", () -> mMain.findViewById(R.id.share_custom_preset_button_try_again).isShown());
        assertEquals(mMain.getString(R.string.share_custom_preset_oops),
                ((TextView) mMain.findViewById(R.id.share_custom_preset_progress_bar_percent)).getText().toString());

        ((MainApplication) mMain.getApplication()).applyServerSettings(mServer.getBaseUrl());
        // The server URL is restored before Try again, so the retry reaches the stub server and
        // completes.
        mMain.findViewById(R.id.share_custom_preset_button_try_again).performClick();
        waitFor("share button", () -> mMain.findViewById(R.id.share_custom_preset_button_share).isShown());
        // Sharing opens a system chooser whose EXTRA_INTENT is the send intent carrying the link
        // in EXTRA_TEXT.
        Intent chooser = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://presetlinks.example/p/100001", send.getStringExtra(Intent.EXTRA_TEXT));
        // the tags, holding an "&", reach the server whole
        try (InputStream in = new URL(mServer.getBaseUrl() + "/customPresets?action=getConfig&customPresetId=100001").openStream()) {
            assertEquals("drum&bass", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("tags"));
        }

        // a second share in the same run, left without Cancel before, uploads and offers its own link
        makeOwnPreset("Beat B", mMain.getCustomPresetsDir());
        // Back leaves the share screen without Cancel; the second share must still start fresh
        // rather than reuse the first one's state.
        mMain.onBackPressed();
        openMyPresets();
        more(row(mMain.findViewById(R.id.preset_list_recycler_view), "Beat B"), R.id.preset_popup_menu_custom_share_link);
        waitFor("second share button", () -> mMain.findViewById(R.id.share_custom_preset_button_share).isShown());
        send = shadowOf(mMain).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The second upload in the same run gets the next id, 100002, and its own link.
        assertEquals("https://presetlinks.example/p/100002", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharedPresetFromTheFeedDownloadsOpensAndPlays() throws Exception {
        // The preset is uploaded straight through the server worker under another user id, so it
        // shows in the feed as someone else's post and not as an own preset.
        shareAsAnotherUser("Their Beat");
        mMain.getNavigationView().getMenu().performIdentifierAction(R.id.navigation_view_feed, 0);
        AppLauncher.idle(300);
        ((TabLayout) mMain.findViewById(R.id.feed_type_selector)).getTabAt(2).select(); // All
        // Waits until the post is laid out with its download button showing.
        waitFor("post in the feed", () -> mMain.findViewById(R.id.feed_download_preset_button) != null
                && mMain.findViewById(R.id.feed_download_preset_button).isShown());
        mMain.findViewById(R.id.feed_download_preset_button).performClick();
        waitFor("download button", () -> mMain.findViewById(R.id.download_custom_preset_button_download).isShown());
        mMain.findViewById(R.id.download_custom_preset_button_download).performClick();
        waitFor("open button", () -> mMain.findViewById(R.id.download_custom_preset_button_open).isShown());
        // The download writes a folder named after the preset into the custom presets directory,
        // holding the samples and the cover.
        assertTrue(new File(mMain.getCustomPresetsDir(), "Their Beat/pad02.wav").isFile()
                && new File(mMain.getCustomPresetsDir(), "Their Beat/presetCover.png").isFile());

        mMain.findViewById(R.id.download_custom_preset_button_open).performClick();
        // Opening must load this very preset into the pads player, not only end the download.
        waitFor("preset loaded", () -> AppLauncher.presetLoaded(mMain)
                && "Their Beat".equals(mMain.getSoundPoolPadsPlayer().getLoadedPresetName()));
        // as after a scene switch: the switch-scenes tutorial doesn't stop the repeated taps
        ((MainApplication) mMain.getApplication()).getTutorialWorker().registerSceneSwitch();
        View pad = mMain.findViewById(R.id.padButton2);
        // Each poll sends a fresh down and up pair (up 50 ms after down) to pad 2 and succeeds
        // once the shadow sound pool has recorded a play of pad02.wav; repeating the taps covers
        // taps that land while the player is still busy.
        waitFor("pad plays", () -> {
            long now = SystemClock.uptimeMillis();
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
            return ShadowDeviceSoundPool.wasPlayed("pad02.wav");
        });
    }

    // ---------- helpers ----------

    /** A complete custom preset folder in parent: the start preset's samples, its config as a custom one, a cover. */
    private File makeOwnPreset(String name, String parent) throws Exception {
        // mkdirs returns false if the folder already exists, so each name may be used only once
        // per test.
        File dir = new File(parent, name);
        assertTrue(dir.mkdirs());
        // The samples are the .wav files of the preset with id 1, copied under their own names.
        for (File wav : new File(mMain.getPresetDirPathById(1)).listFiles((d, n) -> n.endsWith(".wav"))) {
            Files.copy(wav.toPath(), new File(dir, wav.getName()).toPath());
        }
        String text;
        try (InputStream in = mMain.getAssets().open("default_presets_config.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The config is the first entry of the default presets asset, marked custom and renamed,
        // with fixed created and modified stamps.
        JSONObject json = new JSONArray(text).getJSONObject(0).put("isCustomPreset", "1").put("name", name)
                .put("createdDate", "20240101_120000").put("modifiedDate", "20240101_120000");
        Files.write(new File(dir, "presetConfig.json").toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // An empty marker file named preset_downloaded is also written into the folder.
        assertTrue(new File(dir, "preset_downloaded").createNewFile());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "presetCover.png"))) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return dir;
    }

    /** Another user shares a preset to the feed with the app's server worker, as their app does. */
    private void shareAsAnotherUser(String name) throws Exception {
        // Built in the cache directory, outside the custom presets directory, so the app's own
        // list does not show it before the download.
        File dir = makeOwnPreset(name, mMain.getCacheDir().getPath());
        PresetConfigInfo info = new PresetConfigInfo();
        // The description "their beat" is added to the config before it is parsed.
        info.parseFromJSONObject(new JSONObject(new String(Files.readAllBytes(new File(dir, "presetConfig.json")
                .toPath()), StandardCharsets.UTF_8)).put("description", "their beat"), true);
        CustomPresetsServerWorker worker = new CustomPresetsServerWorker("other-user");
        ArrayList<String> wavs = new ArrayList<>();
        for (File wav : dir.listFiles((d, n) -> n.endsWith(".wav"))) {
            wavs.add(wav.getPath());
        }
        File zip = new File(mMain.getCacheDir(), "their.zip");
        // One flag serves every step: it is cleared before each call, so each waitFor sees only
        // the callback of the step just started.
        AtomicBoolean step = new AtomicBoolean();
        worker.zipPresetFiles(wavs, zip.getPath(), () -> step.set(true));
        waitFor("zipped", step::get);
        step.set(false);
        // Sending the config comes before the upload because the upload needs the id the server
        // returns in the worker's result object.
        worker.sendPresetConfig(info, new PresetConfig(info), () -> step.set(true));
        waitFor("saved", step::get);
        String id = worker.getResultObject().getString("customPresetId");
        step.set(false);
        // The worker is reset after the id is read and before the upload call.
        worker.reset();
        worker.uploadPresetFiles(id, zip.getPath(), new File(dir, "presetCover.png").getPath(), "", () -> step.set(true));
        waitFor("uploaded", step::get);
        step.set(false);
        // Marking the transfer completed is the last step; the feed test only looks for the post
        // after it returns.
        worker.sendSetTransferStatus(id, CustomPresetsServerWorker.LDP_PARAMS_TRANSFER_STATUS_COMPLETED, () -> step.set(true));
        waitFor("completed", step::get);
    }

    private void openMyPresets() throws Exception {
        // The menu button opens the presets menu fragment; the idle lets it attach.
        mMain.findViewById(R.id.btn_menu_container).performClick();
        AppLauncher.idle(300);
        // Refreshing the custom presets adapter picks up folders written to disk after the list
        // was built.
        mMain.getMenuFragment().updateCustomPresetsAdapter();
        ((TabLayout) mMain.findViewById(R.id.preset_list_type_selector))
                .getTabAt(1).select();
        AppLauncher.idle(300);
    }

    /** The list row whose preset title is name. */
    private static View row(ViewGroup list, String name) {
        // Only children currently laid out in the list are checked, so a row scrolled out of view
        // is not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.preset_list_item_title);
            if (title != null && name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Opens the card's "more" popup and picks the item with itemId. */
    private void more(View card, int itemId) throws Exception {
        // The popup is given 100 ms to open before the item is picked, and pickPopupItem is then
        // given 300 ms.
        card.findViewById(R.id.preset_list_item_more).performClick();
        AppLauncher.idle(100);
        AppLauncher.pickPopupItem(itemId, 300);
    }

    private void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Idles the app until the condition holds, giving up after 15000 ms and failing with the
        // given description.
        AppLauncher.idleUntil(mMain, condition, what, 15000);
    }
}
