// Pad editor sound jobs from the started app: D1 load a sound onto a pad, D2 record the microphone, D3 edit a sample,
// D6 a new preset's first save and its after-saved card.
package com.calrozo.sellebex24base.padsEditor;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24.ShadowDeviceAudioRecord;
import com.calrozo.sellebex24.ShadowDeviceSoundPool;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;
import com.calrozo.sellebex24base.padsViews.PadsScreenJobsTest;
import com.calrozo.sellebex24base.views.dialogs.EnterTextDialog;
import com.calrozo.wavfiletools.WavFile;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PadEditorSoundTest {

    /**
     * The activity started on the pads screen in openEditor.
     */
    private MainActivity main;
    /**
     * The editor under test. newPresetWithALoadedSoundSavesAndShowsTheAfterSavedCard replaces it
     * with the editor of a new preset.
     */
    private PadEditor editor;

    @Before
    public void openEditor() throws Exception {
        // Pre-listening prepares each file in the host's MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        main = PadsScreenJobsTest.startToPads();
        main.findViewById(R.id.btn_edit_pads).performClick();
        idle();
        // The editor is found by type anywhere in the window's view tree, not by id.
        editor = PadsScreenJobsTest.find(main.getWindow().getDecorView(), PadEditor.class);
        assertNotNull(editor);
    }

    @After
    public void tearDown() {
        PadsScreenJobsTest.releasePlayer();
    }

    @Test
    public void loadedSoundPlaysOnThePad() throws Exception {
        showLoadSoundTab();
        tapRow(main.getString(R.string.downloaded_presets));
        tapRow("Starter Tones");
        tapRow("pad06.wav");
        clickLoad();
        // The pad's file name drops the .wav extension. The wait ends when pad 0 points at pad06.
        waitFor(() -> "pad06".equals(padFileName()));

        tapPad();
        // The sound-pool shadow records played sample names, which shows the loaded file is what
        // sounds.
        assertTrue(ShadowDeviceSoundPool.wasPlayed("pad06.wav"));
    }

    @Test
    public void newPresetWithALoadedSoundSavesAndShowsTheAfterSavedCard() throws Exception {
        // Two back presses leave the editor and then the pads screen.
        main.onBackPressed();
        main.onBackPressed();
        AppLauncher.idle(300);
        main.findViewById(R.id.btn_menu_container).performClick();
        AppLauncher.idle(300);
        AppLauncher.closeTutorial(main);
        main.findViewById(R.id.preset_list_float_action_button).performClick();
        idle();
        ((TextView) main.findViewById(R.id.new_preset_dialog_sound_pack_name)).setText("Fresh");
        main.findViewById(R.id.new_preset_dialog_create_sound_pack).performClick();
        waitFor(() -> main.getCurrentFragment() instanceof PadEditor);
        editor = (PadEditor) main.getCurrentFragment();

        // 8820 frames at 44100 Hz is 0.2 s.
        writeWav(new File(Environment.getExternalStorageDirectory(), "kick.wav"), 8820);
        showFileSystem();
        tapRow("kick.wav");
        clickLoad();
        waitFor(() -> "kick".equals(padFileName()));
        ((Toolbar) main.findViewById(R.id.pad_editor_toolbar)).getMenu().performIdentifierAction(R.id.toolbar_done_button, 0);
        // The save button appears only after done is pressed.
        waitFor(() -> main.findViewById(R.id.pad_editor_save) != null && main.findViewById(R.id.pad_editor_save).isShown());
        // Save takes one press per 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ((TextView) main.findViewById(R.id.pad_editor_pay_to_save_pack_name)).setText("Fresh");
        main.findViewById(R.id.pad_editor_save).performClick();
        View afterSaved = main.findViewById(R.id.projects_after_preset_saved_view);
        waitFor(afterSaved::isShown);
        assertNotNull(findText(afterSaved, "Fresh"));
        // The saved preset's folder holds the loaded sample under its own name.
        assertTrue(new File(main.getCustomPresetsDir(), "Fresh/kick.wav").isFile());

        main.findViewById(R.id.after_preset_saved_button_got_it).performClick();
        // Got it loads the saved preset with kick on pad 0.
        waitFor(() -> AppLauncher.presetLoaded(main) && "kick".equals(
                main.getSoundPoolPadsPlayer().getPresetConfig().getPadsInfoArray()[0].getFileName()));
        // Tab 1 is the presets menu's My tab.
        assertEquals(1, ((TabLayout) main.getMenuFragment().findViewById(R.id.preset_list_type_selector)).getSelectedTabPosition());
    }

    @Test
    public void microphoneRecordingIsSavedAsWavAndLoadsOntoThePad() throws Exception {
        // 30000 stereo frames are fed before the source runs dry.
        int frames = 30000;
        AtomicBoolean drained = new AtomicBoolean();
        ShadowDeviceAudioRecord.source = new ShadowAudioRecord.AudioRecordSource() {
            int fed = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // drained becomes true only on a read that starts with every frame already fed, so
                // the wait below ends after the recorder has read past the data.
                drained.set(fed == frames);
                // Whole stereo frames only, as a device's AudioRecord returns.
                int n = Math.min(size / 2, frames - fed);
                for (int i = 0; i < n; i++, fed++) {
                    // The pattern is the same as writeWav's: left f % 20000, right its negation,
                    // so both channels and their order can be checked.
                    data[offset + 2 * i] = (short) (fed % 20000);
                    data[offset + 2 * i + 1] = (short) -(fed % 20000);
                }
                // The count is returned in shorts, two per frame.
                return 2 * n;
            }
        };
        showLoadSoundTab();
        tapRow(main.getString(R.string.mic_record_menu_title));
        PadEditorSoundRecordView recorder = PadsScreenJobsTest.find(editor, PadEditorSoundRecordView.class);
        View recordButton = recorder.findViewById(R.id.pad_editor_record_sound_record_button);
        // The first press only asks for the microphone.
        recordButton.performClick();
        // The microphone is asked for first; the system's answer resumes the recording.
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, ask.requestedPermissions);
        shadowOf((Application) main.getApplicationContext()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not deliver the permission answer itself, so the grant is set and the
        // callback is called by hand.
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(drained::get);
        // A second press stops the recording.
        recordButton.performClick();
        // The play button becomes clickable once the file is written.
        waitFor(() -> recorder.mPlayButton.isClickable());

        int[][] wav = readWav(new File(recorder.mWavFilePath));
        // Every fed frame reached the file; none were dropped or padded.
        assertEquals(frames, wav[0].length);
        // The checks cover the first frame, the last frame and an adjacent pair in between.
        for (int f : new int[]{0, 5511, 5512, 29999}) {
            assertEquals(f % 20000, wav[0][f]);
            assertEquals(-(f % 20000), wav[1][f]);
        }
        apply(recorder);
        String name = recorder.mCroppedWavName.getText().toString();
        // The recording's file name, as shown in the recorder, must become pad 0's file.
        waitFor(() -> name.equals(padFileName()));
        tapPad();
        assertTrue(ShadowDeviceSoundPool.wasPlayed(name + ".wav"));
    }

    @Test
    public void cropAndReverseInTheSoundEditorGiveTheSelectedFramesBackwards() throws Exception {
        editor.findViewById(R.id.projects_sound_editor_open_current_pad_button).performClick();
        waitFor(() -> PadsScreenJobsTest.find(editor, PadEditorLoadSoundView.class) != null);
        PadEditorLoadSoundView view = PadsScreenJobsTest.find(editor, PadEditorLoadSoundView.class);
        idle();
        int[][] source = readWav(new File(view.mWavFilePath));
        WaveformView waveform = view.mWaveformView;
        // The right handle is dragged to the middle, and reset must undo that.
        drag(waveform.findViewById(R.id.projects_right_selector_touchable_view), waveform.getWidth() / 2f);
        view.mResetButton.performClick();
        // At 44100 Hz there are 44.1 frames per ms. A full 8820-frame file gives an end of 200 ms.
        assertEquals((int) (source[0].length / 44.1f), waveform.getSelectionTimeEndMs());
        drag(waveform.findViewById(R.id.projects_left_selector_touchable_view), waveform.getWidth() / 4f);
        // This selects the middle half of the waveform.
        drag(waveform.findViewById(R.id.projects_right_selector_touchable_view), waveform.getWidth() * 3 / 4f);
        view.mCropButton.performClick();
        view.mReverseButton.performClick();
        idle();
        int start = (int) (waveform.getSelectionTimeStartMs() * 44.1f);
        // The ms values are turned back into frames, truncating. 100 ms gives frame 4410.
        int end = (int) (waveform.getSelectionTimeEndMs() * 44.1f);
        view.mChangeSoundNameButton.performClick();
        idle();
        // The rename dialog is found by type in the window, not under the editor.
        EnterTextDialog dialog = PadsScreenJobsTest.find(main.getWindow().getDecorView(), EnterTextDialog.class);
        ((TextView) dialog.findViewById(R.id.dialog_enter_text_edit_text)).setText("cut");
        dialog.findViewById(R.id.dialog_enter_text_save_button).performClick();
        idle();
        apply(view);
        waitFor(() -> "cut".equals(padFileName()));

        // The applied sound is written into the preset's own folder as cut.wav.
        int[][] out = readWav(new File(editor.getSharedState().customPresetPath, "cut.wav"));
        // The crop runs from the selection's first frame to one before its last; the reversal drops one more.
        assertEquals(end - start - 2, out[0].length, 1);
        for (int i : new int[]{0, out[0].length / 2, out[0].length - 1}) {
            // The output is the kept frames reversed. Output frame 0 equals source frame start +
            // length - 1.
            assertEquals(source[0][start + out[0].length - 1 - i], out[0][i]);
        }
    }

    @Test
    @Config(qualifiers = "w321dp")
    public void soundEditorDrawsTheWaveformOnAScreenOfOddWidth() throws Exception {
        // An odd width ends in a half bar (2 px bars); opening the editor draws it without running past the line buffer.
        editor.findViewById(R.id.projects_sound_editor_open_current_pad_button).performClick();
        waitFor(() -> PadsScreenJobsTest.find(editor, PadEditorLoadSoundView.class) != null);
        idle();
        // At Robolectric's default density one dp is one pixel, so the waveform spans the full 321
        // px.
        assertEquals(321, PadsScreenJobsTest.find(editor, PadEditorLoadSoundView.class).mWaveformView.getWidth());
    }

    @Test
    public void soundEditorPlayButtonShowsPlayAgainWhenStopped() throws Exception {
        editor.findViewById(R.id.projects_sound_editor_open_current_pad_button).performClick();
        waitFor(() -> PadsScreenJobsTest.find(editor, PadEditorLoadSoundView.class) != null);
        TextView play = PadsScreenJobsTest.find(editor, PadEditorLoadSoundView.class).mPlayButton;
        idle();
        play.performClick();
        // While playing, the button reads Stop, and after stopping it reads Play again.
        assertEquals(main.getString(R.string.button_stop), play.getText().toString());
        play.performClick();
        assertEquals(main.getString(R.string.button_play), play.getText().toString());
    }

    @Test
    public void tooLongFileOpensTheTrimViewWithTheLengthMessage() throws Exception {
        // 7 × 44100 frames is a 7 s file.
        writeWav(new File(Environment.getExternalStorageDirectory(), "long.wav"), 7 * 44100);
        showFileSystem();
        tapRow("long.wav");
        clickLoad();
        waitFor(() -> PadsScreenJobsTest.find(editor, PadEditorLoadSoundView.class) != null);
        idle();

        assertNotNull(findText(main.getWindow().getDecorView(), main.getString(R.string.max_wav_length_overlay_message)));
        // Pad 0 keeps its earlier file; the long file is not loaded.
        assertEquals("pad01", padFileName());
    }

    private String padFileName() {
        // Only pad 0 is read; pad 0 is padButton1, the pad the tests tap.
        return editor.getPresetConfig().getPadsInfoArray()[0].getFileName();
    }

    private void tapPad() throws InterruptedException {
        View pad = editor.findViewById(R.id.padButton1);
        // The touch is at x 5 inside the pad, and the 100 ms idle afterwards lets the playback
        // run.
        PadsScreenJobsTest.touch(pad, MotionEvent.ACTION_DOWN, 5);
        PadsScreenJobsTest.touch(pad, MotionEvent.ACTION_UP, 5);
        AppLauncher.idle(100);
    }

    private void showLoadSoundTab() {
        ((TabLayout) editor.findViewById(R.id.pad_editor_screen_toggle)).getTabAt(1).select();
        idle();
    }

    private void showFileSystem() {
        showLoadSoundTab();
        tapRow(main.getString(R.string.browse_filesystem));
    }

    private void tapRow(String text) {
        FileChooserTree list = editor.findViewById(R.id.projects_file_chooser);
        // Rows are laid out lazily, so each position is scrolled into view until the text appears
        // or every position has been tried.
        for (int i = 0; findText(list, text) == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
        }
        View row = findText(list, text);
        assertNotNull(text, row);
        // The text's ancestors are walked up to the row's clickable container, which receives the
        // touches.
        while (row.getId() != R.id.file_chooser_tree_list_item_clickable_container) {
            row = (View) row.getParent();
        }
        PadsScreenJobsTest.touch(row, MotionEvent.ACTION_DOWN, 5);
        PadsScreenJobsTest.touch(row, MotionEvent.ACTION_UP, 5);
        idle();
    }

    /** The Load button of the selected row. */
    private void clickLoad() {
        for (View v : all(editor)) {
            // Each row has a Load button. Only the one whose parent is visible belongs to the
            // selected row.
            if (v.getId() == R.id.file_chooser_tree_load_button && ((View) v.getParent()).getVisibility() == View.VISIBLE) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no Load button");
    }

    private void apply(EditSoundViewBase view) {
        Toolbar toolbar = view.findViewById(R.id.load_sound_toolbar);
        // The done item must be visible before it is pressed; it appears only once there is
        // something to apply.
        assertTrue(toolbar.getMenu().findItem(R.id.toolbar_done_button).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.toolbar_done_button, 0);
        idle();
    }

    private static void drag(View handle, float x) {
        PadsScreenJobsTest.touch(handle, MotionEvent.ACTION_DOWN, x);
        // Down, move and up all happen at the same x, which places the handle there.
        PadsScreenJobsTest.touch(handle, MotionEvent.ACTION_MOVE, x);
        PadsScreenJobsTest.touch(handle, MotionEvent.ACTION_UP, x);
        idle();
    }

    private static void idle() {
        // This runs every main-looper task due within one second of fake time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This polls up to 100 rounds of 100 ms. The final assert reports a condition that never
        // came true.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppLauncher.idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<View> all(View v) {
        // This is a pre-order list of the view and all its descendants, so findText returns the
        // topmost match.
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static View findText(View root, String text) {
        for (View v : all(root)) {
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
                return v;
            }
        }
        return null;
    }

    /** A stereo 16-bit 44100 Hz WAV (the editor takes stereo files) whose frame f holds f % 20000, right negated. */
    private static void writeWav(File file, int frames) throws Exception {
        // This writes 2 channels, 16-bit, at 44100 Hz; the values stay under 20000, within the
        // 16-bit range.
        WavFile wav = WavFile.newWavFile(file, 2, frames, 16, 44100);
        int[][] buf = new int[2][frames];
        for (int f = 0; f < frames; f++) {
            buf[0][f] = f % 20000;
            buf[1][f] = -(f % 20000);
        }
        wav.writeFrames(buf, frames);
        wav.close();
    }

    private static int[][] readWav(File file) throws Exception {
        WavFile wav = WavFile.openWavFile(file, true, true);
        // The long frame count is cast to int, enough for the test files here.
        int n = (int) wav.getNumFrames();
        int[][] buf = new int[wav.getNumChannels()][n];
        wav.readFrames(buf, n);
        wav.close();
        return buf;
    }
}
