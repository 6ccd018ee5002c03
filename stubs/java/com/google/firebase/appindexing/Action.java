// Stand-in for the Firebase App Indexing SDK: a user action (opaque).
package com.google.firebase.appindexing;

public class Action {
    final String mName;
    final String mUrl;

    public Action(String name, String url) {
        mName = name;
        mUrl = url;
    }
}
