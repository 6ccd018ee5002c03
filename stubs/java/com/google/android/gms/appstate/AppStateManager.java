// Stand-in for Google Play services AppState: per-account cloud save slots kept in memory; results call back on the main looper.
package com.google.android.gms.appstate;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.GoogleSignInApiImpl;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public final class AppStateManager {
    public static final Api<Object> API = new Api<>("AppStateManager.API");
    public static final Scope SCOPE_APP_STATE = new Scope("https://www.googleapis.com/auth/appstate");

    private static final int STATUS_OK = 0;
    private static final int STATUS_SIGN_IN_REQUIRED = 4;
    private static final int STATUS_STATE_KEY_NOT_FOUND = 2002;

    /** account id -> state key -> data */
    private static final Map<String, Map<Integer, byte[]>> sStore = new HashMap<>();

    private AppStateManager() {
    }

    public interface StateResult extends Result {
        StateConflictResult getConflictResult();

        StateLoadedResult getLoadedResult();
    }

    public interface StateConflictResult extends Result {
        int getStateKey();

        String getResolvedVersion();

        byte[] getLocalData();

        byte[] getServerData();
    }

    public interface StateLoadedResult extends Result {
        int getStateKey();

        byte[] getLocalData();
    }

    public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
        synchronized (sStore) {
            Map<Integer, byte[]> slots = slots();
            if (slots == null) {
                return loaded(STATUS_SIGN_IN_REQUIRED, stateKey, null);
            }
            byte[] data = slots.get(stateKey);
            return loaded(data != null ? STATUS_OK : STATUS_STATE_KEY_NOT_FOUND, stateKey, copy(data));
        }
    }

    /**
     * resolvedVersion is ignored and the data simply overwrites the slot; no conflict is ever
     * reported, so getConflictResult is always null here.
     */
    public static PendingResult<StateResult> resolve(GoogleApiClient client, int stateKey, String resolvedVersion,
                                                     byte[] resolvedData) {
        return updateImmediate(client, stateKey, resolvedData);
    }

    public static void update(GoogleApiClient client, int stateKey, byte[] data) {
        updateImmediate(client, stateKey, data);
    }

    public static PendingResult<StateResult> updateImmediate(GoogleApiClient client, int stateKey, byte[] data) {
        synchronized (sStore) {
            Map<Integer, byte[]> slots = slots();
            if (slots == null) {
                return loaded(STATUS_SIGN_IN_REQUIRED, stateKey, null);
            }
            slots.put(stateKey, copy(data));
            return loaded(STATUS_OK, stateKey, copy(data));
        }
    }

    public static PendingResult<Status> delete(GoogleApiClient client, int stateKey) {
        synchronized (sStore) {
            Map<Integer, byte[]> slots = slots();
            if (slots == null) {
                return PendingResults.immediatePendingResult(new Status(STATUS_SIGN_IN_REQUIRED));
            }
            slots.remove(stateKey);
            return PendingResults.immediatePendingResult(new Status(STATUS_OK));
        }
    }

    private static Map<Integer, byte[]> slots() {
        GoogleSignInAccount account = GoogleSignInApiImpl.getSignedInAccount();
        if (account == null) {
            return null;
        }
        Map<Integer, byte[]> slots = sStore.get(account.getId());
        if (slots == null) {
            slots = new HashMap<>();
            sStore.put(account.getId(), slots);
        }
        return slots;
    }

    private static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }

    private static PendingResult<StateResult> loaded(final int statusCode, final int stateKey, final byte[] data) {
        final Status status = new Status(statusCode);
        final StateLoadedResult loadedResult = new StateLoadedResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public int getStateKey() {
                return stateKey;
            }

            @Override
            public byte[] getLocalData() {
                return data;
            }
        };
        StateResult result = new StateResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public StateConflictResult getConflictResult() {
                return null;
            }

            @Override
            public StateLoadedResult getLoadedResult() {
                return loadedResult;
            }
        };
        return PendingResults.immediatePendingResult(result);
    }
}
