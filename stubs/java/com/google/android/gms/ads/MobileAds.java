// Stand-in for the Google Mobile Ads SDK: no ad ever fills unless a test turns filling on.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MobileAds {
    /** ERROR_CODE_NO_FILL of the SDK. */
    static final int ERROR_CODE_NO_FILL = 3;

    private static volatile boolean sFill;

    private MobileAds() {
    }

    /** Test hook: when true, every ad load succeeds; default false (nothing fills). */
    public static void setFillForTest(boolean fill) {
        sFill = fill;
    }

    static boolean fills() {
        return sFill;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // Each call returns a new instance in this stub; the SDK hands out a single shared
        // RewardedVideoAd.
        return new RewardedVideoAd() {
            private RewardedVideoAdListener mListener;

            @Override
            public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
                mListener = listener;
            }

            /** Reports the load as done when filling is on, else as not filled. */
            @Override
            public void loadAd(String adUnitId, AdRequest request) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        RewardedVideoAdListener l = mListener;
                        if (l != null && fills()) {
                            l.onRewardedVideoAdLoaded();
                        } else if (l != null) {
                            l.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
                        }
                    }
                });
            }

            /** A video is ready exactly when filling is on. */
            @Override
            public boolean isLoaded() {
                // True whenever filling is on, even before or without loadAd(); the SDK reports
                // true only after a load has succeeded.
                return fills();
            }

            /** Plays a ready video to its end: opened, started, rewarded, completed, closed. */
            @Override
            public void show() {
                if (!fills()) {
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        RewardedVideoAdListener l = mListener;
                        if (l != null) {
                            l.onRewardedVideoAdOpened();
                            l.onRewardedVideoStarted();
                            l.onRewarded(new RewardItem() {
                            });
                            l.onRewardedVideoCompleted();
                            l.onRewardedVideoAdClosed();
                        }
                    }
                });
            }

            @Override
            public void resume(Context context) {
            }

            @Override
            public void pause(Context context) {
            }

            @Override
            public void destroy(Context context) {
                mListener = null;
            }
        };
    }
}
