// Stand-in for Yelp's WebImageView: fetches and decodes http(s), file and content URLs.
package com.yelp.android.webimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageLoader {
    public static final ImageCache imageCache = new ImageCache((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L << 20));

    private ImageLoader() {
    }

    /**
     * Loads the image (cached result if any). width/height > 0 scale it to that size; a color
     * other than -1 tints its opaque pixels. Returns null when it can't be read.
     */
    static Bitmap load(Context context, String url, int width, int height, int color) {
        Bitmap bitmap = imageCache.getBitmap(url, width, height, color);
        if (bitmap != null) {
            return bitmap;
        }
        byte[] data;
        try {
            data = fetch(context, url);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        if (width > 0 && height > 0 && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        if (color != -1) {
            Bitmap tinted = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            new Canvas(tinted).drawBitmap(bitmap, 0, 0, paint);
            bitmap = tinted;
        }
        imageCache.put(url, width, height, color, bitmap);
        return bitmap;
    }

    private static byte[] fetch(Context context, String url) throws IOException {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        InputStream in;
        HttpURLConnection connection = null;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            in = connection.getInputStream();
        } else if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            in = new FileInputStream(scheme == null ? url : uri.getPath());
        } else {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + url);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
