// Tests of the feed's YouTube duration lookup (FeedPostView): ISO 8601 durations from the stub's YouTube API to the shown label.
package com.calrozo.sellebex24base.feed;

import android.app.Activity;

import com.calrozo.myutillibrary.valuesChache.ValuesCache;
import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Checks how the feed turns each video's ISO 8601 duration from the stub YouTube API into a
 * minutes:seconds label. startServer copies the stub data into a temporary folder, adds an
 * hour-long video and one with a non-ISO duration, and points a new stub server at that copy
 * through a system property. The test binds four FeedPostViews to one FeedPostController, which
 * shares the durations cache and a callback that collects invalidated post ids. It then idles
 * until three posts are invalidated and no lookup is pending, and checks each label and the bad
 * video's outcome.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedVideoDurationTest {

    /**
     * A fresh folder for each test, removed afterwards, so the edited stub data never reaches the
     * checked-in copy.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
        // System properties are JVM-wide, so clearing this lets later tests run on the default
        // stub data.
        System.clearProperty("stubserver.data");
    }

    /** The stub's data with two more videos: an hour long one and one whose duration is not ISO 8601. */
    private void startServer() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        Path from = Paths.get("stubs/server/data");
        // Files.walk yields a directory before its contents, so each directory is created before
        // files are copied into it.
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved as a string, so the mirrored tree keeps the same
                // layout under the temporary folder.
                Path to = data.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path youtube = data.resolve("youtube.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(youtube), "UTF-8"));
        // Entries under "videos" are keyed by video id; "PT1H" is one hour with no minutes or
        // seconds.
        json.getJSONObject("videos").put("stubVideoHour", new JSONObject().put("duration", "PT1H"))
                .put("stubVideoBad", new JSONObject().put("duration", "one minute"));
        Files.write(youtube, json.toString().getBytes("UTF-8"));
        // Set before the server starts, so the server serves the edited copy rather than the
        // checked-in data.
        System.setProperty("stubserver.data", data.toString());
        server = AppLauncher.startStubServer();
    }

    @Test
    public void videoPostsShowTheirDurationAndABadOneIsRetriedLater() throws Exception {
        startServer();
        Activity activity = AppLauncher.launch(30000);
        assertTrue(activity instanceof MainActivity);

        // getCache maps a post id to its label; getRequests holds lookups still in flight, and
        // both are read after the wait.
        ValuesCache<String, String, Runnable> durations = new ValuesCache<>();
        Set<String> invalidated = new HashSet<>();
        // Each invalidated post id goes into the set, which is how the test counts the posts that
        // got a label.
        FeedPostController controller = new FeedPostController((MainActivity) activity, null, durations,
                new ValuesCache<String, String, Runnable>(), invalidated::add);
        // Pairs of post id and video id; p2 and p4 use the two videos added in startServer.
        String[][] posts = {{"p1", "stubVideo01"}, {"p2", "stubVideoHour"}, {"p3", "stubVideo03"}, {"p4", "stubVideoBad"}};
        for (String[] p : posts) {
            FeedPost post = new FeedPost();
            post.initForSinglePostView(p[0], "someone", null, null);
            post.videoPreview = p[1];
            FeedPostView view = new FeedPostView(activity);
            view.setPost(post, controller);
            // Binding the view is what starts the duration lookup for the post's video.
            view.updateDataViews(null);
        }

        long end = System.currentTimeMillis() + 15000;
        // Waits for both conditions, because an invalidation can arrive before the last request
        // has been removed; the 15 s deadline keeps a hang from blocking the run.
        while ((invalidated.size() < 3 || !durations.getRequests().isEmpty()) && System.currentTimeMillis() < end) {
            AppLauncher.idle(50);
        }
        // the three found are rebound; the bad one is not, which would ask again at once
        assertEquals(3, invalidated.size());
        assertEquals("01:05", durations.getCache().get("p1"));
        // One hour becomes "60:00": whole hours are folded into minutes rather than shown as a
        // separate field.
        assertEquals("60:00", durations.getCache().get("p2"));
        assertEquals("00:45", durations.getCache().get("p3"));
        // no label for the bad one, and no request left behind, so the next bind asks again
        assertFalse(durations.getCache().containsKey("p4"));
        // An empty request list, together with no cached label, is what lets a later bind of p4
        // start a new lookup.
        assertTrue(durations.getRequests().isEmpty());
    }
}
