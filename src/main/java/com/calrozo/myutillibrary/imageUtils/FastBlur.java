/*
 * Box blur done as two one-dimensional passes over an int pixel array: rows first into tmp, then
 * columns back into pixels. One boxBlur method serves both passes: it is told the number of lines,
 * their length, and the index steps between pixels and between lines.
 */
package com.calrozo.myutillibrary.imageUtils;

import android.graphics.Bitmap;

/**
 * Blur of a bitmap: scales it by scale, then runs a horizontal and a vertical box blur of the given radius.
 */
public class FastBlur {

    public static Bitmap fastBlur(Bitmap sentBitmap, float scale, int radius) {
        // The scaled size is rounded and never below 1 px: scale 0.25 on a 1000x600 bitmap gives
        // 250x150.
        int width = Math.max(1, Math.round(sentBitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(sentBitmap.getHeight() * scale));
        // The copy is a mutable ARGB_8888 bitmap, which setPixels needs.
        Bitmap bitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, false).copy(Bitmap.Config.ARGB_8888, true);
        // With a radius below 1, only the scaled copy is returned.
        if (radius < 1) {
            return bitmap;
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] tmp = new int[pixels.length];
        // Horizontal pass: one line per row, neighbours 1 apart, rows width apart.
        boxBlur(pixels, tmp, height, width, radius, 1, width);
        // Vertical pass: one line per column, neighbours width apart, columns 1 apart.
        boxBlur(tmp, pixels, width, height, radius, width, 1);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    // averages each line of length len (lines step by lineStep, pixels by step) over a window of 2 * radius + 1
    private static void boxBlur(int[] in, int[] out, int lines, int len, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is cut at the edges and n counts only the pixels actually read: at i
                // = 0 with radius 2, just 3 pixels are averaged.
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int c = in[base + k * step];
                    // Unsigned shift, so the alpha byte is not sign-extended.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
