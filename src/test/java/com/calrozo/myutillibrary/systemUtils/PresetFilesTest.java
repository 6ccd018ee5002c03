// Tests of the FileSystemUtils calls the preset duplicate and delete jobs (NewOpenPresetListAdapter) make, in their order.
package com.calrozo.myutillibrary.systemUtils;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric supplies working Android org.json classes, which plain JVM unit tests get only as
 * stubs.
 */
@RunWith(RobolectricTestRunner.class)
public class PresetFilesTest {

    /**
     * Each test gets a fresh folder that is removed afterwards, so every test builds its own
     * presets.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A custom preset folder: config, a sample (more than one copy buffer long) and a sub folder. */
    private File preset(String name) throws Exception {
        // newFolder fails on a name that already exists, so each preset name is used once per
        // test.
        File dir = tmp.newFolder(name);
        Files.write(new File(dir, "presetConfig.json").toPath(),
                ("{\n  \"name\": \"" + name + "\",\n  \"deepLink\": \"https://link/1\",\n"
                        + "  \"customPresetId\": \"100001\",\n  \"bpm\": 120\n}\n").getBytes("UTF-8"));
        // The bytes vary with position, so a copy of zeros or of the wrong length would not
        // compare equal.
        byte[] sample = new byte[5000];
        for (int i = 0; i < sample.length; i++) {
            sample[i] = (byte) (i * 31);
        }
        Files.write(new File(dir, "1.wav").toPath(), sample);
        File sub = new File(dir, "loops");
        // Asserted so the nested-folder case is really set up before copying.
        assertTrue(sub.mkdir());
        Files.write(new File(sub, "2.wav").toPath(), new byte[]{1, 2, 3});
        return dir;
    }

    @Test
    public void duplicateCopiesTheFolderAndRewritesTheCopysConfig() throws Exception {
        File source = preset("My preset");
        File copy = new File(tmp.getRoot(), "My preset 2");

        // The target does not exist yet, so copyDir must create it along with the nested loops
        // folder.
        FileSystemUtils.copyDir(source, copy);
        assertArrayEquals(Files.readAllBytes(new File(source, "1.wav").toPath()),
                Files.readAllBytes(new File(copy, "1.wav").toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(copy, "loops/2.wav").toPath()));

        String configPath = new File(copy, "presetConfig.json").getAbsolutePath();
        JSONObject config = new JSONObject(FileSystemUtils.readFileAsString(configPath));
        // The copy takes the folder's name, and its link and preset id are cleared; other keys
        // such as bpm are expected to survive the rewrite.
        config.put("name", copy.getName());
        config.put("deepLink", "");
        config.put("customPresetId", "");
        // writeStringAsFile reports the outcome as a boolean instead of throwing.
        assertTrue(FileSystemUtils.writeStringAsFile(configPath, config.toString()));

        JSONObject written = new JSONObject(FileSystemUtils.readFileAsString(configPath));
        assertEquals("My preset 2", written.getString("name"));
        assertEquals("", written.getString("customPresetId"));
        assertEquals(120, written.getInt("bpm"));
        // the source keeps its own config
        assertEquals("100001", new JSONObject(FileSystemUtils.readFileAsString(
                new File(source, "presetConfig.json").getPath())).getString("customPresetId"));
    }

    @Test
    public void deleteRemovesTheWholeFolder() throws Exception {
        File dir = preset("Old preset");

        // The folder is not empty: it still holds the config, the sample and a sub folder with its
        // own file.
        assertTrue(FileSystemUtils.deleteDirectory(dir));
        assertFalse(dir.exists());
        // an already removed folder counts as deleted
        assertTrue(FileSystemUtils.deleteDirectoryRecursive(dir));
        // a missing config reads as null and a write into a missing folder reports failure
        assertNull(FileSystemUtils.readFileAsString(new File(dir, "presetConfig.json").getPath()));
        assertFalse(FileSystemUtils.writeStringAsFile(new File(dir, "presetConfig.json").getPath(), "{}"));
    }
}
