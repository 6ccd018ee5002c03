// Pad editor jobs D4-D7: pad properties, onboarding, saving a preset and leaving, from the started app's Edit button.
package com.calrozo.sellebex24base.padsEditor;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24.ShadowDeviceSoundPool;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.fragments.EmptyFragment;
import com.calrozo.sellebex24base.fragments.NewMenuFragment;
import com.calrozo.sellebex24base.fragments.PresetsMenuTest;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.padsViews.DragAndDropViewFlipperLayout;
import com.calrozo.sellebex24base.padsViews.PadsScreenJobsTest;
import com.calrozo.sellebex24presets.PadInfo;
import com.calrozo.sellebex24soundlibrary.SoundPoolPadsPlayer;
import com.calrozo.stubserver.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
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

/**
 * Before each test, setUp goes to the pads screen, opens the editor with the Edit button and
 * closes the onboarding shown on the first opening. Each test then edits pads and follows the
 * change into the player's preset config, the sound pool's recorded playbacks and the files under
 * the custom presets folder, which holds a temp preset folder until a name is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class PadEditorSaveTest {

    private StubServer mServer;
    /**
     * Replaced in the test that starts the app a second time; tearDown releases the player through
     * the shared helper, not through this field.
     */
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = AppLauncher.startStubServer();
        mMain = PadsScreenJobsTest.startToPads();
        mMain.findViewById(R.id.btn_edit_pads).performClick();
        // Advances 300 ms so the editor's fragment transaction finishes before the current
        // fragment is checked.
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
        // Releases the pads player before the server stops, so one test's player does not carry
        // into the next.
        PadsScreenJobsTest.releasePlayer();
        mServer.stop();
    }

    @Test
    public void pitchAndChokeGroupReachConfigAndPlayer() throws Exception {
        SoundPoolPadsPlayer player = mMain.getSoundPoolPadsPlayer();
        // One pitch step from 0 gives 1, and choke button 2 sets group 2. Both land on pad index
        // 0, the pad the editor is acting on here.
        mMain.findViewById(R.id.projects_pitch_add).performClick();
        mMain.findViewById(R.id.projects_button_choke_2).findViewById(R.id.toggle_text_button_clickable_container).performClick();
        AppLauncher.advance(100);

        PadInfo pad = player.getPresetConfig().getPadsInfoArray()[0];
        assertEquals(1, pad.getPitch());
        assertEquals(2, pad.getGroup());
        assertEquals(1, player.getPitch(0));
        // The last playback of pad01.wav used the rate for pitch 1, so the pad was played again
        // after the change at the new rate; 0.001 is the allowed error for the floating-point
        // rate.
        assertEquals(SoundPoolPadsPlayer.getRateFromPitch(1), last(ShadowDeviceSoundPool.playbacks("pad01.wav")).rate, 0.001);
        assertTrue(player.getPresetConfigInfo().hasChanges());

        // Leaving with changes offers to save them.
        mMain.onBackPressed();
        // A back press with unsaved changes shows the save menu while the editor stays current;
        // the string names the condition in a timeout failure.
        AppLauncher.await(mMain, this::saveMenuShown, "save menu");
        assertTrue(mMain.getCurrentFragment() instanceof PadEditor);
    }

    @Test
    public void savedPresetIsWrittenAndReopensFromMyPresets() throws Exception {
        mMain.findViewById(R.id.projects_pitch_add).performClick();
        ((Toolbar) mMain.findViewById(R.id.pad_editor_toolbar)).getMenu().performIdentifierAction(R.id.toolbar_done_button, 0);
        AppLauncher.await(mMain, this::saveMenuShown, "save menu");
        File presets = new File(mMain.getCustomPresetsDir());
        // Before any name is given, the changes are already written to a temp preset folder that
        // holds the pad's sample.
        assertTrue(new File(presets, "tempUnsavedPreset/pad01.wav").isFile());

        // A blank name (trimmed to "", the presets folder itself) and a taken name are refused.
        assertTrue(new File(presets, "Taken").mkdirs());
        // Both names are answered with the already-exists toast, and the save menu and temp folder
        // both stay, so the loop checks that nothing was consumed.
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
        // A successful save leaves the named folder with config, sample and cover, and no temp
        // folder.
        assertFalse(new File(presets, "tempUnsavedPreset").exists());

        // Back leaves the editor; the saved preset is the open one now. After the store preset is opened
        // again from the menu, the My tab opens the saved one from its folder.
        mMain.onBackPressed();
        AppLauncher.advance(300);
        assertTrue(mMain.getCurrentFragment() instanceof EmptyFragment);
        // After leaving, the pads screen shows the saved preset as the open custom preset.
        assertEquals("My Pack", mMain.getCustomPresetConfigInfo().getName());
        openFromMenu(3, "Starter Tones");
        // Opening the downloaded store preset clears the custom preset info, and this wait makes
        // sure that switch finished before My Pack is opened.
        AppLauncher.await(mMain, () -> mMain.getCustomPresetConfigInfo() == null && presetUp(), "store preset loaded");
        openFromMenu(1, "My Pack");
        AppLauncher.await(mMain, () -> presetUp() && "My Pack".equals(mMain.getAudioPlayer().getLoadedPresetName()), "My Pack loaded");
        View pad = mMain.findViewById(R.id.padButton1);
        // Each poll touches the pad again until a playback from the saved folder is recorded,
        // since the first touches may come before the sample is loaded.
        AppLauncher.await(mMain, () -> {
            PadsScreenJobsTest.touch(pad, MotionEvent.ACTION_DOWN, 5);
            PadsScreenJobsTest.touch(pad, MotionEvent.ACTION_UP, 5);
            return ShadowDeviceSoundPool.wasPlayed("My Pack/pad01.wav");
        }, "pad plays the saved sample");
        // The pitch saved in the config is used on reload, so playback uses the same rate as
        // before the save.
        assertEquals(SoundPoolPadsPlayer.getRateFromPitch(1), last(ShadowDeviceSoundPool.playbacks("My Pack/pad01.wav")).rate, 0.001);
    }

    @Test
    public void backLeavesTheEditorAndGivingUpANewPresetBringsBackTheOpenOne() throws Exception {
        // Help shows the onboarding again; back closes it, the next back leaves to the pads screen.
        ((Toolbar) mMain.findViewById(R.id.pad_editor_toolbar)).getMenu().performIdentifierAction(R.id.toolbar_help_button, 0);
        // The help button shows the onboarding again, and back closes it before the editor itself
        // is left.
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
        // The first menu open in a run shows a tutorial, which is closed before the floating
        // button is pressed.
        AppLauncher.closeTutorial(mMain);
        mMain.findViewById(R.id.preset_list_float_action_button).performClick();
        AppLauncher.advance(300);
        ((EditText) mMain.findViewById(R.id.new_preset_dialog_sound_pack_name)).setText("Fresh");
        mMain.findViewById(R.id.new_preset_dialog_create_sound_pack).performClick();
        AppLauncher.advance(500);
        assertTrue(mMain.getCurrentFragment() instanceof PadEditor);
        // The new preset's first pad is empty, so Done refuses to save it with a toast instead of
        // opening the save menu.
        assertTrue(mMain.getSoundPoolPadsPlayer().isPadEmpty(0));
        ((Toolbar) mMain.findViewById(R.id.pad_editor_toolbar)).getMenu().performIdentifierAction(R.id.toolbar_done_button, 0);
        assertEquals(mMain.getString(R.string.custom_preset_cant_save_empty), ShadowToast.getTextOfLatestToast());
        mMain.onBackPressed();
        // Waits until the player has reloaded the previously open preset, shown by pad 0 having a
        // sound again.
        AppLauncher.await(mMain, () -> AppLauncher.presetLoaded(mMain) && !mMain.getSoundPoolPadsPlayer().isPadEmpty(0), "open preset back");
        assertTrue(mMain.getCurrentFragment() instanceof NewMenuFragment);
        assertEquals("Starter Tones", mMain.getSoundPoolPadsPlayer().getPresetConfigInfo().getName());
    }

    @Test
    public void dragSwapsAndDuplicateCopiesPadsInConfigAndPlayer() throws Exception {
        // getCurrentFragment returns the editor as a View, so its pads and drag layout are found
        // inside it.
        View editor = mMain.getCurrentFragment();
        View layout = PadsScreenJobsTest.find(editor, DragAndDropViewFlipperLayout.class);
        View pad1 = editor.findViewById(R.id.padButton1), pad2 = editor.findViewById(R.id.padButton2);
        // Orange is set on pad index 0 while it still holds pad01; drag mode then swaps pads 1 and
        // 2, and duplicate mode copies pad 3 onto pad 4. Toggling duplicate again turns the mode
        // off so later touches play.
        toggle(R.id.projects_button_color_orange);
        toggle(R.id.projects_button_mode_drag_pads);
        drag(layout, pad1, pad2);
        toggle(R.id.projects_button_mode_duplicate);
        drag(layout, editor.findViewById(R.id.padButton3), editor.findViewById(R.id.padButton4));
        toggle(R.id.projects_button_mode_duplicate);
        assertEquals("pad03", mMain.getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray()[3].getFileName());
        // None of the edits played the moved samples; the pad01 count is saved as a baseline
        // because pad01 may already have been played.
        assertFalse(ShadowDeviceSoundPool.wasPlayed("pad02.wav") || ShadowDeviceSoundPool.wasPlayed("pad03.wav"));
        int pad01Plays = ShadowDeviceSoundPool.playbacks("pad01.wav").size();

        // The first pad's view now plays the second's sample, the fourth pad the third's.
        for (View pad : new View[]{pad1, editor.findViewById(R.id.padButton4)}) {
            PadsScreenJobsTest.touch(pad, MotionEvent.ACTION_DOWN, 5);
            PadsScreenJobsTest.touch(pad, MotionEvent.ACTION_UP, 5);
        }
        AppLauncher.advance(200);
        assertEquals(1, ShadowDeviceSoundPool.playbacks("pad02.wav").size());
        assertEquals(1, ShadowDeviceSoundPool.playbacks("pad03.wav").size());
        // An unchanged pad01 count shows the first pad's view no longer plays its old sample.
        assertEquals(pad01Plays, ShadowDeviceSoundPool.playbacks("pad01.wav").size());

        // The saved config holds the first two pads swapped, the orange colour moved with the first pad's sample.
        ((Toolbar) mMain.findViewById(R.id.pad_editor_toolbar)).getMenu().performIdentifierAction(R.id.toolbar_done_button, 0);
        AppLauncher.await(mMain, this::saveMenuShown, "save menu");
        save("Swapped");
        JSONArray pads = new JSONObject(new String(Files.readAllBytes(new File(mMain.getCustomPresetsDir(), "Swapped/presetConfig.json").toPath()))).getJSONArray("padsInfo");
        assertEquals("pad02", pads.getJSONObject(0).getString("filename"));
        assertEquals("pad01", pads.getJSONObject(1).getString("filename"));
        // The colour belongs to the sample, so orange moved with pad01 to index 1.
        assertEquals("orange", pads.getJSONObject(1).getString("color"));
        // The duplicate is saved as a copy of the third pad's sample (pad03_1).
        String copy = pads.getJSONObject(3).getString("filename");
        // The copy gets a new name with the pad03_ prefix and its own wav file in the saved
        // folder.
        assertTrue(copy.startsWith("pad03_") && new File(mMain.getCustomPresetsDir(), "Swapped/" + copy + ".wav").isFile());
    }

    @Test
    public void dontSaveDeletesTheTempPresetAndKeepsTheEditorOpen() throws Exception {
        mMain.findViewById(R.id.projects_pitch_add).performClick();
        ((Toolbar) mMain.findViewById(R.id.pad_editor_toolbar)).getMenu().performIdentifierAction(R.id.toolbar_done_button, 0);
        AppLauncher.await(mMain, this::saveMenuShown, "save menu");
        File temp = new File(mMain.getCustomPresetsDir(), "tempUnsavedPreset");
        assertTrue(temp.isDirectory());
        // Don't save asks for confirmation; its positive button deletes the temp folder, closes
        // the save menu and leaves the editor open.
        mMain.findViewById(R.id.pad_editor_pay_to_save_button_dont_save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.advance(500);
        assertFalse(temp.exists());
        assertFalse(saveMenuShown());
        assertTrue(mMain.getCurrentFragment() instanceof PadEditor);
    }

    @Test
    public void tempPresetLeftByAnEndedRunIsOfferedAndSavedOnTheNextEdit() throws Exception {
        mMain.findViewById(R.id.projects_pitch_add).performClick();
        ((Toolbar) mMain.findViewById(R.id.pad_editor_toolbar)).getMenu().performIdentifierAction(R.id.toolbar_done_button, 0);
        AppLauncher.await(mMain, this::saveMenuShown, "save menu");

        // The app ends here; the next run's Edit offers the temp preset (Save/Delete); Save reopens the save menu.
        mMain = PadsScreenJobsTest.startToPads();
        mMain.findViewById(R.id.btn_edit_pads).performClick();
        AppLauncher.advance(500);
        // The latest dialog is the Save/Delete offer, and the save menu stays hidden until the
        // positive button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !saveMenuShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppLauncher.await(mMain, this::saveMenuShown, "save menu");
        save("Kept");
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(mMain.getCustomPresetsDir(), "Kept/presetConfig.json").toPath())));
        // The saved pad 0 keeps pitch 1 from the earlier run's change.
        assertEquals(1, config.getJSONArray("padsInfo").getJSONObject(0).getInt("pitchValue"));
    }

    private void toggle(int id) throws InterruptedException {
        // Clicks the toggle's inner clickable container, the view that handles taps, then advances
        // 100 ms for the mode change.
        mMain.findViewById(id).findViewById(R.id.toggle_text_button_clickable_container).performClick();
        AppLauncher.advance(100);
    }

    /** Drags pad from onto pad to by touches through the drag layout, as a finger does, then lets the swap animation end. */
    private void drag(View layout, View from, View to) throws InterruptedException {
        // Events use layout coordinates: a pad's screen position minus the layout's, plus 5 px
        // inside its corner. For a layout at y 100 and a pad at y 300 the event y is 205. DOWN
        // goes at the source pad, MOVE and UP at the target, 100 ms apart.
        int[] l = new int[2], a = new int[2], b = new int[2];
        layout.getLocationOnScreen(l);
        from.getLocationOnScreen(a);
        to.getLocationOnScreen(b);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            int[] at = i == 0 ? a : b;
            long now = SystemClock.uptimeMillis();
            // Down time and event time are both now, with meta state 0.
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now, actions[i], at[0] - l[0] + 5, at[1] - l[1] + 5, 0));
            AppLauncher.advance(100);
        }
        AppLauncher.advance(600);
    }

    /** The player has loaded its preset and the loading panel is gone (the load's last step ran). */
    private boolean presetUp() {
        View panel = mMain.findViewById(R.id.open_preset_panel_text);
        // A missing panel counts as gone, so this also holds on screens where the panel was never
        // added.
        return AppLauncher.presetLoaded(mMain) && (panel == null || !panel.isShown());
    }

    private boolean saveMenuShown() {
        View save = mMain.findViewById(R.id.pad_editor_save);
        // The save button existing is not enough; it must also be shown.
        return save != null && save.isShown();
    }

    private boolean onboardingShown() {
        // The onboarding is recognised by its fourth page title, matched as an exact visible text.
        return AppLauncher.visibleTexts(mMain).contains(mMain.getString(R.string.pad_editor_onboarding_title_4));
    }

    /** Names the preset in the save menu and presses Save; Save takes one press per 3 s. */
    private void save(String name) throws InterruptedException {
        // Idling the main looper for 3 s lets a second press in the same test pass the Save
        // throttle, and also runs any pending main-thread tasks.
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
        // Cards bind after the tab is selected, so the test waits until the named card exists
        // before clicking it.
        AppLauncher.await(mMain, () -> PresetsMenuTest.card(mMain, name) != null, name + " card");
        PresetsMenuTest.card(mMain, name).findViewById(R.id.preset_list_item_clickable_view).performClick();
        AppLauncher.advance(400);
    }

    private static ShadowSoundPool.Playback last(List<ShadowSoundPool.Playback> list) {
        // Returns the most recent playback; an empty list throws here.
        return list.get(list.size() - 1);
    }
}
