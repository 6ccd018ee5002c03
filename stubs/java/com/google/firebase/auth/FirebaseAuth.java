// Stand-in for the Firebase Auth SDK: a process-wide in-memory account table; answers come from the input, tasks call back on the main looper.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseAuth {

    static final Object LOCK = new Object();

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final int MIN_PASSWORD_LENGTH = 6;

    private static final FirebaseAuth sInstance = new FirebaseAuth();
    /**
     * The account table lives only in this process's memory, with no server behind it, so accounts
     * vanish when the process ends.
     */
    private static final List<FirebaseUser> sAccounts = new ArrayList<>();
    /**
     * Records what would be mailed; no mail is ever sent, unlike the SDK.
     */
    private static final List<String> sSentEmails = new ArrayList<>();
    /**
     * Held only in memory, so a restart signs the user out, whereas the SDK keeps the signed-in
     * user across restarts.
     */
    private static FirebaseUser sCurrentUser;

    private FirebaseAuth() {
    }

    /**
     * Needs no initialized Firebase app, where the SDK's getInstance throws if the default app is
     * missing.
     */
    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    public FirebaseUser getCurrentUser() {
        synchronized (LOCK) {
            return sCurrentUser;
        }
    }

    public void signOut() {
        synchronized (LOCK) {
            sCurrentUser = null;
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (LOCK) {
            FirebaseAuthException error = checkEmail(email);
            if (error == null && findByEmail(email) != null) {
                error = new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            }
            if (error == null) {
                error = checkPassword(password);
            }
            if (error != null) {
                return failed(error);
            }
            FirebaseUser user = newAccount();
            user.mEmail = normalize(email);
            user.mPassword = password;
            user.mProviders.put("password", user.mEmail);
            sCurrentUser = user;
            return authResult(user);
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (LOCK) {
            FirebaseAuthException error = checkEmail(email);
            if (error != null) {
                return failed(error);
            }
            FirebaseUser user = findByEmail(email);
            if (user == null) {
                return failed(userNotFound());
            }
            if (user.mPassword == null || !user.mPassword.equals(password)) {
                return failed(wrongPassword());
            }
            sCurrentUser = user;
            return authResult(user);
        }
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        synchronized (LOCK) {
            if ("password".equals(credential.mProvider)) {
                return signInWithEmailAndPassword(credential.mFirst, credential.mSecond);
            }
            JSONObject profile = decodeToken(credential.mFirst);
            String providerUid = profileId(credential.mProvider, profile);
            if (providerUid == null) {
                return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                        "The supplied auth credential is malformed or has expired."));
            }
            FirebaseUser user = findByProvider(credential.mProvider, providerUid);
            if (user == null) {
                String email = profile.optString("email", "");
                if (email.length() > 0 && findByEmail(email) != null) {
                    return failed(new FirebaseAuthException("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                            "An account already exists with the same email address but different sign-in credentials."
                                    + " Sign in using a provider associated with this email address."));
                }
                user = newAccount();
                user.mEmail = email.length() > 0 ? normalize(email) : null;
                String name = profile.optString("name", "");
                user.mDisplayName = name.length() > 0 ? name : null;
                // Google vouches for the address; Facebook does not.
                user.mEmailVerified = "google.com".equals(credential.mProvider) && user.mEmail != null;
                user.mProviders.put(credential.mProvider, providerUid);
            }
            sCurrentUser = user;
            return authResult(user);
        }
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        synchronized (LOCK) {
            FirebaseAuthException error = checkEmail(email);
            if (error != null) {
                return failed(error);
            }
            FirebaseUser user = findByEmail(email);
            final List<String> methods = new ArrayList<>();
            if (user != null) {
                methods.addAll(user.mProviders.keySet());
            }
            TaskCompletionSource<SignInMethodQueryResult> source = new TaskCompletionSource<>();
            source.setResult(new SignInMethodQueryResult() {
                @Override
                public List<String> getSignInMethods() {
                    return methods;
                }
            });
            return source.getTask();
        }
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (LOCK) {
            FirebaseAuthException error = checkEmail(email);
            if (error != null) {
                return failed(error);
            }
            FirebaseUser user = findByEmail(email);
            if (user == null) {
                return failed(userNotFound());
            }
            sSentEmails.add("resetPassword:" + user.mEmail);
            return done();
        }
    }

    // ---- user operations (called through FirebaseUser) ----

    Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        synchronized (LOCK) {
            if (!sAccounts.contains(user)) {
                return failed(userNotFound());
            }
            if (user.mProviders.containsKey(credential.mProvider)) {
                return failed(new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED",
                        "User has already been linked to the given provider."));
            }
            if ("password".equals(credential.mProvider)) {
                FirebaseAuthException error = checkEmail(credential.mFirst);
                FirebaseUser other = error == null ? findByEmail(credential.mFirst) : null;
                if (error == null && other != null && other != user) {
                    error = new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE",
                            "The email address is already in use by another account.");
                }
                if (error == null) {
                    error = checkPassword(credential.mSecond);
                }
                if (error != null) {
                    return failed(error);
                }
                user.mEmail = normalize(credential.mFirst);
                user.mPassword = credential.mSecond;
                user.mProviders.put("password", user.mEmail);
                return authResult(user);
            }
            String providerUid = profileId(credential.mProvider, decodeToken(credential.mFirst));
            if (providerUid == null) {
                return failed(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                        "The supplied auth credential is malformed or has expired."));
            }
            FirebaseUser other = findByProvider(credential.mProvider, providerUid);
            if (other != null && other != user) {
                return failed(new FirebaseAuthException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                        "This credential is already associated with a different user account."));
            }
            user.mProviders.put(credential.mProvider, providerUid);
            return authResult(user);
        }
    }

    Task<Void> reauthenticate(FirebaseUser user, AuthCredential credential) {
        synchronized (LOCK) {
            if (!sAccounts.contains(user)) {
                return failed(userNotFound());
            }
            if ("password".equals(credential.mProvider)) {
                FirebaseAuthException error = checkEmail(credential.mFirst);
                if (error != null) {
                    return failed(error);
                }
                if (!normalize(credential.mFirst).equals(user.mEmail)) {
                    return failed(userMismatch());
                }
                if (user.mPassword == null || !user.mPassword.equals(credential.mSecond)) {
                    return failed(wrongPassword());
                }
                return done();
            }
            String providerUid = profileId(credential.mProvider, decodeToken(credential.mFirst));
            if (providerUid == null || !providerUid.equals(user.mProviders.get(credential.mProvider))) {
                return failed(userMismatch());
            }
            return done();
        }
    }

    Task<Void> reload(FirebaseUser user) {
        synchronized (LOCK) {
            // Refreshes nothing, because the user object is the table entry itself; the SDK
            // fetches fresh data from the server.
            return sAccounts.contains(user) ? done() : failed(userNotFound());
        }
    }

    Task<Void> sendEmailVerification(FirebaseUser user) {
        synchronized (LOCK) {
            if (!sAccounts.contains(user)) {
                return failed(userNotFound());
            }
            if (user.mEmail != null) {
                sSentEmails.add("verifyEmail:" + user.mEmail);
            }
            return done();
        }
    }

    Task<Void> updatePassword(FirebaseUser user, String password) {
        synchronized (LOCK) {
            if (!sAccounts.contains(user)) {
                return failed(userNotFound());
            }
            // Unlike the SDK, no recent sign-in is required, so this never fails with a
            // recent-login-required error.
            FirebaseAuthException error = checkPassword(password);
            if (error != null) {
                return failed(error);
            }
            user.mPassword = password;
            if (user.mEmail != null && !user.mProviders.containsKey("password")) {
                user.mProviders.put("password", user.mEmail);
            }
            return done();
        }
    }

    Task<Void> updateProfile(FirebaseUser user, UserProfileChangeRequest request) {
        synchronized (LOCK) {
            if (!sAccounts.contains(user)) {
                return failed(userNotFound());
            }
            if (request.mSetName) {
                user.mDisplayName = request.mDisplayName;
            }
            if (request.mSetPhoto) {
                user.mPhotoUrl = request.mPhotoUri;
            }
            return done();
        }
    }

    // ---- test hooks ----

    /** Empties the account table and the sent-mail list, and signs out. */
    public static void resetForTest() {
        synchronized (LOCK) {
            sAccounts.clear();
            sSentEmails.clear();
            sCurrentUser = null;
        }
    }

    /** Mails the stand-in "sent", e.g. "verifyEmail:a@b.c", "resetPassword:a@b.c", oldest first. */
    public static List<String> getSentEmailsForTest() {
        synchronized (LOCK) {
            return new ArrayList<>(sSentEmails);
        }
    }

    /** What following the link of a verification mail does: the account's email becomes verified. */
    public static void markEmailVerifiedForTest(String email) {
        synchronized (LOCK) {
            FirebaseUser user = findByEmail(email);
            if (user != null) {
                user.mEmailVerified = true;
            }
        }
    }

    // ---- helpers ----

    private static FirebaseUser newAccount() {
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
        sAccounts.add(user);
        return user;
    }

    private static String normalize(String email) {
        return email.trim().toLowerCase(Locale.US);
    }

    private static FirebaseUser findByEmail(String email) {
        if (email == null) {
            return null;
        }
        String key = normalize(email);
        for (FirebaseUser user : sAccounts) {
            if (key.equals(user.mEmail)) {
                return user;
            }
        }
        return null;
    }

    private static FirebaseUser findByProvider(String providerId, String providerUid) {
        for (FirebaseUser user : sAccounts) {
            if (providerUid.equals(user.mProviders.get(providerId))) {
                return user;
            }
        }
        return null;
    }

    private static FirebaseAuthException checkEmail(String email) {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            return new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted.");
        }
        return null;
    }

    private static FirebaseAuthException checkPassword(String password) {
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]");
        }
        return null;
    }

    private static FirebaseAuthException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private static FirebaseAuthException wrongPassword() {
        return new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                "The password is invalid or the user does not have a password.");
    }

    private static FirebaseAuthException userMismatch() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                "The supplied credentials do not correspond to the previously signed in user.");
    }

    /**
     * Google id tokens and the Facebook stand-in's access tokens are "head.payload.sig" with a
     * base64url JSON payload ({"sub"|"id", "email", "name"}); anything else is rejected.
     */
    private static JSONObject decodeToken(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            // Only the payload is decoded and the signature part is ignored, so any well-formed
            // token is accepted; Firebase verifies the token with its issuer.
            byte[] json = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return new JSONObject(new String(json, "UTF-8"));
        } catch (IllegalArgumentException | JSONException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    private static String profileId(String provider, JSONObject profile) {
        if (profile == null) {
            return null;
        }
        String id = profile.optString("google.com".equals(provider) ? "sub" : "id", "");
        return id.length() > 0 ? id : null;
    }

    /**
     * Returns a task that is already complete, whereas the SDK's tasks complete later after a
     * network round trip; done and failed do the same.
     */
    private static Task<AuthResult> authResult(final FirebaseUser user) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
        return source.getTask();
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    private static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }
}
