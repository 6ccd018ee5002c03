/*
 * Reacts to a server answer or a failure by choosing an interval for the response kind and passing
 * it to the shared h.a() instance. RECHECK values go to b, RESEND values go to a, and a positive
 * BUMP value goes to c. An invalid answer, and every failure, ends in b with the 15-second
 * default.
 */
package com.batch.android.o.a.a;

import com.batch.android.FailReason;
import com.batch.android.i.h;
import com.batch.android.o.a.a_2;

/**
 * Management of the server answer
 */
public class ResponseHandler implements a_2
{
    /**
     * Default delay between checks
     */
    private static final long DEFAULT_DELAY = 15000l;

    @Override
    public void a(com.batch.android.k.a.b r)
    {
        // Stays true unless a case rejects the answer; false triggers the default-delay fallback
        // after the switch.
        boolean isServiceResponseValid = true;

        switch (r.a())
        {
            case OK:
                break;
            case BUMP:
                // A zero or negative BUMP value is rejected, so 0 skips c and ends in b(15000).
                if (r.a_5 <= 0) {
                    isServiceResponseValid = false;
                } else {
                    h.a().c(r.a_5);
                }
                break;
            case RESEND:
                Long flushInterval = r.b_4;
                // Null or negative becomes 0, so -5 passes 0; unlike RECHECK, there is no 15000
                // default here.
                if (flushInterval == null || flushInterval < 0) {
                    flushInterval = 0l;
                }

                // Change delay between two server syncs
                h.a().a(flushInterval);
                break;
            case RECHECK:
                Long recheckInterval = r.b_4;
                // Null gets 15000 ms first, then negatives clamp to 0, so -1 passes 0.
                if (recheckInterval == null) {
                    recheckInterval = DEFAULT_DELAY;
                }

                if (recheckInterval < 0) {
                    recheckInterval = 0l;
                }

                // Change delay between two server checks
                h.a().b(recheckInterval);
                break;
            default:
                isServiceResponseValid = false;
        }

        if (!isServiceResponseValid) {
            h.a().b(DEFAULT_DELAY);
        }
    }

    @Override
    public void a(FailReason r)
    {
        // Put back next checking to a default delay on error
        h.a().b(DEFAULT_DELAY);
    }
}
