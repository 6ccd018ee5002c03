/*
 * Launches the app to the pads screen and checks scene flipping, a pad released during a scene
 * change, a looped pad with an edited pattern and the held pitch slider. Each is judged by the
 * playback records in ShadowDeviceSoundPool. startToPads releases any leftover
 * SoundPoolPadsPlayer, launches, then polls until the preset is loaded. tearDown releases the
 * player again after every test. The static helpers startToPads, releasePlayer, touch and find are
 * shared with the pad editor tests.
 */
package com.calrozo.sellebex24base.padsViews;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24.ShadowDeviceSoundPool;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowViewGroup;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** B2-B5: scene switch, a loop with an edited pattern, pitch slider with hold, all from the started app. */
@RunWith(RobolectricTestRunner.class)
public class PadsScreenJobsTest {

    public static MainActivity startToPads() throws Exception {
        releasePlayer();
        MainActivity main = (MainActivity) AppLauncher.launch(30000);
        // Polls up to 100 rounds of 100 ms and does not assert the load, so a caller can go on
        // with no preset loaded.
        for (int i = 0; i < 100 && !AppLauncher.presetLoaded(main); i++) {
            AppLauncher.idle(100);
        }
        // Lets the screen's first frames and layout passes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main;
    }

    /** The player is a process-wide singleton; a test's end stands for the process ending, as between app runs. */
    @After
    public void tearDown() {
        releasePlayer();
    }

    public static void releasePlayer() {
        // There is no instance if the app never started, and then nothing is released.
        if (SoundPoolPadsPlayer.getExistingInstanceNoReload() != null) {
            SoundPoolPadsPlayer.getExistingInstanceNoReload().recycle(true);
        }
    }

    public static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Sends a single-pointer event at (x, 5) in the view's own coordinates, with down time
        // equal to event time. It goes straight to the view, not through its parents.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 5, 0));
    }

    static void tap(View view) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN, 5);
        touch(view, MotionEvent.ACTION_UP, 5);
        // Gives the tap 50 ms of idling before the caller checks results.
        AppLauncher.idle(50);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sceneButtonFlipsScenesBothWays() throws Exception {
        MainActivity main = startToPads();
        ViewFlipper flipper = main.findViewById(R.id.flipperScenes);
        int first = flipper.getDisplayedChild();

        clickVisibleSceneButton(main);
        // 1 - first flips between children 0 and 1.
        assertEquals(1 - first, flipper.getDisplayedChild());
        clickVisibleSceneButton(main);
        assertEquals(first, flipper.getDisplayedChild());
    }

    /** Runs the real ViewAnimator: Robolectric's shadow flips with no animation, so a scene transition would never end. */
    @Implements(ViewAnimator.class)
    public static class AnimatedViewAnimator extends ShadowViewGroup {
    }

    @Test
    @Config(shadows = AnimatedViewAnimator.class)
    public void padReleasedDuringSceneTransitionPlaysAgain() throws Exception {
        // Pad 1 pressed before a scene switch and released while the switch animates gets its release,
        // so pressing it again after switching back plays it again.
        MainActivity main = startToPads();
        AppLauncher.closeTutorial(main);
        ViewFlipper flipper = main.findViewById(R.id.flipperScenes);
        // Starts from child 0 so every run begins on the same scene.
        if (flipper.getDisplayedChild() != 0) {
            clickVisibleSceneButton(main);
        }
        View sliding = main.findViewById(R.id.pad_touch_events_interceptor), pad = main.findViewById(R.id.padButton1);
        int[] s = new int[2], p = new int[2];
        sliding.getLocationOnScreen(s);
        pad.getLocationOnScreen(p);
        // Converts the pad's centre from screen positions to the interceptor's coordinates,
        // because the events go to the interceptor.
        float x = p[0] - s[0] + pad.getWidth() / 2f, y = p[1] - s[1] + pad.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
        // Earlier playbacks are counted first, so only this test's presses are compared.
        int before = ShadowDeviceSoundPool.playbacks("pad01.wav").size();

        sliding.dispatchTouchEvent(down);
        View a = main.findViewById(R.id.btn_scene_a);
        (a.getVisibility() == View.VISIBLE ? a : main.findViewById(R.id.btn_scene_b)).performClick();
        sliding.dispatchTouchEvent(up);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clickVisibleSceneButton(main);
        sliding.dispatchTouchEvent(down);
        sliding.dispatchTouchEvent(up);
        // Exactly two: the press before the switch and the press after switching back.
        assertEquals(2, ShadowDeviceSoundPool.playbacks("pad01.wav").size() - before);
    }

    private static void clickVisibleSceneButton(MainActivity main) {
        View a = main.findViewById(R.id.btn_scene_a);
        (a.getVisibility() == View.VISIBLE ? a : main.findViewById(R.id.btn_scene_b)).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void loopWithEditedPatternPlaysOnItsSteps() throws Exception {
        MainActivity main = startToPads();
        // With loop mode on, tapping pad 1 makes its pattern editor button visible.
        main.findViewById(R.id.btn_loop).performClick();
        tap(main.findViewById(R.id.padButton1));
        View editorButton = main.findViewById(R.id.btnShowPatternEditor1);
        assertEquals(View.VISIBLE, editorButton.getVisibility());

        touch(editorButton, MotionEvent.ACTION_DOWN, 5);
        // Holding the press for the long-click duration plus 10 ms opens the pattern editor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                main.getResources().getInteger(R.integer.ldp_pattern_long_click_show_pattern_editor_duration) + 10));
        PatternEditorView editor = find(main.getWindow().getDecorView(), PatternEditorView.class);
        assertNotNull(editor);
        // Pad 1 starts on pattern 1 (step 1 only); step 5 is added, and tempo raised by one.
        View point5 = editor.findViewWithTag("point5");
        touch(point5, MotionEvent.ACTION_DOWN, 5);
        touch(point5, MotionEvent.ACTION_UP, 5);
        int bpm = main.getSoundPoolPadsPlayer().getPresetConfig().getBpm();
        touch(editor.findViewById(R.id.btnIncrementTempo), MotionEvent.ACTION_DOWN, 5);
        touch(editor.findViewById(R.id.btnIncrementTempo), MotionEvent.ACTION_UP, 5);
        assertEquals(bpm + 1, main.getSoundPoolPadsPlayer().getPresetConfig().getBpm());
        editor.findViewById(R.id.pattern_editor_button_done).performClick();
        AppLauncher.idle(50);
        assertNull(find(main.getWindow().getDecorView(), PatternEditorView.class));

        // One sequencer point lasts 120 / bpm / 8 s; step the clock through one whole bar.
        long point = (long) (120.0f / (bpm + 1) * (1.0f / 8) * 1000);
        int before = ShadowDeviceSoundPool.playbacks("pad01.wav").size();
        for (int i = 0; i < 16; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(point));
            // Allows 50 ms of real time between clock advances.
            Thread.sleep(50);
        }
        AppLauncher.idle(50);
        assertEquals(2, ShadowDeviceSoundPool.playbacks("pad01.wav").size() - before);
    }

    @Test
    public void heldPitchSliderChangesPlaybackRate() throws Exception {
        MainActivity main = startToPads();
        View slider = main.findViewById(R.id.top_menu_pitch_slider_view);
        View pad = main.findViewById(R.id.padButton2);
        main.findViewById(R.id.top_menu_slider_hold_button).performClick();

        // Three quarters of the slider's width is expected to give a rate of 1.5, within 0.02.
        float x = slider.getWidth() * 0.75f;
        touch(slider, MotionEvent.ACTION_DOWN, x);
        touch(slider, MotionEvent.ACTION_UP, x);
        tap(pad);
        assertEquals(1.5f, last(ShadowDeviceSoundPool.playbacks("pad02.wav")).rate, 0.02f);

        // Turning hold off again returns the next press to a rate of 1.0.
        main.findViewById(R.id.top_menu_slider_hold_button).performClick();
        tap(pad);
        assertEquals(1.0f, last(ShadowDeviceSoundPool.playbacks("pad02.wav")).rate, 0.001f);
    }

    private static ShadowSoundPool.Playback last(List<ShadowSoundPool.Playback> list) {
        // Returns the latest playback; it throws on an empty list.
        return list.get(list.size() - 1);
    }
}
