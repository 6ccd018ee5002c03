/*
 * Holds two plain HashMaps with the same keys, one for finished values and one for requests in
 * progress; the getters hand out the maps themselves.
 */
package com.calrozo.myutillibrary.valuesChache;

import java.util.HashMap;

/**
 * Cache of values by key plus the requests that are still working out a value, so a key is asked
 * for only once at a time (e.g. a post's media duration).
 */
public class ValuesCache<K, V, R> {

    /**
     * HashMap does no locking, so callers that share a cache across threads must synchronize
     * around it.
     */
    private final HashMap<K, V> mCache = new HashMap<>();
    private final HashMap<K, R> mRequests = new HashMap<>();

    /**
     * The live map of values already known.
     */
    public HashMap<K, V> getCache() {
        return mCache;
    }

    /**
     * The live map of requests in progress; callers put a request before starting it and remove it
     * when it ends.
     */
    public HashMap<K, R> getRequests() {
        return mRequests;
    }

    /**
     * Looks only at requests: a key that has a cached value but no request gives false.
     */
    public boolean hasRunningRequest(K key) {
        return mRequests.containsKey(key);
    }
}
