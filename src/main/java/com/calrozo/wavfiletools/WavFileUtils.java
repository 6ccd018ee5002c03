package com.calrozo.wavfiletools;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 * Utilities for working with WAV file format
 */
public class WavFileUtils {

    private static String mLastErrorString = null;

    /**
     * Writes bytes 1, 0 into the audio format field (offset 20) of the wav header.
     *
     * @param path full path to file
     * @return true on success, false on error
     */
    public static boolean fixWavFile(String path) {
        // Bytes 1, 0 are the little-endian value 1 in the two-byte field. Returns false on any I/O
        // error.
        boolean res = true;

        try {
            RandomAccessFile fr = new RandomAccessFile(path, "rw");
            fr.seek(20);
            byte[] bytes = {0x01, 0x00};
            fr.write(bytes);
            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
            mLastErrorString = e.getMessage();
            res = false;
        }

        return res;
    }

    /**
     * Writes a random byte followed by 1 into the audio format field (offset 20) of the wav header.
     *
     * @param path full path to file
     * @return true on success, false on error
     */
    public static boolean protectWavFile(String path) {
        // Little-endian, the field becomes 256 + (b & 0xff), which is always 256 to 511 and never
        // 1, until fixWavFile writes 1 back. Returns false on any I/O error.
        boolean res = true;

        try {
            RandomAccessFile fr = new RandomAccessFile(path, "rw");
            fr.seek(20);
            Random r = new Random();


            byte b = (byte)(r.nextInt());

            byte[] bytes = {b, 0x01};
            fr.write(bytes);

            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
            mLastErrorString = e.getMessage();
            res = false;
        }

        return res;
    }

    /**
     * Text of the last I/O error of fixWavFile / protectWavFile.
     */
    public String getErrorString() {
        return mLastErrorString;
    }

    /**
     * True when the file lies inside appDirectory (when one is given) and its audio format field
     * (offset 20) holds the value protectWavFile writes (256 to 511) instead of 1.
     *
     * @param path         full path to file
     * @param appDirectory the app's data directory; files outside it are never protected
     */
    public static boolean hasWavFileProtection(String path, String appDirectory) {
        if (path == null) {
            return false;
        }
        if (appDirectory != null && !path.startsWith(appDirectory)) {
            return false;
        }

        RandomAccessFile fr = null;
        try {
            fr = new RandomAccessFile(path, "r");
            if (fr.length() < 22) {
                return false;
            }
            fr.seek(20);
            int low = fr.read();
            int high = fr.read();
            int formatCode = low | (high << 8);
            return formatCode >= 256 && formatCode <= 511;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
