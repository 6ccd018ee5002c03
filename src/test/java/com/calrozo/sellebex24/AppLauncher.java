/*
 * Runs the app under Robolectric the way a device launch would, and gives tests ways to wait on
 * it. launch builds the launch intent's activity through an ActivityController. It then keeps
 * idling the main looper, following each activity the current top starts inside the app's package,
 * until the visible texts stay the same or the real-time limit runs out. idle and idleUntil run
 * posted main-thread work at the looper's current time, while advance and await also move the
 * looper clock so delayed work fires. visibleTexts feeds both the settle check and every failure
 * message. The tests shown call startStubServer first, then launch.
 */
package com.calrozo.sellebex24;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calrozo.sellebex24base.fragments.store.StoreSpecialOfferFragment;
import com.calrozo.sellebex24base.mainActivity.MainActivityBase;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.stubserver.StubServer;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the manifest's launcher activity as the system would and follows the activities it starts. */
public final class AppLauncher {

    private AppLauncher() {
    }

    /** Starts the stub server and points the app's server settings at it. */
    public static StubServer startStubServer() throws Exception {
        StubServer server = StubServer.start(null);
        ((MainApplication) RuntimeEnvironment.getApplication()).applyServerSettings(server.getBaseUrl());
        return server;
    }

    /** Starts the launcher and every activity started after it; returns the top one once the screen is stable. */
    public static Activity launch(long timeoutMs) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry supplies an intent whose component names the activity
        // class that start loads.
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), timeoutMs);
    }

    /** Same, from the given intent to the launcher activity (extras, action and data as the system passes them). */
    public static Activity launch(Intent intent, long timeoutMs) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the launch special offer counts as shown today unless the test stored when it last showed
        if (!PreferenceManager.getDefaultSharedPreferences(context).contains(StoreSpecialOfferFragment.lastDisplayTime)) {
            // commit, not apply, so the value is stored before the first activity starts and reads
            // it.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong(StoreSpecialOfferFragment.lastDisplayTime, System.currentTimeMillis()).commit();
        }
        // Pools can survive from earlier tests, so their playbacks are dropped here; playbacks and
        // wasPlayed then count only what this launch plays.
        ShadowDeviceSoundPool.forgetPlaybacks();
        // shared storage mounted, as on a device (the host starts with it removed)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity top = start(intent);
        // The deadline is real time, and running out of it does not fail; the current top is
        // returned as it is.
        long end = System.currentTimeMillis() + timeoutMs;
        String last = null;
        int stable = 0;
        // Each round idles at least 250 ms, and the first round always resets the count because
        // last starts null. A settled screen therefore ends after about nine rounds, roughly 2.25
        // s.
        while (System.currentTimeMillis() < end && stable < 8) {
            idle(250);
            // getNextStartedActivity removes the intent from the shadow's queue, so each start is
            // followed once. Intents for other packages are taken off the queue and dropped here.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(context.getPackageName())) {
                // Only the new activity's starts are watched from now on; the previous one is left
                // as it is, and the settle count restarts.
                top = start(next);
                stable = 0;
                continue;
            }
            String texts = String.join("\n", visibleTexts(top));
            stable = texts.equals(last) ? stable + 1 : 0;
            last = texts;
        }
        return top;
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // setup takes the activity through create, start, postCreate, resume and visible, as a
        // system launch would.
        controller.setup();
        return controller.get();
    }

    /** Runs posted main-thread work while background threads go on for real. */
    public static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each round runs whatever the main looper has due, then sleeps so background threads
            // can finish and post their results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // A final pass runs what background threads posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs main-looper work, advancing its clock, while background threads run, for ms of real time. */
    public static void advance(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each round moves the looper clock 20 ms but sleeps only 10 ms, so looper time runs
            // ahead of real time. advance(20) usually makes two rounds, about 40 ms of looper
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** The player has loaded its preset; false while a new load has released the previous player. */
    public static boolean presetLoaded(MainActivityBase main) {
        // The pads player is checked first because it is null while a reload is under way.
        return main.getSoundPoolPadsPlayer() != null && main.getAudioPlayer().isPresetLoaded();
    }

    /** Runs main-looper work without moving its clock until done holds; fails naming what and the screen's texts after timeoutMs. */
    public static void idleUntil(Activity activity, BooleanSupplier done, String what, long timeoutMs) throws InterruptedException {
        // There are at most timeoutMs / 100 rounds of at least 100 ms each: 15000 gives up to 150
        // rounds, and anything under 100 gives none, leaving only the final check.
        for (long i = 0; i < timeoutMs / 100 && !done.getAsBoolean(); i++) {
            idle(100);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError(what + "; screen: " + visibleTexts(activity));
        }
    }

    /** Advances until done holds; fails naming what and the screen's texts after 40 s. */
    public static void await(Activity activity, BooleanSupplier done, String what) throws InterruptedException {
        // A fixed 40 s real-time limit applies. Unlike idleUntil, each step moves the looper
        // clock, so work posted with a delay also runs.
        long end = System.currentTimeMillis() + 40000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what + " not reached in time: " + visibleTexts(activity));
            }
            advance(20);
        }
    }

    /**
     * Texts come in depth-first view-tree order, trimmed, with blank ones left out.
     */
    public static List<String> visibleTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Only the visibility flag counts: a hidden parent drops its whole subtree, but alpha and
        // position are not checked.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Picks the item with itemId in the popup menu shown last, then idles ms. */
    public static void pickPopupItem(int itemId, long ms) throws InterruptedException {
        // The latest popup window's content is taken to be a ListView whose adapter items are
        // MenuItems, as a popup menu shows them.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                // The click goes through the list's item listener with no row view, at the
                // matching position.
                list.performItemClick(null, i, 0);
                idle(ms);
                return;
            }
        }
        throw new AssertionError("popup item not shown");
    }

    /** Closes a tutorial overlay as a user does, with back, when one shows. */
    public static void closeTutorial(Activity activity) {
        // Back is pressed only while a tutorial shows, so a screen without one is not navigated
        // away from.
        if (((MainApplication) activity.getApplication()).getTutorialWorker().isTutorialVisible()) {
            activity.onBackPressed();
        }
    }
}
