// Stand-in for the Vungle mediation adapter of Google Mobile Ads: builds its network extras bundle.
package com.vungle.mediation;

import android.os.Bundle;

public class VungleExtrasBuilder {
    private final Bundle mBundle = new Bundle();

    public VungleExtrasBuilder() {
    }

    public VungleExtrasBuilder setUserId(String userId) {
        mBundle.putString("userId", userId);
        return this;
    }

    public VungleExtrasBuilder setSoundEnabled(boolean enabled) {
        mBundle.putBoolean("startMuted", !enabled);
        return this;
    }

    public Bundle build() {
        return mBundle;
    }
}
