package com.calrozo.sellebex24soundlibrary;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

/**
 * Utilities for working with WAV file format
 */
public class WavFileUtils {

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
            res = false;
        }

        return res;
    }
}
