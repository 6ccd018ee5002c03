// Stand-in for Realm Java: live results of a query; on a looper thread they change when the commit notification runs there.
package io.realm;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> mQuery;
    private final String mSortField;
    private final Sort mSortOrder;
    private final Thread mOwner = Thread.currentThread();
    private final List<RealmChangeListener<RealmResults<E>>> mListeners = new ArrayList<>();

    private List<E> mRows;
    private long mRowsVersion;
    /** What listeners last saw. */
    private List<E> mNotifiedRows;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        mQuery = query;
        mSortField = sortField;
        mSortOrder = sortOrder;
    }

    private List<E> rows() {
        synchronized (InMemoryStore.LOCK) {
            if (InMemoryStore.inTransactionOnThisThread()) {
                mRows = null;
                return evaluate();
            }
            long version = InMemoryStore.visibleVersion();
            if (mRows == null || mRowsVersion != version) {
                mRows = evaluate();
                mRowsVersion = version;
            }
            return mRows;
        }
    }

    private List<E> evaluate() {
        List<E> rows = mQuery.evaluate();
        if (mSortField != null) {
            final Field field = InMemoryStore.field(mQuery.getModelClass(), mSortField);
            final int sign = mSortOrder == Sort.DESCENDING ? -1 : 1;
            Collections.sort(rows, new Comparator<E>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(E a, E b) {
                    Object va = InMemoryStore.get(field, a);
                    Object vb = InMemoryStore.get(field, b);
                    if (va == null || vb == null) {
                        return sign * (va == null ? (vb == null ? 0 : -1) : 1);
                    }
                    return sign * ((Comparable<Object>) va).compareTo(vb);
                }
            });
        }
        return rows;
    }

    @Override
    public E get(int location) {
        // No thread check on reads here, unlike Realm, which throws IllegalStateException when
        // results are read on a thread other than the one that made them.
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** A new, sorted RealmResults; this one keeps its order. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(mQuery, fieldName, sortOrder);
    }

    /** Deletes the matching rows from the store (inside a write transaction). */
    public boolean deleteAllFromRealm() {
        synchronized (InMemoryStore.LOCK) {
            InMemoryStore.checkInTransaction();
            List<E> rows = evaluate();
            InMemoryStore.delete(rows);
            mRows = null;
            return !rows.isEmpty();
        }
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        // A null listener is accepted and stored here, unlike Realm, which throws
        // IllegalArgumentException for it.
        if (Looper.myLooper() == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
        synchronized (InMemoryStore.LOCK) {
            if (mListeners.isEmpty()) {
                mNotifiedRows = new ArrayList<>(rows());
            }
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
        InMemoryStore.listen(this);
    }

    public void removeAllChangeListeners() {
        synchronized (InMemoryStore.LOCK) {
            mListeners.clear();
        }
        InMemoryStore.unlisten(this);
    }

    boolean ownedBy(Thread thread) {
        return mOwner == thread;
    }

    /** Brings the rows up to date on the owner thread; true when they differ from what listeners saw. */
    boolean refreshForListeners() {
        List<E> now = new ArrayList<>(rows());
        boolean changed = mNotifiedRows == null || now.size() != mNotifiedRows.size();
        for (int i = 0; !changed && i < now.size(); i++) {
            changed = now.get(i) != mNotifiedRows.get(i);
        }
        mNotifiedRows = now;
        return changed;
    }

    void notifyListeners() {
        List<RealmChangeListener<RealmResults<E>>> listeners;
        synchronized (InMemoryStore.LOCK) {
            listeners = new ArrayList<>(mListeners);
        }
        for (RealmChangeListener<RealmResults<E>> listener : listeners) {
            listener.onChange(this);
        }
    }
}
