// Tests of the artists config update (ArtistProfileWorker) against the stub server: upsert by id into Realm, rollback on a bad config.
package com.calrozo.sellebex24configs.artistsProfileEngine;

import android.app.Activity;
import android.os.Looper;

import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24configs.AppStructure;
import com.calrozo.sellebex24configs.util.RealmGsonParser;
import com.calrozo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Both tests start from the same setUp state, a Realm holding only artist 9 and a private copy of
 * the server's artists config, and then rewrite that copy between calls to update().
 */
@RunWith(RobolectricTestRunner.class)
public class ArtistProfileWorkerTest {

    /**
     * JUnit deletes this folder after each test, so a config rewritten by one test never reaches
     * the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private File artistsConfig;
    private ArtistProfileWorker worker;
    /**
     * Running total of started updates; update() compares it with the executor's completed-task
     * count, which grows over the whole test, so it relies on each startArtistsProfileUpdate
     * putting exactly one task on the primary executor.
     */
    private int updates;

    @Before
    public void setUp() throws Exception {
        // the stub server reads its data per request, here from a copy of its artists config the test can change
        artistsConfig = new File(tmp.newFolder("data", "config"), "artists_config.json");
        Files.copy(Paths.get("stubs/server/data/config/artists_config.json"), artistsConfig.toPath());
        // Points the stub server at tmp/data, whose config/artists_config.json is the copy made
        // above.
        System.setProperty("stubserver.data", new File(tmp.getRoot(), "data").getPath());
        server = AppLauncher.startStubServer();
        // The pool must exist before the worker submits its task; tearDown recycles it after each
        // test.
        MyThreadPool.init();

        // a profile stored by an earlier run, so the worker keeps the table instead of seeding it
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // All four artist tables are emptied so rows left by an earlier test cannot change the
        // counts asserted below.
        realm.where(ArtistRealmObject.class).findAll().deleteAllFromRealm();
        realm.where(ArtistToursRealmObject.class).findAll().deleteAllFromRealm();
        realm.where(ArtistDescrRealmObject.class).findAll().deleteAllFromRealm();
        realm.where(RealmArtistString.class).findAll().deleteAllFromRealm();
        // Artist 9 is not in the server's config, so its absence after the first update shows that
        // an update drops stored ids the config no longer lists instead of only upserting.
        realm.copyToRealmOrUpdate(RealmGsonParser.getDefaultGsonBuilder(9)
                .fromJson("{\"id\": 9, \"name\": \"Earlier\"}", ArtistRealmObject.class));
        realm.commitTransaction();

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // These callbacks get empty bodies; only the worker's config update is exercised here.
        worker = new ArtistProfileWorker(new AppStructure(activity, null) {
            public void loadPresetAndLesson(String presetId, String lessonId) { }
            public void addDownloadedPresetToFeedbackWorker() { }
            public void cancelLoadingPresetIntoSoundPool() { }
            public void notifyPresetDownloadDialogOnError(String errorMessage) { }
            public void showMenu(int menuType, Object... params) { }
            public void onIsAdsRemovedValueReceived() { }
            protected void crashlyticsSetString(String key, String value) { }
        });
    }

    @After
    public void tearDown() {
        MyThreadPool.recycle();
        server.stop();
        System.clearProperty("stubserver.data");
    }

    /** Runs one update as the app starts it and waits until its task has finished. */
    private void update() throws Exception {
        worker.startArtistsProfileUpdate();
        updates++;
        // Fails the test after 15 seconds instead of looping forever when the task never
        // completes.
        long end = System.currentTimeMillis() + 15000;
        while (MyThreadPool.getPrimaryExecutor().getCompletedTaskCount() < updates) {
            assertTrue("update did not finish", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // the main thread sees the new Realm version once its looper has run
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives null when no artist has that id.
     */
    private static ArtistRealmObject artist(int id) {
        return Realm.getDefaultInstance().where(ArtistRealmObject.class).equalTo("id", id).findFirst();
    }

    private static int count(Class<?> c) {
        return Realm.getDefaultInstance().where(c).findAll().size();
    }

    @Test
    public void updatesReplaceTheStoredArtistsOneRowPerId() throws Exception {
        update();
        assertEquals(1, count(ArtistRealmObject.class));
        assertNull(artist(9));
        assertEquals("SelleBex", artist(1).getName());
        assertEquals("Makes plain tones.", artist(1).getDescr().getEn());
        assertEquals(1, Realm.getDefaultInstance().where(ArtistToursRealmObject.class).equalTo("artistId", 1).findAll().size());

        // Id 2 appears twice: the later entry wins, giving two rows rather than three and the name
        // Second v2; artist 1 lists no tours here, so its earlier tour row is removed, not kept.
        Files.write(artistsConfig.toPath(), ("[{\"id\": 1, \"name\": \"SelleBex Live\", \"descr\": {\"en\": \"New\"}},"
                + " {\"id\": 2, \"name\": \"Second\"}, {\"id\": 2, \"name\": \"Second v2\"}]").getBytes("UTF-8"));
        update();
        assertEquals(2, count(ArtistRealmObject.class));
        assertEquals("SelleBex Live", artist(1).getName());
        assertEquals("New", artist(1).getDescr().getEn());
        assertEquals("Second v2", artist(2).getName());
        assertEquals(0, count(ArtistToursRealmObject.class));
    }

    @Test
    public void badConfigRollsBackToTheStoredArtists() throws Exception {
        update();
        // the first artist parses and is stored, the second has no id
        Files.write(artistsConfig.toPath(), "[{\"id\": 3, \"name\": \"Third\"}, {\"name\": \"No id\"}]".getBytes("UTF-8"));
        // Artist 3 parses before the id-less entry fails, so the asserts below show the whole
        // update is undone, not just the entries after the failure: artist 1, its descr and its
        // one tour stay as the first update left them.
        update();

        assertEquals(1, count(ArtistRealmObject.class));
        assertNull(artist(3));
        assertEquals("SelleBex", artist(1).getName());
        assertEquals("Makes plain tones.", artist(1).getDescr().getEn());
        assertEquals(1, count(ArtistToursRealmObject.class));
        assertEquals(1, count(ArtistDescrRealmObject.class));

        // the worker can write again after the rollback
        Files.write(artistsConfig.toPath(), "[{\"id\": 3, \"name\": \"Third\"}]".getBytes("UTF-8"));
        // This config lists only artist 3, so artist 1 is removed and the count stays at 1.
        update();
        assertEquals("Third", artist(3).getName());
        assertEquals(1, count(ArtistRealmObject.class));
    }
}
