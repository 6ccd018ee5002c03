// Stand-in for the Google Mobile Ads SDK: a reward earned from a rewarded video.
package com.google.android.gms.ads.reward;

/**
 * Empty in this stub; the SDK's RewardItem has getType() and getAmount().
 */
public interface RewardItem {
}
