/*
 * Drives recording on the pads screen and checks what becomes of the take: saved as a 16-bit PCM
 * WAV with real sound, shared through a content Uri, listed, deleted, and kept when given a bad
 * new name. Each test starts the app with startWithStorage, whose media info makes every media
 * source playable. recordTake then plays pad 2 while recording and returns the save dialog that
 * the finished take opens. openRecordsList reads the records screen, and releasePlayer frees the
 * pads player after each test.
 */
package com.calrozo.sellebex24base.views.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calrozo.sellebex24.AppLauncher;
import com.calrozo.sellebex24base.R;
import com.calrozo.sellebex24base.mainActivity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.calrozo.sellebex24base.padsViews.PadsScreenJobsTest.find;
import static com.calrozo.sellebex24base.padsViews.PadsScreenJobsTest.releasePlayer;
import static com.calrozo.sellebex24base.padsViews.PadsScreenJobsTest.startToPads;
import static com.calrozo.sellebex24base.padsViews.PadsScreenJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E1, E2: record from the top bar, save the take as a WAV, see it in the records list, delete it, bad names. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    @After
    public void tearDown() {
        releasePlayer();
    }

    /** As on a device (AppLauncher mounts shared storage): media files playable. */
    private static MainActivity startWithStorage() throws Exception {
        // Every media source is given a 1000 ms duration and no preparation delay, so MediaPlayer
        // calls on the records do not fail for files the shadow knows nothing about.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return startToPads();
    }

    /** Records pad 2 held for 300 ms and returns the save dialog that opens when the take is written. */
    private static SaveShareRecordDialog recordTake(MainActivity main) throws Exception {
        View record = main.findViewById(R.id.btn_record);
        View pad = main.findViewById(R.id.padButton2);
        // Record is pressed, pad 2 held and record pressed again; the shadow clock moves 300 ms
        // while the pad is down, and a real 100 ms sleep also lets wall time pass, so the take
        // holds pad sound.
        record.performClick();
        AppLauncher.idle(50);
        touch(pad, MotionEvent.ACTION_DOWN, 5);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        Thread.sleep(100);
        touch(pad, MotionEvent.ACTION_UP, 5);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        record.performClick();
        // The save dialog opens only after the take is written, so the loop polls up to 200 times,
        // each moving the shadow clock 50 ms and idling, which allows 10 s of shadow time before
        // assertNotNull fails.
        SaveShareRecordDialog dialog = null;
        for (int i = 0; i < 200 && dialog == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            AppLauncher.idle(50);
            dialog = find(main.getWindow().getDecorView(), SaveShareRecordDialog.class);
        }
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Opens the records screen from the menu and returns the file names of the rows laid out, so a
     * long list may not be read whole.
     */
    private static List<String> openRecordsList(MainActivity main) throws Exception {
        main.findViewById(R.id.btn_menu_container).performClick();
        AppLauncher.idle(300);
        main.getNavigationView().getMenu().performIdentifierAction(R.id.navigation_view_records, 0);
        AppLauncher.idle(300);
        RecyclerView list = main.findViewById(R.id.records_recycler_view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.records_filename);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    @Test
    public void savedTakeIsWavWithPadSoundAndListed() throws Exception {
        MainActivity main = startWithStorage();
        // Starting must not have shown the cant_start_record toast, or no take could be made.
        assertFalse(ShadowToast.showedToast(main.getString(R.string.cant_start_record)));
        SaveShareRecordDialog dialog = recordTake(main);
        // The dialog offers "Starter Tones 1" as the title, and Done saves the take under that
        // name plus .wav.
        assertEquals("Starter Tones 1", ((TextView) dialog.findViewById(R.id.dialog_save_record_track_title)).getText().toString());
        dialog.findViewById(R.id.dialog_save_record_button_done).performClick();
        AppLauncher.idle(100);

        File saved = new File(main.getSoundPoolPadsPlayer().getRecordDirectoryPath(), "Starter Tones 1.wav");
        // WAV fields are little-endian; the checks assume the 44-byte header, where the data chunk
        // directly follows the fmt chunk.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(saved.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(wav.array(), 8, 4, "US-ASCII"));
        // Format code 1 at offset 20 means PCM, offset 34 holds 16 bits per sample, and the data
        // chunk size sits at 40.
        assertEquals(1, wav.getShort(20));
        assertEquals(16, wav.getShort(34));
        int dataSize = wav.getInt(40);
        // The RIFF size counts the file after its first 8 bytes, that is 36 header bytes plus
        // data: 88200 data bytes give 88236, and the data must fit inside the file.
        assertEquals(36 + dataSize, wav.getInt(4));
        assertTrue(dataSize > 0 && 44 + dataSize <= wav.capacity());
        // Each 16-bit sample from offset 44 is read and its absolute value kept as peak; a peak
        // above 1000 shows the take holds the pad's sound rather than silence.
        int peak = 0;
        for (int i = 44; i < 44 + dataSize; i += 2) {
            peak = Math.max(peak, Math.abs(wav.getShort(i)));
        }
        assertTrue("peak " + peak, peak > 1000);

        assertTrue(openRecordsList(main).contains("Starter Tones 1.wav"));
    }

    @Test
    public void shareAudioSendsSavedTakeThroughFileProvider() throws Exception {
        MainActivity main = startWithStorage();
        recordTake(main).findViewById(R.id.dialog_save_record_share_audio).performClick();
        AppLauncher.idle(100);

        // The app may send the ACTION_SEND intent bare or wrapped in a chooser; both are accepted
        // by unwrapping EXTRA_INTENT.
        Intent send = shadowOf(main).getNextStartedActivity();
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content Uri rather than a file Uri shows the take is shared through the FileProvider,
        // and the file must stay on disk after sharing.
        assertEquals("content", uri.getScheme());
        assertTrue(uri.getPath().endsWith("/Starter Tones 1.wav"));
        assertTrue(new File(main.getSoundPoolPadsPlayer().getRecordDirectoryPath(), "Starter Tones 1.wav").isFile());
    }

    @Test
    public void deleteRemovesRecordFromListAndDisk() throws Exception {
        MainActivity main = startWithStorage();
        // Done saves the take; openRecordsList idles before reading the list, so the saved take is
        // listed.
        recordTake(main).findViewById(R.id.dialog_save_record_button_done).performClick();
        File saved = new File(main.getSoundPoolPadsPlayer().getRecordDirectoryPath(), "Starter Tones 1.wav");
        assertTrue(openRecordsList(main).contains(saved.getName()));

        RecyclerView list = main.findViewById(R.id.records_recycler_view);
        View row = null;
        // The loop stops at the first row whose name matches; the list was just checked to contain
        // it, so row is set.
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.records_filename);
            row = name != null && name.getText().toString().equals(saved.getName()) ? list.getChildAt(i) : null;
        }
        row.findViewById(R.id.records_list_delete_button).performClick();
        AppLauncher.idle(50);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling 300 ms after the delete dialog's positive button lets both the file and its row
        // go.
        AppLauncher.idle(300);

        assertFalse(saved.exists());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.records_filename);
            assertFalse(name != null && name.getText().toString().equals(saved.getName()));
        }
    }

    @Test
    public void renameToEmptyOrBadNameShowsSaveError() throws Exception {
        MainActivity main = startWithStorage();
        SaveShareRecordDialog dialog = recordTake(main);
        TextView title = dialog.findViewById(R.id.dialog_save_record_track_title);
        String error = main.getString(R.string.save_file_error);

        // An empty name and one with a slash are each tried in a fresh round: the toast record is
        // cleared and the shadow clock moved 3.1 s on, then the title is edited through
        // EnterTextDialog.
        for (String bad : new String[] {"", "a/b"}) {
            ShadowToast.reset();
            ShadowSystemClock.advanceBy(Duration.ofMillis(3100));
            dialog.findViewById(R.id.dialog_save_record_edit_title_button).performClick();
            AppLauncher.idle(50);
            EnterTextDialog enter = find(main.getWindow().getDecorView(), EnterTextDialog.class);
            ((EditText) enter.findViewById(R.id.dialog_enter_text_edit_text)).setText(bad);
            enter.findViewById(R.id.dialog_enter_text_save_button).performClick();
            AppLauncher.idle(50);
            // Either bad name gives the save_file_error toast and leaves the title unchanged;
            // Cancel closes the entry dialog so the next round opens a new one.
            assertEquals(error, ShadowToast.getTextOfLatestToast());
            assertEquals("Starter Tones 1", title.getText().toString());
            enter.findViewById(R.id.dialog_enter_text_cancel_button).performClick();
            AppLauncher.idle(50);
        }
    }
}
