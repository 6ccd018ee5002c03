// Tests of the app's server workers (user API, custom presets, feed, feed stats, profiles) against the stub server.
package com.calrozo.sellebex24configs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24base.feed.FeedDataSetParser;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.sellebex24presets.PresetConfig;
import com.calrozo.sellebex24presets.PresetConfigInfo;
import com.calrozo.serverlogic.SelleBex24.FeedServerLogic.FeedServerWorker;
import com.calrozo.serverlogic.SelleBex24.FeedServerLogic.FeedStatsServerWorker;
import com.calrozo.serverlogic.SelleBex24.ForeignUserProfileServerLogic.ForeignUserProfileServerWorker;
import com.calrozo.serverlogic.ServerErrorData;
import com.calrozo.serverlogic.ServerWorker.OnTaskCompletedListener;
import com.calrozo.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import sellebex24.calrozo.com.localuserdata.LocalUserData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerWorkersTest {

    /**
     * mServer is started in setUp and stopped in tearDown; mContext is the Robolectric application
     * that the feed and profile workers are built with.
     */
    private StubServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mServer = AppLauncher.startStubServer();
        mContext = RuntimeEnvironment.getApplication();
        // The thread pool is started before any worker runs and recycled in tearDown before the
        // server stops.
        MyThreadPool.init();
    }

    @After
    public void tearDown() {
        MyThreadPool.recycle();
        mServer.stop();
    }

    // ---------- user API (ServerWorker) ----------

    @Test
    public void getUserDataForNewUserIsSignedAndCreatesTheUser() throws Exception {
        // This call creates a user the server has not seen: zero coins, no presets and an empty
        // subscription, and the server's getCoins then gives 0, unlike the -1 it gives for a user
        // never created.
        JSONObject result = getUserData("new-user");
        assertNotNull(result);
        assertEquals("0", result.getString("currentCoins"));
        assertEquals("", result.getString("presetsIds"));
        assertEquals(0, result.getJSONObject("subscription").length());
        assertEquals(0, mServer.getCoins("new-user"));
    }

    @Test
    public void spendCoinsWithoutCoinsGivesError16ThenBuysOnceFunded() throws Exception {
        // The user is created first, then the same worker spends 150 coins on saw_pro_pack twice:
        // with 0 coins the server answers code 16 in an error object, which the worker still
        // returns as a result; after 200 coins are added the second run succeeds and 200 - 150
        // leaves 50.
        getUserData("buyer");
        ServerWorker worker = new ServerWorker();
        worker.setParams("buyer", "150", "", "", "", "", "", "saw_pro_pack");
        JSONObject result = run(worker, ServerWorker.LDP_TASK_SPEND_COINS);
        assertNotNull("code 16 is not a failure", result);
        JSONObject error = result.getJSONObject("error");
        assertEquals("16", error.getString("code"));
        assertEquals("0", error.getString("currentCoins"));

        mServer.addCoins("buyer", 200);
        result = run(worker, ServerWorker.LDP_TASK_SPEND_COINS);
        assertNotNull(worker.getLastExceptionText(), result);
        assertEquals("50", result.getString("currentCoins"));
        assertEquals("saw_pro_pack", result.getString("presetsIds"));
    }

    @Test
    public void unknownPromoCodeIsRefusedAndAddsNothing() throws Exception {
        getUserData("promo-user");
        ServerWorker worker = new ServerWorker();
        // Only the promo code is set; the refusal comes back as status 128 with 0 coins, and the
        // server balance stays 0.
        worker.setParams("promo-user", "", "", "", "", "", "NO-SUCH-CODE", "");
        JSONObject result = run(worker, ServerWorker.LDP_TASK_APPLY_PROMO_CODE);
        assertNotNull(worker.getLastExceptionText(), result);
        assertEquals("128", result.getString("status"));
        assertEquals("0", result.getString("coins"));
        assertEquals(0, mServer.getCoins("promo-user"));
    }

    @Test
    public void requestSignedWithAnotherTokenGetsTheErrorPath() throws Exception {
        // Settings.LDP_SECRET_SERVER_TOKEN is a static value the request is signed with, so
        // changing it fails the server's check: the result is null, the exception text holds "4",
        // and no user is created, as getCoins gives -1.
        Settings.LDP_SECRET_SERVER_TOKEN = "not-the-server-token";
        ServerWorker worker = new ServerWorker();
        worker.setParams("intruder", "", "", "", "", "0", "0", "", "0", "", null);
        assertNull(run(worker, ServerWorker.LDP_TASK_GET_USER_DATA_FIREBASE));
        assertTrue(worker.getLastExceptionText(), worker.getLastExceptionText().contains("\"4\""));
        assertEquals(-1, mServer.getCoins("intruder"));
    }

    // ---------- custom presets (CustomPresetsServerWorker) ----------

    @Test
    public void savedPresetLinkResolvesThroughBranchLookup() throws Exception {
        // The preset config is saved first; its reply holds the id and the link, and after reset
        // the link is looked up with the branch_sdk_live_key string, whose data must name the same
        // id.
        CustomPresetsServerWorker worker = new CustomPresetsServerWorker("author");
        JSONObject saved = savePreset(worker);
        String id = saved.getString("customPresetId");

        AtomicBoolean done = new AtomicBoolean();
        worker.reset();
        worker.getBranchLinkInfoConfig(saved.getString("url"), mContext.getString(
                com.calrozo.sellebex24.R.string.branch_sdk_live_key), () -> done.set(true));
        await(done::get);
        assertEquals(id, worker.getResultObject().getJSONObject("data").getString("custom_preset_id"));
    }

    // ---------- feed, feed stats, profiles (serverlogic) ----------

    @Test
    public void sharedPresetShowsInTheFeedAndParses() throws Exception {
        // After the author shares a preset, a feed request made as the author returns that post
        // first with isCreatedByUser 1, and FeedDataSetParser turns the reply into exactly one
        // item.
        getUserData("author");
        String id = sharePreset("author");
        Result page = new Result();
        new FeedServerWorker(mContext).runTask(FeedServerWorker.TASK_CODE_GET_POSTS_FROM_FEED, page,
                "12", "0", "", "author");
        JSONObject response = page.await();
        JSONObject post = response.getJSONArray("data").getJSONObject(0);
        assertEquals(id, post.getJSONObject("customPreset").getString("id"));
        assertEquals(1, post.getInt("isCreatedByUser"));
        assertEquals(1, new FeedDataSetParser().getDataSetFromJSON(response).size());
    }

    @Test
    public void likePostReplyPassesTheHashCheckAndToggles() throws Exception {
        getUserData("author");
        getUserData("fan");
        sharePreset("author");
        FeedStatsServerWorker stats = new FeedStatsServerWorker(mContext);
        Result like = new Result();
        Result unlike = new Result();
        // the first post of a fresh server has id 1; the worker queues the second request behind the first
        stats.runTask(FeedStatsServerWorker.TASK_LIKE_POST, like, "fan", "1");
        stats.runTask(FeedStatsServerWorker.TASK_LIKE_POST, unlike, "fan", "1");
        // The first reply likes the post, so isLikedByUser is 1 and the count is 1; the second,
        // sent with the same arguments, takes the like back off and the count to 0.
        JSONObject liked = like.await();
        assertEquals(1, liked.getInt("isLikedByUser"));
        assertEquals(1, liked.getInt("countOfLikes"));
        assertEquals(0, unlike.await().getInt("countOfLikes"));
    }

    @Test
    public void profileReplyIsCheckedAgainstTheSignedInUser() throws Exception {
        // The author's internalUserId from its user data names the profile asked for; viewer is
        // then written as the locally signed-in user.
        String authorInternalId = getUserData("author").getString("internalUserId");
        getUserData("viewer");
        signIn("viewer");
        ForeignUserProfileServerWorker worker = new ForeignUserProfileServerWorker(mContext);
        Result ok = new Result();
        worker.runTask(ForeignUserProfileServerWorker.TASK_CODE_GET_USER_PROFILE_DATA, ok, "viewer", authorInternalId);
        assertEquals(authorInternalId, ok.await().getString("internalUserId"));

        // a reply signed for "viewer" while another user is signed in fails the client's hash check
        signIn("someone-else");
        Result mismatch = new Result();
        worker.runTask(ForeignUserProfileServerWorker.TASK_CODE_GET_USER_PROFILE_DATA, mismatch, "viewer", authorInternalId);
        // awaitDone is used here because await would assert that no failure came; the failure
        // message must be the hash check one, and success stays null.
        mismatch.awaitDone();
        assertNull(mismatch.success);
        assertEquals("Hash check has failed", mismatch.failure);
    }

    // ---------- helpers ----------

    private JSONObject getUserData(String userId) throws InterruptedException {
        ServerWorker worker = new ServerWorker();
        // Blank fields make a plain user data request; the exception text becomes the assertion
        // message if the result is null.
        worker.setParams(userId, "", "", "", "", "0", "0", "", "0", "", null);
        JSONObject result = run(worker, ServerWorker.LDP_TASK_GET_USER_DATA_FIREBASE);
        assertNotNull(worker.getLastExceptionText(), result);
        return result;
    }

    /**
     * Runs one task, waits on its completion callback and returns the worker's result object,
     * which the tests expect to be null when the request fails.
     */
    private static JSONObject run(ServerWorker worker, int task) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        worker.runTask(task, () -> done.set(true));
        await(done::get);
        return worker.getResultObject();
    }

    /**
     * Writes userId as the locally signed-in user; commit writes synchronously, so the next worker
     * call already sees it.
     */
    private void signIn(String userId) {
        SharedPreferences.Editor editor = LocalUserData.startDataUpdate();
        LocalUserData.updateUserProfileData(editor, userId, "", "", "", "", "", 0, 0, 0, 0);
        editor.commit();
    }

    /** savePreset with the app's default preset, as the share flow sends a local custom preset config. */
    private JSONObject savePreset(CustomPresetsServerWorker worker) throws Exception {
        // Builds the config as the share flow does: the first entry of the bundled default config,
        // marked custom and named My Beat with a description and fixed dates; isLoadedSuccessfully
        // must be true before sendPresetConfig.
        String text;
        try (InputStream in = mContext.getAssets().open("default_presets_config.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject json = new JSONArray(text).getJSONObject(0);
        json.put("isCustomPreset", "1").put("name", "My Beat").put("description", "shared beat")
                .put("createdDate", "20240101_120000").put("modifiedDate", "20240101_120000");
        PresetConfigInfo info = new PresetConfigInfo();
        info.parseFromJSONObject(json, true);
        assertTrue(info.isLoadedSuccessfully());
        AtomicBoolean done = new AtomicBoolean();
        worker.sendPresetConfig(info, new PresetConfig(info), () -> done.set(true));
        await(done::get);
        assertNotNull(worker.getLastExceptionText(), worker.getResultObject());
        return worker.getResultObject();
    }

    /** The whole share flow: savePreset, uploadPresetFiles, transfer status 10; returns the custom preset id. */
    private String sharePreset(String userId) throws Exception {
        // The upload is a zip with one zero-filled 64-byte pad01.wav entry plus a four-byte cover
        // file; the upload reply must carry data.code 200 before the transfer is marked completed.
        CustomPresetsServerWorker worker = new CustomPresetsServerWorker(userId);
        String id = savePreset(worker).getString("customPresetId");
        File zip = new File(mContext.getCacheDir(), id + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("pad01.wav"));
            out.write(new byte[64]);
        }
        File cover = new File(mContext.getCacheDir(), "presetCover.png");
        Files.write(cover.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        AtomicBoolean uploaded = new AtomicBoolean();
        // reset runs between the save and the upload, as in every share in these tests.
        worker.reset();
        worker.uploadPresetFiles(id, zip.getPath(), cover.getPath(), "", () -> uploaded.set(true));
        await(uploaded::get);
        assertEquals(200, worker.getResultObject().getJSONObject("data").getInt("code"));
        AtomicBoolean completed = new AtomicBoolean();
        worker.sendSetTransferStatus(id, CustomPresetsServerWorker.LDP_PARAMS_TRANSFER_STATUS_COMPLETED,
                () -> completed.set(true));
        await(completed::get);
        return id;
    }

    /** Runs the main looper (where AsyncTask results land) until done, for at most 15 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("server worker did not finish in time", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Collects one reply from the serverlogic workers; each callback stores its value before
     * setting done, and all three fields are volatile, so a poll that sees done also sees success
     * or failure.
     */
    private static final class Result implements OnTaskCompletedListener {
        volatile JSONObject success;
        volatile String failure;
        volatile boolean done;

        @Override
        public void onTaskSuccess(JSONObject serverResponse) {
            success = serverResponse;
            done = true;
        }

        @Override
        public void onTaskFailed(String errorDisplayMessage, ServerErrorData serverErrorData) {
            failure = errorDisplayMessage;
            done = true;
        }

        void awaitDone() throws InterruptedException {
            ServerWorkersTest.await(() -> done);
        }

        /**
         * Waits, asserts that no failure came and returns the reply.
         */
        JSONObject await() throws InterruptedException {
            awaitDone();
            assertNull(failure);
            return success;
        }
    }
}
