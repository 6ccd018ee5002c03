// Pad editor jobs D4-D7: pad properties, onboarding, saving a preset and leaving, from the started app's Edit button.
package com.calrozo.sellebex24base.padsEditor;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24.ShadowDeviceSoundPool;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.EmptyFragment;
import com.calrozo.sellebex24base.fragments.NewMenuFragment;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.mainActivity.MainApplication;
import com.calrozo.sellebex24base.padsViews.PadsScreenJobsTest;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;
import com.calrozo.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PadEditorSaveTest {

    private StubServer mServer;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = StubServer.start(null);
        ((MainApplication) RuntimeEnvironment.getApplication()).applyServerSettings(mServer.getBaseUrl());
        mMain = PadsScreenJobsTest.startToPads();
        mMain.findViewById(R.id.btn_edit_pads).performClick();
        AppLauncher.advance(300);
        assertTrue(mMain.getCurrentFragment() instanceof PadEditor);
        // The first opening shows the editor's onboarding; back closes it and the editor stays.
        assertTrue(onboardingShown());
        mMain.onBackPressed();
        assertFalse(onboardingShown());
        assertTrue(mMain.getCurrentFragment() instanceof PadEditor);
    }

    @After
    public void tearDown() {
        PadsScreenJobsTest.releasePlayer();
        mServer.stop();
    }

    @Test
    public void pitchAndChokeGroupReachConfigAndPlayer() throws Exception {
        SoundPoolPadsPlayer player = mMain.getSoundPoolPadsPlayer();
        mMain.findViewById(R.id.projects_pitch_add).performClick();
        mMain.findViewById(R.id.projects_button_choke_2).findViewById(R.id.toggle_text_button_clickable_container).performClick();
        AppLauncher.advance(100);

        PadInfo pad = player.getPresetConfig().getPadsInfoArray()[0];
        assertEquals(1, pad.getPitch());
        assertEquals(2, pad.getGroup());
        assertEquals(1, player.getPitch(0));
        assertEquals(SoundPoolPadsPlayer.getRateFromPitch(1), last(ShadowDeviceSoundPool.playbacks("pad01.wav")).rate, 0.001);
        assertTrue(player.getPresetConfigInfo().hasChanges());

        // Leaving with changes offers to save them.
        mMain.onBackPressed();
        AppLauncher.await(mMain, this::saveMenuShown, "save menu");
        assertTrue(mMain.getCurrentFragment() instanceof PadEditor);
    }

    @Test
    public void savedPresetIsWrittenAndReopensFromMyPresets() throws Exception {
        mMain.findViewById(R.id.projects_pitch_add).performClick();
        ((Toolbar) mMain.findViewById(R.id.pad_editor_toolbar)).getMenu().performIdentifierAction(R.id.toolbar_done_button, 0);
        AppLauncher.await(mMain, this::saveMenuShown, "save menu");
        File presets = new File(mMain.getCustomPresetsDir());
        assertTrue(new File(presets, "tempUnsavedPreset/pad01.wav").isFile());

        // A blank name (trimmed to "", the presets folder itself) and a taken name are refused.
        assertTrue(new File(presets, "Taken").mkdirs());
        for (String refused : new String[]{"  ", "Taken"}) {
            save(refused);
            assertEquals(mMain.getString(R.string.dialog_save_project_already_exists), ShadowToast.getTextOfLatestToast());
            assertTrue(saveMenuShown() && new File(presets, "tempUnsavedPreset").isDirectory());
        }
        save("My Pack");
        File saved = new File(presets, "My Pack");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(saved, "presetConfig.json").toPath())));
        assertEquals("My Pack", config.getString("name"));
        assertTrue(new File(saved, "pad01.wav").isFile() && new File(saved, "presetCover.png").isFile());
        assertFalse(new File(presets, "tempUnsavedPreset").exists());

        // Back leaves the editor; the saved preset is the open one now. After the store preset is opened
        // again from the menu, the My tab opens the saved one from its folder.
        mMain.onBackPressed();
        AppLauncher.advance(300);
        assertTrue(mMain.getCurrentFragment() instanceof EmptyFragment);
        assertEquals("My Pack", mMain.getCustomPresetConfigInfo().getName());
        openFromMenu(3, "Starter Tones");
        AppLauncher.await(mMain, () -> mMain.getCustomPresetConfigInfo() == null && presetUp(), "store preset loaded");
        openFromMenu(1, "My Pack");
        AppLauncher.await(mMain, () -> "My Pack".equals(mMain.getAudioPlayer().getLoadedPresetName()) && presetUp(), "My Pack loaded");
        View pad = mMain.findViewById(R.id.padButton1);
        AppLauncher.await(mMain, () -> {
            PadsScreenJobsTest.touch(pad, MotionEvent.ACTION_DOWN, 5);
            PadsScreenJobsTest.touch(pad, MotionEvent.ACTION_UP, 5);
            return ShadowDeviceSoundPool.wasPlayed("My Pack/pad01.wav");
        }, "pad plays the saved sample");
        assertEquals(SoundPoolPadsPlayer.getRateFromPitch(1), last(ShadowDeviceSoundPool.playbacks("My Pack/pad01.wav")).rate, 0.001);
    }

    @Test
    public void backLeavesTheEditorAndGivingUpANewPresetBringsBackTheOpenOne() throws Exception {
        // Help shows the onboarding again; back closes it, the next back leaves to the pads screen.
        ((Toolbar) mMain.findViewById(R.id.pad_editor_toolbar)).getMenu().performIdentifierAction(R.id.toolbar_help_button, 0);
        assertTrue(onboardingShown());
        mMain.onBackPressed();
        assertFalse(onboardingShown());
        mMain.onBackPressed();
        AppLauncher.advance(300);
        assertTrue(mMain.getCurrentFragment() instanceof EmptyFragment);

        // A new preset from the menu starts with empty pads and can't be saved so; back returns to the menu
        // with the open preset's pads back in the player.
        mMain.findViewById(R.id.btn_menu_container).performClick();
        AppLauncher.advance(300);
        AppLauncher.closeTutorial(mMain);
        mMain.findViewById(R.id.preset_list_float_action_button).performClick();
        AppLauncher.advance(300);
        ((EditText) mMain.findViewById(R.id.new_preset_dialog_sound_pack_name)).setText("Fresh");
        mMain.findViewById(R.id.new_preset_dialog_create_sound_pack).performClick();
        AppLauncher.advance(500);
        assertTrue(mMain.getCurrentFragment() instanceof PadEditor);
        assertTrue(mMain.getSoundPoolPadsPlayer().isPadEmpty(0));
        ((Toolbar) mMain.findViewById(R.id.pad_editor_toolbar)).getMenu().performIdentifierAction(R.id.toolbar_done_button, 0);
        assertEquals(mMain.getString(R.string.custom_preset_cant_save_empty), ShadowToast.getTextOfLatestToast());
        mMain.onBackPressed();
        AppLauncher.await(mMain, () -> mMain.getAudioPlayer().isPresetLoaded() && !mMain.getSoundPoolPadsPlayer().isPadEmpty(0), "open preset back");
        assertTrue(mMain.getCurrentFragment() instanceof NewMenuFragment);
        assertEquals("Starter Tones", mMain.getSoundPoolPadsPlayer().getPresetConfigInfo().getName());
    }

    /** The player has loaded its preset and the loading panel is gone (the load's last step ran). */
    private boolean presetUp() {
        View panel = mMain.findViewById(R.id.open_preset_panel_text);
        return mMain.getAudioPlayer().isPresetLoaded() && (panel == null || !panel.isShown());
    }

    private boolean saveMenuShown() {
        View save = mMain.findViewById(R.id.pad_editor_save);
        return save != null && save.isShown();
    }

    private boolean onboardingShown() {
        return AppLauncher.visibleTexts(mMain).contains(mMain.getString(R.string.pad_editor_onboarding_title_4));
    }

    /** Names the preset in the save menu and presses Save; Save takes one press per 3 s. */
    private void save(String name) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((EditText) mMain.findViewById(R.id.pad_editor_pay_to_save_pack_name)).setText(name);
        mMain.findViewById(R.id.pad_editor_save).performClick();
        AppLauncher.advance(200);
    }

    /** Opens the presets menu from the pads screen and taps the named card on tab 1 (my) or 3 (downloaded). */
    private void openFromMenu(int tab, String name) throws InterruptedException {
        mMain.findViewById(R.id.btn_menu_container).performClick();
        AppLauncher.advance(300);
        AppLauncher.closeTutorial(mMain);
        ((TabLayout) mMain.findViewById(R.id.preset_list_type_selector)).getTabAt(tab).select();
        AppLauncher.await(mMain, () -> card(name) != null, name + " card");
        card(name).findViewById(R.id.preset_list_item_clickable_view).performClick();
        AppLauncher.advance(400);
    }

    private View card(String name) {
        ViewGroup list = mMain.findViewById(R.id.preset_list_recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.preset_list_item_title);
            if (title != null && name.equals(title.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static ShadowSoundPool.Playback last(List<ShadowSoundPool.Playback> list) {
        return list.get(list.size() - 1);
    }
}
