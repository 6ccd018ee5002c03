// Stand-in for the Firebase Auth SDK: a user of the in-memory account table kept by FirebaseAuth.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseUser implements UserInfo {
    final String mUid;
    String mEmail;
    String mPassword;
    String mDisplayName;
    Uri mPhotoUrl;
    boolean mEmailVerified;
    /** provider id ("password", "google.com", "facebook.com") -> the user's id at that provider */
    final Map<String, String> mProviders = new LinkedHashMap<>();

    FirebaseUser(String uid) {
        mUid = uid;
    }

    public String getUid() {
        synchronized (FirebaseAuth.LOCK) {
            return mUid;
        }
    }

    public String getEmail() {
        synchronized (FirebaseAuth.LOCK) {
            return mEmail;
        }
    }

    public String getDisplayName() {
        synchronized (FirebaseAuth.LOCK) {
            return mDisplayName;
        }
    }

    public String getPhoneNumber() {
        // Always null because no phone provider exists here, while the SDK returns the linked
        // number.
        return null;
    }

    public Uri getPhotoUrl() {
        synchronized (FirebaseAuth.LOCK) {
            return mPhotoUrl;
        }
    }

    public boolean isEmailVerified() {
        synchronized (FirebaseAuth.LOCK) {
            return mEmailVerified;
        }
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    /** The "firebase" entry first, then one entry per linked provider, as the SDK lists them. */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> list = new ArrayList<>();
        list.add(this);
        synchronized (FirebaseAuth.LOCK) {
            for (final String providerId : mProviders.keySet()) {
                list.add(new UserInfo() {
                    @Override
                    public String getProviderId() {
                        return providerId;
                    }
                });
            }
        }
        return list;
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.getInstance().reauthenticate(this, credential);
    }

    public Task<Void> reload() {
        return FirebaseAuth.getInstance().reload(this);
    }

    public Task<Void> sendEmailVerification() {
        return FirebaseAuth.getInstance().sendEmailVerification(this);
    }

    public Task<Void> updatePassword(String password) {
        return FirebaseAuth.getInstance().updatePassword(this, password);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        return FirebaseAuth.getInstance().updateProfile(this, request);
    }
}
