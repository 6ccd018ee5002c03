// Stand-in for Yelp's WebImageView: in-memory cache of loaded images, keyed by URL, size and tint.
package com.yelp.android.webimageview;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {
    private final LruCache<String, Bitmap> mCache;

    ImageCache(int maxBytes) {
        mCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /** The image loaded earlier for these arguments, or null when it is not cached. */
    public Bitmap getBitmap(String url, int width, int height, int color) {
        if (url == null) {
            return null;
        }
        return mCache.get(key(url, width, height, color));
    }

    void put(String url, int width, int height, int color, Bitmap bitmap) {
        mCache.put(key(url, width, height, color), bitmap);
    }

    private static String key(String url, int width, int height, int color) {
        return width + "x" + height + "#" + color + "|" + url;
    }
}
