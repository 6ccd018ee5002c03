// Stand-in for the InMobi SDK: a native ad (never created by the app; calls do nothing).
package com.inmobi.monetization;

import java.util.HashMap;

public class IMNative {
    public void detachFromView() {
    }

    public void handleClick(HashMap<String, String> params) {
    }
}
