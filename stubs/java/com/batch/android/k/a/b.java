// Stand-in for an internal (obfuscated) class of the Batch SDK: a parsed answer of the Batch server.
package com.batch.android.k.a;

public class b {
    /** Kind of answer. */
    public enum c {
        OK,
        BUMP,
        RESEND,
        RECHECK
    }

    private final c mStatus;
    /** BUMP value. */
    public long a_5;
    /** RESEND / RECHECK interval in ms, or null. */
    public Long b_4;

    public b(c status, long bump, Long interval) {
        mStatus = status;
        a_5 = bump;
        b_4 = interval;
    }

    public c a() {
        return mStatus;
    }
}
