// Stand-in for the Firebase Auth SDK: display name / photo change for FirebaseUser.updateProfile.
package com.google.firebase.auth;

import android.net.Uri;

/**
 * Unlike Firebase, this has no getDisplayName or getPhotoUri; the values are only package-visible
 * fields.
 */
public class UserProfileChangeRequest {
    final boolean mSetName;
    final String mDisplayName;
    final boolean mSetPhoto;
    final Uri mPhotoUri;

    private UserProfileChangeRequest(Builder b) {
        mSetName = b.mSetName;
        mDisplayName = b.mDisplayName;
        mSetPhoto = b.mSetPhoto;
        mPhotoUri = b.mPhotoUri;
    }

    public static class Builder {
        private boolean mSetName;
        private String mDisplayName;
        private boolean mSetPhoto;
        private Uri mPhotoUri;

        public Builder setDisplayName(String displayName) {
            mSetName = true;
            mDisplayName = displayName;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            mSetPhoto = true;
            mPhotoUri = photoUri;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(this);
        }
    }
}
