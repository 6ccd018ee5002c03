// Stand-in for Google Play services Google+: the person behind the signed-in Google account.
package com.google.android.gms.plus;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInApiImpl;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class People {
    People() {
    }

    /**
     * Ignores client and always gives a null image URL; Google+ reads both from the connected
     * client.
     */
    public Person getCurrentPerson(GoogleApiClient client) {
        final GoogleSignInAccount account = GoogleSignInApiImpl.getSignedInAccount();
        if (account == null) {
            return null;
        }
        return new Person() {
            @Override
            public String getDisplayName() {
                return account.getDisplayName();
            }

            @Override
            public String getId() {
                return account.getId();
            }

            @Override
            public Image getImage() {
                return new Image() {
                    @Override
                    public String getUrl() {
                        return null;
                    }
                };
            }
        };
    }
}
