// Stand-in for the Firebase App Indexing SDK: factory of common actions.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {
    private Actions() {
    }

    public static Action newView(String name, String url) {
        return new Action(name, url);
    }
}
