// Stand-in for the Google Mobile Ads SDK: an ad request (test devices and network extras are kept, nothing is sent).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AdRequest {
    private final List<String> mTestDevices;
    private final Map<Class<?>, Bundle> mNetworkExtras;

    private AdRequest(Builder builder) {
        mTestDevices = new ArrayList<>(builder.mTestDevices);
        mNetworkExtras = new HashMap<>(builder.mNetworkExtras);
    }

    /** The stand-in runs on no registered test device. */
    public boolean isTestDevice(Context context) {
        return false;
    }

    public static final class Builder {
        private final List<String> mTestDevices = new ArrayList<>();
        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();

        public Builder() {
        }

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            mNetworkExtras.put(adapterClass, networkExtras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
