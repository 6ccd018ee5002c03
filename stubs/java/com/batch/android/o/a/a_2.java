// Stand-in for an internal (obfuscated) interface of the Batch SDK: handler of a server answer or failure.
package com.batch.android.o.a;

import com.batch.android.FailReason;
import com.batch.android.k.a.b;

public interface a_2 {
    void a(b response);

    void a(FailReason reason);
}
