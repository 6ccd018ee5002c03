// Stand-in for Yelp's WebImageView: an ImageView that loads http(s), file and content URLs into its bitmap on a background thread.
package com.yelp.android.webimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class WebImageView extends ImageView {
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "WebImageView-" + mCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /** Bumped by every setImageUrl/reset, so a load that finishes late does not paint over a newer one. */
    private final AtomicInteger mGeneration = new AtomicInteger();
    private Drawable mLoadingDrawable;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url) {
        setImageUrl(url, 0, 0, -1, null);
    }

    public void setImageUrl(String url, OnImageSetListener listener) {
        setImageUrl(url, 0, 0, -1, listener);
    }

    /**
     * Loads url into this view. width/height > 0 scale the image to that size, a color other than
     * -1 tints it. A null or empty url just shows the loading drawable.
     */
    public void setImageUrl(final String url, final int width, final int height, final int color,
                            final OnImageSetListener listener) {
        final int generation = mGeneration.incrementAndGet();
        if (url == null || url.length() == 0) {
            setImageDrawable(mLoadingDrawable);
            return;
        }
        Bitmap cached = ImageLoader.imageCache.getBitmap(url, width, height, color);
        if (cached != null) {
            setImageBitmap(cached);
            if (listener != null) {
                listener.onImageSet(cached);
            }
            return;
        }
        if (mLoadingDrawable != null) {
            setImageDrawable(mLoadingDrawable);
        }
        final Context context = getContext().getApplicationContext();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ImageLoader.load(context, url, width, height, color);
                if (bitmap == null || mGeneration.get() != generation) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mGeneration.get() == generation) {
                            setImageBitmap(bitmap);
                        }
                    }
                });
                if (listener != null) {
                    listener.onImageSet(bitmap);
                }
            }
        });
    }

    public void setLoadingDrawable(int resId) {
        setLoadingDrawable(getContext().getResources().getDrawable(resId, getContext().getTheme()));
    }

    public void setLoadingDrawable(Drawable drawable) {
        mLoadingDrawable = drawable;
    }

    /** Drops any load in flight and shows the loading drawable (or nothing). */
    public void reset() {
        mGeneration.incrementAndGet();
        setImageDrawable(mLoadingDrawable);
    }

    public void setImageBitmap(Bitmap bitmap, boolean animate) {
        setImageBitmap(bitmap);
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(250);
            startAnimation(fadeIn);
        }
    }
}
