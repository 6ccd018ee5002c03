// Tests of preset sample loading as SoundPoolPadsPlayer does it: unprotect (fixWavFile), read natively (RawSampleDataNative), protect again.
package com.calrozo.sellebex24soundlibrary;

import com.calrozo.wavfiletools.WavFile;
import com.calrozo.wavfiletools.WavFileUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SampleProtectionAndLoadingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a 16-bit PCM file whose left sample at frame f is f*7%30000 and whose right sample is
     * its negation, so every frame's value is known and stays below 30000, within the 16-bit
     * range; frame 1024, for example, holds 7168 and -7168.
     */
    private File wav(String name, int channels, int rate, int frames) throws Exception {
        File file = new File(tmp.getRoot(), name);
        WavFile wav = WavFile.newWavFile(file, channels, frames, 16, rate);
        int[][] buf = new int[channels][frames];
        for (int f = 0; f < frames; f++) {
            for (int c = 0; c < channels; c++) {
                buf[c][f] = (c == 0 ? 1 : -1) * (f * 7 % 30000);
            }
        }
        wav.writeFrames(buf, frames);
        wav.close();
        return file;
    }

    /**
     * Reads bytes 20 and 21 as a little-endian 16-bit number, the format tag of a canonical WAV
     * header, where 1 means plain PCM.
     */
    private static int formatField(File file) throws Exception {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(20);
            return raf.read() | (raf.read() << 8);
        }
    }

    @Test
    public void protectedSampleIsUnprotectedReadAndProtectedAgain() throws Exception {
        File file = wav("1.wav", 2, 44100, 3000);
        // Keeps every byte from offset 22 on, all that follows the format tag, to compare once the
        // file is protected again.
        byte[] data = Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 22, (int) file.length());
        String appDir = tmp.getRoot().getAbsolutePath();
        String path = file.getAbsolutePath();

        assertTrue(WavFileUtils.protectWavFile(path));
        assertTrue(WavFileUtils.hasWavFileProtection(path, appDir));
        // files outside the app's directory never count as protected
        assertFalse(WavFileUtils.hasWavFileProtection(path, new File(appDir, "other").getPath()));

        assertTrue(new WavFileUtils().fixWavFile(path));
        assertEquals(1, formatField(file));
        assertFalse(WavFileUtils.hasWavFileProtection(path, appDir));

        RawSampleDataNative sample = new RawSampleDataNative(path, false);
        // close() runs before the reads below, so the frame count and samples are already held in
        // memory when the constructor returns.
        sample.close();
        assertEquals(3000, sample.getNumFrames());
        assertTrue(sample.checkFileFormat(false));
        // chunks of 1024 frames are copied whole; the last frame of the file is not copied
        for (int f : new int[]{0, 1, 1023, 1024, 2047, 2048, 2998}) {
            assertEquals(f * 7 % 30000, sample.getRawSampleValueLeft(f));
            assertEquals(-(f * 7 % 30000), sample.getRawSampleValueRight(f));
        }

        assertTrue(new WavFileUtils().protectWavFile(path));
        assertTrue(WavFileUtils.hasWavFileProtection(path, appDir));
        // only the format field changes: the rest of the header and the samples stay as they were
        assertArrayEquals(data, Arrays.copyOfRange(Files.readAllBytes(file.toPath()), 22, (int) file.length()));
        // a protected file still loads
        assertEquals(3000, new RawSampleDataNative(path, true).getNumFrames());
    }

    @Test
    public void formatRulesOfThePlayerAndTheEditor() throws Exception {
        RawSampleDataNative mono48 = new RawSampleDataNative(wav("m.wav", 1, 48000, 500).getAbsolutePath(), true);
        mono48.close();
        assertEquals(500, mono48.getNumFrames());
        // the editor's strict check (PadEditorSoundsController) wants stereo 44100 Hz
        assertTrue(mono48.checkFileFormat(true));
        // Going by these asserts, the check with false rejects mono 48 kHz while the check with
        // true accepts it.
        assertFalse(mono48.checkFileFormat(false));

        RawSampleDataNative rate22 = new RawSampleDataNative(wav("r.wav", 2, 22050, 500).getAbsolutePath(), false);
        rate22.close();
        // A 22050 Hz file yields no frames at load, and even the check with true fails on it.
        assertEquals(0, rate22.getNumFrames());
        assertFalse(rate22.checkFileFormat(true));
    }

    @Test
    public void missingOrBrokenFileGivesNoSample() throws Exception {
        // A missing file throws nothing from the constructor; it leaves a null WavFile and zero
        // frames.
        RawSampleDataNative missing = new RawSampleDataNative(new File(tmp.getRoot(), "none.wav").getPath(), false);
        // SoundPoolPadsPlayer marks the pad failed on this
        assertEquals(null, missing.getWavFile());
        assertEquals(0, missing.getNumFrames());
        assertFalse(missing.checkFileFormat(true));
        // fixWavFile reports a missing file by returning false, not by throwing.
        assertFalse(new WavFileUtils().fixWavFile(new File(tmp.getRoot(), "no/such.wav").getPath()));
    }
}
