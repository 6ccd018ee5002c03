// Stand-in for Realm Java: a query on one model class of the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E> {
    private final Class<E> mClass;
    private final List<Object[]> mConditions = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        mClass = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, value);
    }

    private RealmQuery<E> add(String fieldName, Object value) {
        mConditions.add(new Object[]{InMemoryStore.field(mClass, fieldName), value});
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    /** The stored (live) object, or null when none matches. */
    public E findFirst() {
        // No thread check here, unlike Realm, which throws IllegalStateException when a query runs
        // on a thread other than the one that opened the Realm.
        synchronized (InMemoryStore.LOCK) {
            List<E> rows = evaluate();
            return rows.isEmpty() ? null : rows.get(0);
        }
    }

    /** Matching rows in storage order; the caller holds InMemoryStore.LOCK. */
    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        List<E> result = new ArrayList<>();
        for (Object row : InMemoryStore.rows(mClass)) {
            boolean match = true;
            for (Object[] condition : mConditions) {
                if (!InMemoryStore.valuesEqual(InMemoryStore.get((Field) condition[0], row), condition[1])) {
                    match = false;
                    break;
                }
            }
            if (match) {
                result.add((E) row);
            }
        }
        return result;
    }

    Class<E> getModelClass() {
        return mClass;
    }
}
