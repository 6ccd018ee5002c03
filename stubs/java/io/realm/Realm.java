// Stand-in for Realm Java: a handle on the process-wide in-memory store (see InMemoryStore); one cached instance per thread.
package io.realm;

import android.content.Context;

import java.util.IdentityHashMap;

public class Realm {
    private static RealmConfiguration sDefaultConfiguration;
    private static final ThreadLocal<Realm> sInstances = new ThreadLocal<>();

    private boolean mInTransaction;

    private Realm() {
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /**
     * Does nothing, unlike Realm, which loads its native code here.
     */
    public static synchronized void init(Context context) {
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        sDefaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        Realm realm = sInstances.get();
        if (realm == null) {
            realm = new Realm();
            sInstances.set(realm);
        }
        InMemoryStore.attachCurrentThread();
        return realm;
    }

    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        if (mInTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        InMemoryStore.begin();
        mInTransaction = true;
    }

    public void commitTransaction() {
        InMemoryStore.commit();
        mInTransaction = false;
    }

    public void cancelTransaction() {
        InMemoryStore.cancel();
        mInTransaction = false;
    }

    /** Runs the transaction and commits it; any exception cancels it and is rethrown. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException | Error e) {
            if (mInTransaction) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /**
     * Does nothing, while Realm counts open instances and frees one when its count reaches zero.
     */
    public void close() {
    }

    /** Stores obj (and the models it holds) replacing any row with the same primary key; returns the stored object. */
    @SuppressWarnings("unchecked")
    public <E> E copyToRealmOrUpdate(E object) {
        // A class without a primary key just gets a new row, where Realm throws
        // IllegalArgumentException.
        synchronized (InMemoryStore.LOCK) {
            InMemoryStore.checkInTransaction();
            return (E) InMemoryStore.upsert(object, new IdentityHashMap<Object, Object>());
        }
    }

    /** A detached deep copy that later changes to the store do not touch. */
    @SuppressWarnings("unchecked")
    public <E> E copyFromRealm(E realmObject) {
        // Any object is copied, where Realm rejects unmanaged ones.
        synchronized (InMemoryStore.LOCK) {
            return (E) InMemoryStore.copy(realmObject, new IdentityHashMap<Object, Object>());
        }
    }
}
