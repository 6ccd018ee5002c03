// Stand-in for the Batch SDK: lifecycle hooks that do nothing; no offer is ever redeemed.
package com.batch.android;

import android.app.Activity;
import android.content.Intent;

public final class Batch {
    private Batch() {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static final class Unlock {
        private static BatchUnlockListener sListener;

        private Unlock() {
        }

        public static void setUnlockListener(BatchUnlockListener listener) {
            sListener = listener;
        }
    }
}
