// Tests of the pad editor's crop job (WavFileCropper) on real WAV files written and read with wavfiletools.WavFile.
package com.calrozo.sellebex24base.padsEditor;

import android.content.Context;

import com.calrozo.sellebex24base.R;
import com.calrozo.wavfiletools.WavFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Each test crops a generated source on the cropper's own thread, waits for it, then checks the
 * result flag, the error message and the target file.
 */
@RunWith(RobolectricTestRunner.class)
public class WavFileCropperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts calls of the completion callback; each test expects exactly one, including on
     * failure.
     */
    private final AtomicInteger completions = new AtomicInteger();
    /**
     * Holds an exception thrown on the cropper's thread, which would otherwise not fail the JUnit
     * test.
     */
    private final AtomicReference<Throwable> crash = new AtomicReference<>();

    /** Left channel of source frame f; the right channel is its negative. */
    private static int sample(long f) {
        return (int) (f % 20000);
    }

    /** A 2 s stereo 16-bit 44100 Hz source, as the editor's imported sounds are. */
    private File source() throws Exception {
        File file = tmp.newFile("source.wav");
        // 88200 frames at 44100 Hz is 2 s.
        int frames = 88200;
        WavFile wav = WavFile.newWavFile(file, 2, frames, 16, 44100);
        int[][] buf = new int[2][frames];
        for (int f = 0; f < frames; f++) {
            buf[0][f] = sample(f);
            buf[1][f] = -sample(f);
        }
        wav.writeFrames(buf, frames);
        wav.close();
        return file;
    }

    private WavFileCropper crop(File src, float start, float stop, float volume, boolean reverse, File target)
            throws Exception {
        // The two zero arguments pass through unchanged. Start and stop are in seconds and volume
        // is a factor. The thread is joined for up to 20 s, then must have ended without a crash
        // and with one completion.
        WavFileCropper cropper = new WavFileCropper(src.getAbsolutePath(), context);
        cropper.setUncaughtExceptionHandler((t, e) -> crash.set(e));
        cropper.cropWavFile(start, stop, 0f, 0f, volume, reverse, target.getAbsolutePath(),
                completions::incrementAndGet, "default");
        cropper.join(20000);
        assertFalse(cropper.isAlive());
        assertNull(crash.get());
        assertEquals(1, completions.get());
        return cropper;
    }

    private static int[][] read(File file) throws Exception {
        WavFile wav = WavFile.openWavFile(file, false, true);
        // The output keeps the source format: stereo, 44100 Hz, 16 valid bits.
        assertEquals(2, wav.getNumChannels());
        assertEquals(44100, wav.getSampleRate());
        assertEquals(16, wav.getValidBits());
        int n = (int) wav.getNumFrames();
        int[][] buf = new int[2][n];
        assertEquals(n, wav.readFrames(buf, n));
        wav.close();
        return buf;
    }

    @Test
    public void cropWritesTheSpanWithVolumeToTheTargetName() throws Exception {
        File target = new File(tmp.getRoot(), "pad.wav");
        // 0.5 s to 1.0 s at half volume; the halved samples are compared with a tolerance of 1 for
        // rounding.
        WavFileCropper cropper = crop(source(), 0.5f, 1.0f, 0.5f, false, target);

        assertTrue(cropper.getResultState());
        // No .tmp file may remain next to the target.
        assertFalse(new File(target.getPath() + ".tmp").exists());
        int[][] out = read(target);
        // frames 22050 .. 44098: (stop * rate - 1) - start * rate
        assertEquals(22049, out[0].length);
        for (int i : new int[]{0, 1023, 1024, 11000, 22048}) {
            assertEquals(sample(22050 + i) / 2.0, out[0][i], 1.0);
            assertEquals(-sample(22050 + i) / 2.0, out[1][i], 1.0);
        }
    }

    @Test
    public void reversedCropPlaysTheSpanBackwards() throws Exception {
        File target = new File(tmp.getRoot(), "rev.wav");
        WavFileCropper cropper = crop(source(), 0.5f, 1.0f, 1f, true, target);

        assertTrue(cropper.getResultState());
        assertFalse(new File(target.getPath() + "_reversed.tmp").exists());
        int[][] out = read(target);
        // the reversal drops the cropped file's last frame (22049 frames cropped, 22048 reversed)
        assertEquals(22048, out[0].length);
        for (int i : new int[]{0, 1023, 1024, 20000, 22047}) {
            // i = 0 maps to source frame 44097 and i = 22047 to frame 22050, so the span reads
            // backwards.
            assertEquals(sample(22050 + 22047 - i), out[0][i], 1.0);
            assertEquals(-sample(22050 + 22047 - i), out[1][i], 1.0);
        }
    }

    @Test
    public void spanLongerThanTheLimitIsRefused() throws Exception {
        File target = new File(tmp.getRoot(), "long.wav");
        // A 5.7 s span is refused before any output: the result is false, with the too-long
        // message and no target file.
        WavFileCropper cropper = crop(source(), 0f, 5.7f, 1f, false, target);

        assertFalse(cropper.getResultState());
        assertEquals(context.getString(R.string.sample_is_too_long), cropper.getErrorMessage());
        assertFalse(target.exists());
    }

    @Test
    public void unreadableSourceReportsOnceWithoutCrashing() throws Exception {
        File bad = tmp.newFile("bad.wav");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            // Text bytes with no WAV structure make the read fail.
            out.write("not a wave file at all, just text".getBytes("US-ASCII"));
        }
        File target = new File(tmp.getRoot(), "none.wav");
        WavFileCropper cropper = crop(bad, 0f, 1f, 1f, false, target);

        assertFalse(cropper.getResultState());
        // Only the message prefix is compared, the format string filled with an empty parameter,
        // since the rest depends on the failure.
        assertTrue(cropper.getErrorMessage().startsWith(context.getString(R.string.wav_read_error_param, "")));
        assertFalse(target.exists());
    }
}
