// Stand-in for the Google Mobile Ads SDK: a rewarded video ad.
package com.google.android.gms.ads.reward;

import android.content.Context;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    boolean isLoaded();

    void show();

    void resume(Context context);

    void pause(Context context);

    void destroy(Context context);
}
