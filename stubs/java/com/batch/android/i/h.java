// Stand-in for an internal (obfuscated) class of the Batch SDK: the scheduler of server checks; records the delays it is given.
package com.batch.android.i;

public final class h {
    private static final h sInstance = new h();

    /** Last delays (ms) passed to a(), b() and c(); null when not called since the last reset. */
    public volatile Long lastA;
    public volatile Long lastB;
    public volatile Long lastC;

    private h() {
    }

    public static h a() {
        return sInstance;
    }

    /** Delay between two server syncs. */
    public void a(long delay) {
        lastA = delay;
    }

    /** Delay before the next server check. */
    public void b(long delay) {
        lastB = delay;
    }

    /** Bump value sent by the server. */
    public void c(long value) {
        lastC = value;
    }

    public void resetForTest() {
        lastA = null;
        lastB = null;
        lastC = null;
    }
}
