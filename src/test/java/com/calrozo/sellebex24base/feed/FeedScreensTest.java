// Feed screens (F1-F3, F7, F8) from the app's start: drawer "feed", posts, single post, profiles, against the stub server.
package com.calrozo.sellebex24base.feed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.DownloadCustomPresetFragment;
import com.calrozo.sellebex24base.fragments.FeedFragment;
import com.calrozo.sellebex24base.fragments.FeedSinglePostFragment;
import com.calrozo.sellebex24base.fragments.userProfile.AccountMenuBase;
import com.calrozo.sellebex24base.fragments.userProfile.ForeignUserProfileFragment;
import com.calrozo.sellebex24base.fragments.userProfile.UserFollowersFragment;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24configs.CustomPresetsServerWorker;
import com.calrozo.sellebex24configs.ServerWorker;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.stubserver.StubServer;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInApiImpl;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh stub server and a launched MainActivity. Posts and follows are created
 * through the app's own server workers rather than the UI. Screens are then driven by clicks and
 * checked through the feed workers' data sets and the view tree.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {

    /**
     * Positions in the feed type TabLayout; position 0 is the one setUp restores.
     */
    private static final int TAB_FOLLOWING = 1;
    private static final int TAB_ALL = 2;

    private StubServer mServer;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // Clears the auth state left by an earlier test, so each test starts signed out.
        FirebaseAuth.resetForTest();
        GoogleSignInApiImpl.resetForTest();
        // the feed keeps its last tab in a static, which outlives one test's app
        Field tab = FeedFragment.class.getDeclaredField("mLastSelectedTabPosition");
        tab.setAccessible(true);
        // The target is null because the field is static; 0 makes the feed open on its first tab.
        tab.setInt(null, 0);
        // The server comes first, so the app is pointed at it before its first activity starts.
        mServer = AppLauncher.startStubServer();
        mMain = (MainActivity) AppLauncher.launch(30000);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void feedListsPostsNewestFirstPagesSearchesAndSuggestsUsers() throws Exception {
        // The stub server numbers posts from 1 in share order, so "Beat 3" gets id "3" and "Beat
        // 14" gets id "14".
        for (int i = 1; i <= 14; i++) {
            share("bob", "Beat " + i, false);
        }
        mServer.setPostFeatured("3", true);
        openFeed();
        // Feed type 3 holds only the featured post.
        waitFor("featured post", () -> names(3).equals(List.of("Beat 3")));

        selectTab(TAB_ALL);
        // The first page holds 12 of the 14 posts.
        waitFor("first page", () -> names(1).size() == 12);
        RecyclerView list = list(R.id.feed_main_layout);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        AppLauncher.idle(100);
        // A small scroll at the end of the list fires the scroll listener that asks for the next
        // page, bringing the last 2 posts.
        list.smoothScrollBy(0, 10);
        waitFor("second page", () -> names(1).size() == 14);
        List<String> expected = new ArrayList<>();
        // Newest first means Beat 14 down to Beat 1.
        for (int i = 14; i >= 1; i--) {
            expected.add("Beat " + i);
        }
        assertEquals(expected, names(1));

        MenuItem search = ((Toolbar) mMain.findViewById(R.id.feed_toolbar)).getMenu().findItem(R.id.search_button);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Beat 7", false);
        // Moves the looper clock 800 ms so work the query posts with a delay runs; plain idling
        // does not move the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitFor("search result", () -> names(1).equals(List.of("Beat 7")));

        selectTab(TAB_FOLLOWING);
        // Nobody is signed in, so the following tab follows nobody and shows user suggestions
        // instead.
        View suggestions = mMain.findViewById(R.id.feed_user_suggestions);
        assertEquals(View.VISIBLE, suggestions.getVisibility());
        RecyclerView users = suggestions.findViewById(R.id.user_followings_and_followers_recycler_view);
        // A suggested user row is recognised by its follow button.
        waitFor("bob suggested", () -> find(users, View.class, v -> v.getId() == R.id.user_followers_list_item_follow_button) != null);
    }

    @Test
    public void likeCountsOnTheServerAudioPlaysAndDownloadOpens() throws Exception {
        // Shared with audio, so the post carries an audioPreview URL for the play button.
        share("bob", "Bob Beat", true);
        signUpAndSignIn();
        openFeed();
        selectTab(TAB_ALL);
        FeedPostView post = post(R.id.feed_main_layout, "Bob Beat");

        post.findViewById(R.id.feed_post_item_likes_container).performClick();
        waitFor("liked", () -> likes(post(R.id.feed_main_layout, "Bob Beat")).equals("1"));
        // a reload reads the count back from the server
        refresh(R.id.feed_main_layout);
        waitFor("reloaded", () -> post(R.id.feed_main_layout, "Bob Beat") != null);
        FeedPostView reloaded = post(R.id.feed_main_layout, "Bob Beat");
        assertEquals("1", likes(reloaded));
        assertTrue(reloaded.getPost().isLikedByCurrentUser);

        // ShadowMediaPlayer needs media info for a data source before it can play: here a 2000 ms
        // duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(reloaded.getPost().audioPreview),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        reloaded.findViewById(R.id.feed_post_play_audio_button).performClick();
        // The playback time only shows once the preview is playing.
        waitFor("audio playing", () -> reloaded.findViewById(R.id.feed_post_audio_preview_playback_time).isShown());

        reloaded.findViewById(R.id.feed_download_preset_button).performClick();
        AppLauncher.idle(300);
        assertTrue(mMain.getCurrentFragment() instanceof DownloadCustomPresetFragment);
    }

    @Test
    public void moreMenuSharesReportsAndDeletesOwnPost() throws Exception {
        share("bob", "Bob Beat", false);
        String uid = signUpAndSignIn();
        // Shared as the signed-in user's id, so this post counts as the user's own.
        share(uid, "My Own Beat", false);
        openFeed();
        selectTab(TAB_ALL);
        waitFor("both posts", () -> names(1).size() == 2);

        more(post(R.id.feed_main_layout, "Bob Beat"), R.id.feed_popup_menu_share);
        // The share item starts a chooser wrapping the send intent; launch already consumed the
        // earlier starts, so this is the next one.
        Intent chooser = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("presetlinks.example"));

        more(post(R.id.feed_main_layout, "Bob Beat"), R.id.feed_popup_menu_report);
        // Reporting asks for confirmation first; the toast appears only after the positive button
        // is pressed.
        confirm();
        waitFor("report sent", () -> ShadowToast.showedToast(mMain.getString(R.string.feed_report_post_sent)));

        // the author header of an own post leads to the account menu
        post(R.id.feed_main_layout, "My Own Beat").findViewById(R.id.feed_post_user_header).performClick();
        AppLauncher.idle(300);
        assertTrue(mMain.getCurrentFragment() instanceof AccountMenuBase);
        // Feed type 2 is the signed-in user's own posts.
        waitFor("own post in the own profile", () -> names(2).equals(List.of("My Own Beat")));
        openFeed();
        selectTab(TAB_ALL);
        waitFor("both posts again", () -> names(1).size() == 2);
        more(post(R.id.feed_main_layout, "My Own Beat"), R.id.feed_popup_menu_delete);
        confirm();
        // Deleting removes the post from the local data set first; the refresh below then checks
        // that the server dropped it too.
        waitFor("deleted", () -> !names(1).contains("My Own Beat"));
        refresh(R.id.feed_main_layout);
        waitFor("reloaded without it", () -> names(1).equals(List.of("Bob Beat")));

        post(R.id.feed_main_layout, "Bob Beat").findViewById(R.id.feed_post_user_header).performClick();
        AppLauncher.idle(300);
        // The header of another user's post opens that user's profile, not the account menu.
        assertTrue(mMain.getCurrentFragment() instanceof ForeignUserProfileFragment);
    }

    @Test
    public void singlePostOpensById() throws Exception {
        share("bob", "Bob Beat", false);
        share("bob", "Other Beat", false);
        Bundle args = new Bundle();
        // Empty strings fill the other keys, so only feed_post_id drives the load; id "1" is the
        // first post shared, "Bob Beat".
        args.putString("custom_preset_id", "");
        args.putString("custom_preset_name", "");
        args.putString("author_name", "");
        args.putString("feed_post_id", "1");
        mMain.replaceFragment(21, false, args);
        assertTrue(mMain.getCurrentFragment() instanceof FeedSinglePostFragment);
        FeedPostView view = mMain.findViewById(R.id.feed_single_post_content);
        // Waits for the preset id too, since the name alone does not show the loaded post is
        // complete.
        waitFor("post loaded", () -> "Bob Beat".equals(view.getPost().presetName) && view.getPost().customPresetId != null);
        assertEquals("Bob Beat", ((TextView) view.findViewById(R.id.feed_post_preset_name)).getText().toString());
        assertEquals("bob", ((TextView) view.findViewById(R.id.feed_post_user_name)).getText().toString());
    }

    @Test
    public void followFromProfileChangesCountsAndFollowersListFollowsToo() throws Exception {
        share("bob", "Bob Beat", false);
        share("carl", "Carl Beat", false);
        openFeed();
        selectTab(TAB_ALL);
        // carl follows bob first, so bob's profile starts with 1 follower.
        follow("carl", post(R.id.feed_main_layout, "Bob Beat").getPost().internalUserId);
        post(R.id.feed_main_layout, "Bob Beat").findViewById(R.id.feed_post_user_header).performClick();
        AppLauncher.idle(300);
        // logged out: follow leads to the account menu
        waitFor("profile shown", () -> mMain.findViewById(R.id.foreign_user_profile_follow_button).isShown());
        mMain.findViewById(R.id.foreign_user_profile_follow_button).performClick();
        AppLauncher.idle(300);
        // Following while signed out sends the user to the account menu instead of following.
        assertTrue(mMain.getCurrentFragment() instanceof AccountMenuBase);

        signUpAndSignIn();
        openFeed();
        selectTab(TAB_ALL);
        post(R.id.feed_main_layout, "Bob Beat").findViewById(R.id.feed_post_user_header).performClick();
        AppLauncher.idle(300);
        TextView counts = mMain.findViewById(R.id.foreign_user_profile_followers);
        // The label's arguments are followers and followings. bob starts at 1 and 0 (carl), and
        // following him from the signed-in user makes it 2 and 0.
        String before = mMain.getString(R.string.user_account_posts_label, 1, 0);
        waitFor("profile counts", () -> before.equals(counts.getText().toString()));
        mMain.findViewById(R.id.foreign_user_profile_follow_button).performClick();
        String after = mMain.getString(R.string.user_account_posts_label, 2, 0);
        waitFor("followed", () -> after.equals(counts.getText().toString()));
        // The signed-in user now follows exactly one user, bob.
        assertEquals(1, LocalUserData.getCountOfFollowings());

        // the left half of the counts opens the followers: carl and the signed-in user
        touch(counts, 1);
        assertTrue(mMain.getCurrentFragment() instanceof UserFollowersFragment);
        RecyclerView users = mMain.findViewById(R.id.user_followings_and_followers_recycler_view);
        // carl never set a profile name: his row is the one with an empty name
        waitFor("followers listed", () -> row(users, "") != null && row(users, "ann@example.com") != null);
        TextView followCarl = row(users, "").findViewById(R.id.user_followers_list_item_follow_button);
        assertEquals(mMain.getString(R.string.user_account_button_follow), followCarl.getText().toString());
        followCarl.performClick();
        // Following carl too brings the signed-in user's followings to 2: bob and carl.
        waitFor("carl followed", () -> LocalUserData.getCountOfFollowings() == 2);
        waitFor("button shows it", () -> mMain.getString(R.string.user_profile_caption_you_are_following).equals(
                ((TextView) row(users, "").findViewById(R.id.user_followers_list_item_follow_button)).getText().toString()));

        row(users, "").performClick();
        AppLauncher.idle(300);
        assertTrue(mMain.getCurrentFragment() instanceof ForeignUserProfileFragment);
        // the right half opens carl's followings: bob, whom the signed-in user follows
        TextView carlCounts = mMain.findViewById(R.id.foreign_user_profile_followers);
        // carl shows 1 and 1: the signed-in user follows him, and he follows bob.
        waitFor("carl's counts", () -> mMain.getString(R.string.user_account_posts_label, 1, 1).equals(carlCounts.getText().toString()));
        // The rightmost pixel lies in the right half, which opens the followings.
        touch(carlCounts, carlCounts.getWidth() - 1);
        RecyclerView followings = mMain.findViewById(R.id.user_followings_and_followers_recycler_view);
        // bob was also created through share with no profile name, so his row is found by the
        // empty name as well.
        waitFor("bob shown as followed", () -> row(followings, "") != null && mMain.getString(R.string.user_profile_caption_you_are_following)
                .equals(((TextView) row(followings, "").findViewById(R.id.user_followers_list_item_follow_button)).getText().toString()));
    }

    @Test
    public void stoppedServerShowsTheEmptyState() throws Exception {
        // With the server stopped before the feed opens, its requests fail, showing the empty
        // state and a toast; tearDown stops the server again.
        mServer.stop();
        openFeed();
        View empty = mMain.findViewById(R.id.feed_featured_layout).findViewById(R.id.feed_empty_state_block);
        waitFor("empty state", () -> empty.getVisibility() == View.VISIBLE);
        assertNotNull(ShadowToast.getLatestToast());
    }

    // ---------- helpers ----------

    private void openFeed() throws Exception {
        // Runs the drawer item's action directly, without opening the drawer.
        mMain.getNavigationView().getMenu().performIdentifierAction(R.id.navigation_view_feed, 0);
        AppLauncher.idle(300);
        assertTrue(mMain.getCurrentFragment() instanceof FeedFragment);
    }

    private void selectTab(int position) throws Exception {
        ((TabLayout) mMain.findViewById(R.id.feed_type_selector)).getTabAt(position).select();
        AppLauncher.idle(300);
    }

    private List<String> names(int feedType) {
        List<String> names = new ArrayList<>();
        // Reads the feed worker's data set rather than views, so posts scrolled out of sight still
        // count.
        for (FeedPost post : mMain.getFeedWorker(feedType).getDataSet()) {
            names.add(post.presetName);
        }
        return names;
    }

    private RecyclerView list(int feedLayoutId) {
        return mMain.findViewById(feedLayoutId).findViewById(R.id.feed_recycler_view);
    }

    /** The shown view of the post with presetName, scrolling the list down to it. */
    private FeedPostView post(int feedLayoutId, String presetName) {
        RecyclerView list = list(feedLayoutId);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each position is scrolled to and idled so its item view is bound before the search.
            // The result is null when no item shows presetName.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            FeedPostView view = find(list, FeedPostView.class,
                    v -> v.getPost() != null && presetName.equals(v.getPost().presetName));
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static String likes(FeedPostView post) {
        return ((TextView) post.findViewById(R.id.feed_post_item_likes_counter)).getText().toString();
    }

    private void refresh(int feedLayoutId) throws Exception {
        SwipeRefreshLayout refresh = mMain.findViewById(feedLayoutId).findViewById(R.id.feed_swipe_refresh_layout);
        // SwipeRefreshLayout.setRefreshing(true) does not call the listener, so the private
        // listener is fetched and called as a pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        AppLauncher.idle(300);
    }

    /** Opens the post's "more" popup and picks the item with itemId. */
    private void more(FeedPostView post, int itemId) throws Exception {
        post.findViewById(R.id.feed_button_more).performClick();
        // The short idle lets the popup show, so pickPopupItem finds it as the latest popup
        // window.
        AppLauncher.idle(100);
        AppLauncher.pickPopupItem(itemId, 200);
    }

    private void confirm() throws Exception {
        // Takes the most recently shown dialog, which is the confirmation the previous action
        // opened.
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLauncher.idle(200);
    }

    /** The clickable row of the users list that shows name. */
    private static View row(RecyclerView users, String name) {
        View v = find(users, TextView.class, t -> t.getId() == R.id.user_followers_list_item_name
                && name.equals(t.getText().toString()));
        // Climbs from the name text to the first ancestor with a click listener, the row itself.
        // The result is null when no row shows name.
        while (v != null && !v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static void touch(View view, int x) throws Exception {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point (x, 1), 50 ms apart, make a tap; x selects which half
        // of the view is hit.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 1, 0));
        AppLauncher.idle(300);
    }

    /**
     * Searches depth-first, checking root before its children, and returns the first match or
     * null.
     */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> match) {
        if (type.isInstance(root) && match.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Allows 15 s and runs posted work without moving the looper clock.
        AppLauncher.idleUntil(mMain, condition, what, 15000);
    }

    /** Signs up and in with e-mail through the account menu, as AccountTest does; returns the user id. */
    private String signUpAndSignIn() throws Exception {
        mMain.getNavigationView().getHeaderView(0).findViewById(R.id.side_menu_login_view_container).performClick();
        AppLauncher.idle(300);
        mMain.findViewById(R.id.firebase_main_login_sign_up_button).performClick();
        AppLauncher.idle(200);
        ((TextView) mMain.findViewById(R.id.firebase_sign_up_enter_email)).setText("ann@example.com");
        ((TextView) mMain.findViewById(R.id.firebase_sign_up_enter_password)).setText("secret1");
        mMain.findViewById(R.id.firebase_sign_up_button).performClick();
        // Sign-in needs a verified e-mail, so the flow waits for the verification mail and marks
        // the address verified before signing in.
        waitFor("signed up", () -> FirebaseAuth.getSentEmailsForTest().contains("verifyEmail:ann@example.com"));
        FirebaseAuth.markEmailVerifiedForTest("ann@example.com");
        ((TextView) mMain.findViewById(R.id.firebase_sign_in_enter_email)).setText("ann@example.com");
        ((TextView) mMain.findViewById(R.id.firebase_sign_in_enter_password)).setText("secret1");
        mMain.findViewById(R.id.firebase_sign_in_button).performClick();
        // Signed in means a local user id is stored and the activity is not in soft logout.
        waitFor("signed in", () -> !LocalUserData.getId().isEmpty() && !mMain.isSoftLogout());
        // Returning the uid lets tests share posts as this user and so own them.
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** userId follows (or unfollows) the user with internalUserId, through the app's server worker. */
    private void follow(String userId, String internalUserId) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // The worker reports completion through the callback, and waitFor polls the flag it sets.
        new ServerWorker().runTaskFollowUser(() -> done.set(true), userId, internalUserId);
        waitFor("follow sent", done::get);
    }

    /** Shares a preset as userId through the app's custom-preset worker: savePreset, upload, status 10. */
    private void share(String userId, String name, boolean withAudio) throws Exception {
        String text;
        try (InputStream in = mMain.getAssets().open("default_presets_config.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first bundled preset serves as a template, made custom and given the post's name,
        // description and author.
        JSONObject json = new JSONArray(text).getJSONObject(0).put("isCustomPreset", "1").put("name", name)
                .put("description", name + " text").put("createdBy", userId);
        PresetConfigInfo info = new PresetConfigInfo();
        info.parseFromJSONObject(json, true);
        CustomPresetsServerWorker worker = new CustomPresetsServerWorker(userId);
        AtomicBoolean saved = new AtomicBoolean();
        worker.sendPresetConfig(info, new PresetConfig(info), () -> saved.set(true));
        waitFor("preset saved", saved::get);
        // The server's answer to the save carries the id that the upload and status calls below
        // need.
        String id = worker.getResultObject().getString("customPresetId");

        File dir = mMain.getCacheDir();
        File zip = new File(dir, "share.zip");
        // The zip holds one 64-byte pad entry; this file, the cover and the audio are overwritten
        // on each call.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pad01.wav"));
            out.write(new byte[64]);
        }
        File cover = new File(dir, "presetCover.png");
        // The cover holds only the first four bytes of a PNG signature.
        Files.write(cover.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        File audio = new File(dir, "audiopreview.wav");
        Files.write(audio.toPath(), new byte[64]);
        AtomicBoolean uploaded = new AtomicBoolean();
        // The worker is reset before its second request.
        worker.reset();
        // An empty audio path uploads no audio preview.
        worker.uploadPresetFiles(id, zip.getPath(), cover.getPath(), withAudio ? audio.getPath() : "",
                () -> uploaded.set(true));
        waitFor("files uploaded", uploaded::get);
        AtomicBoolean completed = new AtomicBoolean();
        // Marking the transfer completed is the last step; only then is the post fully shared.
        worker.sendSetTransferStatus(id, CustomPresetsServerWorker.LDP_PARAMS_TRANSFER_STATUS_COMPLETED,
                () -> completed.set(true));
        waitFor("transfer status set", completed::get);
    }
}
