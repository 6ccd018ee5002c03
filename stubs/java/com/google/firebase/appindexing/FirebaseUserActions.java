// Stand-in for the Firebase App Indexing SDK: accepts action start/end and sends nothing.
package com.google.firebase.appindexing;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class FirebaseUserActions {
    private static final FirebaseUserActions sInstance = new FirebaseUserActions() {
    };

    public static synchronized FirebaseUserActions getInstance() {
        return sInstance;
    }

    /**
     * Start and end complete at once and record nothing, unlike the SDK.
     */
    public Task<Void> start(Action action) {
        return done();
    }

    public Task<Void> end(Action action) {
        return done();
    }

    static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
