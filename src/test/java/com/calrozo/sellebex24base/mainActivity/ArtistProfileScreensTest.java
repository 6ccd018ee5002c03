// A7, I3: with artist profiles switched on, the artists config, playlist and tracks come from the stub server to screens 13, 14, 15.
package com.calrozo.sellebex24base.mainActivity;

import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.ArtistProfileFragment;
import com.calrozo.sellebex24base.fragments.ArtistSoundCloudListFragment;
import com.calrozo.sellebex24base.fragments.ArtistVideoFeedFragment;
import com.calrozo.sellebex24base.fragments.PreviewPresetFragment;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistRealmObject;
import com.calrozo.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import io.realm.Realm;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArtistProfileScreensTest {

    private StubServer mServer;

    @Before
    public void setUp() throws Exception {
        // The flag is static, so it outlives this test; tearDown sets it back to true, otherwise
        // later tests in the same JVM would still run with artist profiles on.
        VersionConfig.NO_ARTIST_PROFILE = false;
        mServer = AppLauncher.startStubServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
        // This runs after the server stops, and it runs even when an assertion failed, so the flag
        // is reset on every path.
        VersionConfig.NO_ARTIST_PROFILE = true;
    }

    /**
     * Polls up to 100 times with 100 ms of idling between checks, which is about 10 s at most, and
     * returns at once if the condition already holds. The final assert fails the test if the
     * condition never became true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppLauncher.idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Joins every text reported as visible, one per line, so one contains call can check a whole
     * screen and a failed assert can print all of it.
     */
    private static String texts(MainActivity main) {
        return String.join("\n", AppLauncher.visibleTexts(main));
    }

    @Test
    public void previewArtistButtonOpensProfileWithToursVideoAndTracks() throws Exception {
        // Both waits must pass before the preview is opened: the pads need a loaded preset, and
        // the artist record named SelleBex must already be in the default Realm.
        MainActivity main = (MainActivity) AppLauncher.launch(30000);
        waitFor(() -> AppLauncher.presetLoaded(main));
        waitFor(() -> Realm.getDefaultInstance().where(ArtistRealmObject.class).equalTo("name", "SelleBex").findFirst() != null);

        main.moveToPresetPreviewFragment("1");
        // Each click is followed by 200 ms of idling so the fragment transaction has run before
        // the current fragment is checked.
        AppLauncher.idle(200);
        assertTrue(main.getCurrentFragment() instanceof PreviewPresetFragment);
        main.findViewById(R.id.preset_preview_artist_info_button).performClick();
        AppLauncher.idle(200);
        assertTrue(main.getCurrentFragment() instanceof ArtistProfileFragment);

        // The track and video titles arrive asynchronously, so the test waits for them and then
        // checks the other profile texts in a single snapshot.
        waitFor(() -> texts(main).contains("Tone one") && texts(main).contains("SelleBex live"));
        String shown = texts(main);
        assertTrue(shown, shown.contains("Loopback Hall"));
        assertTrue(shown, shown.contains("Makes plain tones."));
        // the soundpacks tab lists the artist's presets (its adapter is built without custom presets)
        main.findViewById(R.id.fragment_profile_button_soundpacks).performClick();
        AppLauncher.idle(200);
        // The missing profile text shows that the profile tab's content was replaced, not just
        // covered by the soundpacks list.
        assertTrue(texts(main), texts(main).contains("Starter Tones") && !texts(main).contains("Loopback Hall"));
        // Switches back to the profile tab so the video section's more button can be clicked.
        main.findViewById(R.id.fragment_profile_button_profile).performClick();

        main.findViewById(R.id.profile_video_more_button).performClick();
        AppLauncher.idle(200);
        assertTrue(main.getCurrentFragment() instanceof ArtistVideoFeedFragment);
        waitFor(() -> texts(main).contains("SelleBex live"));

        main.onBackPressed();
        AppLauncher.idle(200);
        // One wait covers two things: the profile fragment coming back and its track list showing
        // again, both needed before its SoundCloud more button is clicked.
        waitFor(() -> main.getCurrentFragment() instanceof ArtistProfileFragment && texts(main).contains("Tone two"));
        main.findViewById(R.id.fragment_profile_soundcloud_section_more).performClick();
        AppLauncher.idle(200);
        assertTrue(main.getCurrentFragment() instanceof ArtistSoundCloudListFragment);
        waitFor(() -> texts(main).contains("Tone two"));
    }
}
