// Stand-in for the Firebase App Indexing SDK: accepts indexables and sends nothing.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseAppIndex {
    private static final FirebaseAppIndex sInstance = new FirebaseAppIndex() {
    };

    public static synchronized FirebaseAppIndex getInstance() {
        return sInstance;
    }

    /**
     * Completes at once and indexes nothing, unlike the SDK.
     */
    public Task<Void> update(Indexable... indexables) {
        return FirebaseUserActions.done();
    }
}
