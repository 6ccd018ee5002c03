// Stand-in for the Google Mobile Ads SDK: a full-screen ad that fills only when MobileAds.setFillForTest(true); callbacks on the main looper.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final Context mContext;
    private String mAdUnitId;
    private AdListener mListener;
    private boolean mLoading;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        // No ad unit ID check here; the SDK's loadAd() throws IllegalStateException when
        // setAdUnitId() has not been called first.
        mLoading = true;
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                mLoading = false;
                mLoaded = MobileAds.fills();
                AdListener l = mListener;
                if (l != null) {
                    if (mLoaded) {
                        l.onAdLoaded();
                    } else {
                        l.onAdFailedToLoad(MobileAds.ERROR_CODE_NO_FILL);
                    }
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public boolean isLoading() {
        return mLoading;
    }

    /** Shows a loaded ad: it opens and, as the stand-in has nothing to show, closes again. */
    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onAdOpened();
                }
                if (mListener != null) {
                    mListener.onAdClosed();
                }
            }
        });
    }
}
