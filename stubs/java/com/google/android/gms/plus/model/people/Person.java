// Stand-in for Google Play services Google+: a person's profile.
package com.google.android.gms.plus.model.people;

public interface Person {
    String getDisplayName();

    String getId();

    Image getImage();

    interface Image {
        String getUrl();
    }
}
