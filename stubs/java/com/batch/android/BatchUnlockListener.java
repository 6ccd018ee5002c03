// Stand-in for the Batch SDK: receives offers redeemed automatically.
package com.batch.android;

public interface BatchUnlockListener {
    void onRedeemAutomaticOffer(Offer offer);
}
