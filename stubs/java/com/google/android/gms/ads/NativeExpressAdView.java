// Stand-in for the Google Mobile Ads SDK: an empty native ad view that fills only when MobileAds.setFillForTest(true).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class NativeExpressAdView extends FrameLayout {
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mListener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        // Ad size and ad unit ID go unchecked here; the SDK's loadAd() throws
        // IllegalStateException when either was not set first.
        MobileAds.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    if (MobileAds.fills()) {
                        mListener.onAdLoaded();
                    } else {
                        mListener.onAdFailedToLoad(MobileAds.ERROR_CODE_NO_FILL);
                    }
                }
            }
        });
    }
}
