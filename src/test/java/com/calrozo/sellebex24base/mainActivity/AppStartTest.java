/*
 * Launches the app from its launcher, waits for the default preset, then checks the pads screen
 * and that one touch on a pad plays only that pad's sample. Both tests go through startToPads,
 * which polls instead of failing itself, so each test's own assertions report a preset that never
 * loaded.
 */
package com.calrozo.sellebex24base.mainActivity;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24.CustomMainActivity;
import com.calrozo.sellebex24.ShadowDeviceSoundPool;
import com.calrozo.sellebex24base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A1, B1: the app starts from its launcher to the pads screen with the default preset, and a pad plays. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Checks at most 100 times with idle(100) between checks, and returns even if the preset never
     * loads.
     */
    private static MainActivity startToPads() throws Exception {
        Activity activity = AppLauncher.launch(30000);
        // The launcher must open CustomMainActivity, which the cast below then treats as a
        // MainActivity.
        assertTrue(activity instanceof CustomMainActivity);
        MainActivity main = (MainActivity) activity;
        for (int i = 0; i < 100 && !AppLauncher.presetLoaded(main); i++) {
            AppLauncher.idle(100);
        }
        return main;
    }

    @Test
    public void launcherOpensPadsScreenWithDefaultPreset() throws Exception {
        MainActivity main = startToPads();

        assertTrue(AppLauncher.presetLoaded(main));
        assertEquals("Starter Tones", main.getAudioPlayer().getLoadedPresetName());
        assertEquals(View.VISIBLE, main.findViewById(R.id.padButton1).getVisibility());
        assertFalse(AppLauncher.visibleTexts(main).toString().contains("%"));
    }

    @Test
    public void touchingPadPlaysItsSample() throws Exception {
        MainActivity main = startToPads();
        View pad = main.findViewById(R.id.padButton2);

        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN and then ACTION_UP 50 later, both at (5, 5) in the pad's own coordinates,
        // make a single tap.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppLauncher.idle(100);

        // pad03.wav is checked too, so a touch on pad 2 must not play its neighbour's sample.
        assertTrue(ShadowDeviceSoundPool.wasPlayed("pad02.wav"));
        assertFalse(ShadowDeviceSoundPool.wasPlayed("pad03.wav"));
    }
}
