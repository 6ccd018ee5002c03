// Stand-in for Realm Java: the process-wide in-memory store behind the io.realm stand-in (tables, write transactions, versions, notifications).
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One committed state (class -> rows) that every thread reads. A write transaction works on a
 * copy of the table lists, visible only to the writing thread, and publishes it on commit;
 * cancel drops it and restores the fields of the stored objects. Threads with a Looper see a new
 * commit when a message posted to their looper runs; change listeners are called then.
 */
final class InMemoryStore {
    static final Object LOCK = new Object();
    private static final ReentrantLock WRITE = new ReentrantLock();

    private static Map<Class<?>, List<Object>> sCommitted = new HashMap<>();
    private static Map<Class<?>, List<Object>> sWorking;
    private static Thread sWriter;
    private static IdentityHashMap<Object, Object[]> sFieldSnapshot;
    private static long sVersion;

    /** Version each looper thread has caught up to. */
    private static final Map<Thread, Long> sThreadVersions = new WeakHashMap<>();
    private static final Map<Thread, Handler> sLooperThreads = new WeakHashMap<>();
    private static final List<RealmResults<?>> sListened = new ArrayList<>();

    private InMemoryStore() {
    }

    /** Called when a thread starts using Realm: a looper thread gets change notifications. */
    static void attachCurrentThread() {
        synchronized (LOCK) {
            Thread t = Thread.currentThread();
            if (Looper.myLooper() != null && !sLooperThreads.containsKey(t)) {
                sLooperThreads.put(t, new Handler(Looper.myLooper()));
                sThreadVersions.put(t, sVersion);
            }
        }
    }

    /** Version the current thread sees; threads without a looper always see the latest. */
    static long visibleVersion() {
        // Unlike Realm, where a thread without a looper keeps the version it last read until it
        // refreshes or begins a write, such a thread always reads the latest commit here.
        Long v = sThreadVersions.get(Thread.currentThread());
        return v != null ? v : sVersion;
    }

    static boolean inTransactionOnThisThread() {
        return sWriter == Thread.currentThread();
    }

    /** Rows of c as the current thread sees them (the caller holds LOCK). */
    static List<Object> rows(Class<?> c) {
        Map<Class<?>, List<Object>> tables = inTransactionOnThisThread() ? sWorking : sCommitted;
        List<Object> rows = tables.get(c);
        return rows != null ? rows : new ArrayList<>();
    }

    // ---- transactions ----

    static void begin() {
        WRITE.lock();
        synchronized (LOCK) {
            sWriter = Thread.currentThread();
            sWorking = new HashMap<>();
            sFieldSnapshot = new IdentityHashMap<>();
            for (Map.Entry<Class<?>, List<Object>> e : sCommitted.entrySet()) {
                // Only the lists are copied; the rows stay the same objects as in sCommitted, so
                // field changes the writer makes show on other threads before commit, while Realm
                // shows them only after commit.
                sWorking.put(e.getKey(), new ArrayList<>(e.getValue()));
                for (Object row : e.getValue()) {
                    sFieldSnapshot.put(row, readFields(row));
                }
            }
            if (sThreadVersions.containsKey(sWriter)) {
                sThreadVersions.put(sWriter, sVersion);
            }
        }
    }

    static void commit() {
        synchronized (LOCK) {
            checkInTransaction();
            sCommitted = sWorking;
            sWorking = null;
            sFieldSnapshot = null;
            sWriter = null;
            final long version = ++sVersion;
            Thread me = Thread.currentThread();
            if (sThreadVersions.containsKey(me)) {
                sThreadVersions.put(me, version);
            }
            for (Map.Entry<Thread, Handler> e : sLooperThreads.entrySet()) {
                final Thread thread = e.getKey();
                e.getValue().post(new Runnable() {
                    @Override
                    public void run() {
                        catchUp(thread, version);
                    }
                });
            }
        }
        WRITE.unlock();
    }

    static void cancel() {
        synchronized (LOCK) {
            checkInTransaction();
            for (Map.Entry<Object, Object[]> e : sFieldSnapshot.entrySet()) {
                writeFields(e.getKey(), e.getValue());
            }
            sWorking = null;
            sFieldSnapshot = null;
            sWriter = null;
        }
        WRITE.unlock();
    }

    static void checkInTransaction() {
        if (!inTransactionOnThisThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static void catchUp(Thread thread, long version) {
        List<RealmResults<?>> changed = new ArrayList<>();
        synchronized (LOCK) {
            Long v = sThreadVersions.get(thread);
            if (v == null || v < version) {
                sThreadVersions.put(thread, version);
            }
            for (RealmResults<?> results : sListened) {
                if (results.ownedBy(thread) && results.refreshForListeners()) {
                    changed.add(results);
                }
            }
        }
        for (RealmResults<?> results : changed) {
            results.notifyListeners();
        }
    }

    static void listen(RealmResults<?> results) {
        synchronized (LOCK) {
            for (RealmResults<?> r : sListened) {
                if (r == results) {
                    return;
                }
            }
            sListened.add(results);
        }
    }

    static void unlisten(RealmResults<?> results) {
        synchronized (LOCK) {
            for (int i = 0; i < sListened.size(); i++) {
                if (sListened.get(i) == results) {
                    sListened.remove(i);
                    return;
                }
            }
        }
    }

    // ---- writes (the caller holds LOCK and is the writer) ----

    static Object upsert(Object obj, IdentityHashMap<Object, Object> done) {
        Object managed = done.get(obj);
        if (managed != null) {
            return managed;
        }
        Class<?> c = obj.getClass();
        List<Object> table = sWorking.get(c);
        if (table == null) {
            table = new ArrayList<>();
            sWorking.put(c, table);
        }
        for (Object row : table) {
            if (row == obj) {
                return obj;
            }
        }
        Field pk = primaryKey(c);
        if (pk != null) {
            Object key = get(pk, obj);
            for (Object row : table) {
                if (valuesEqual(get(pk, row), key)) {
                    managed = row;
                    break;
                }
            }
        }
        if (managed == null) {
            // The stored row is a plain instance of the model, so setting its fields needs no
            // transaction here, whereas a Realm managed object throws IllegalStateException when
            // changed outside one.
            managed = newInstance(c);
            table.add(managed);
        }
        done.put(obj, managed);
        for (Field f : fields(c)) {
            Object value = get(f, obj);
            if (value instanceof RealmObject) {
                value = upsert(value, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmObject ? upsert(element, done) : element);
                }
                value = list;
            }
            set(f, managed, value);
        }
        return managed;
    }

    static void delete(List<?> rows) {
        for (Object row : rows) {
            List<Object> table = sWorking.get(row.getClass());
            if (table != null) {
                for (int i = 0; i < table.size(); i++) {
                    if (table.get(i) == row) {
                        table.remove(i);
                        break;
                    }
                }
            }
        }
    }

    /** A detached deep copy of a stored object. */
    static Object copy(Object obj, IdentityHashMap<Object, Object> done) {
        Object copy = done.get(obj);
        if (copy != null) {
            return copy;
        }
        copy = newInstance(obj.getClass());
        done.put(obj, copy);
        for (Field f : fields(obj.getClass())) {
            Object value = get(f, obj);
            if (value instanceof RealmObject) {
                value = copy(value, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmObject ? copy(element, done) : element);
                }
                value = list;
            }
            set(f, copy, value);
        }
        return copy;
    }

    // ---- reflection helpers ----

    /** Stored fields of c and its superclasses below RealmObject. */
    static List<Field> fields(Class<?> c) {
        List<Field> list = new ArrayList<>();
        for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || f.isAnnotationPresent(Ignore.class)) {
                    continue;
                }
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    static Field field(Class<?> c, String name) {
        for (Field f : fields(c)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                + c.getSimpleName() + "'.");
    }

    private static Field primaryKey(Class<?> c) {
        for (Field f : fields(c)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    static Object get(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field f, Object obj, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object newInstance(Class<?> c) {
        try {
            Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A model needs a no-argument constructor: " + c.getName(), e);
        }
    }

    private static Object[] readFields(Object obj) {
        List<Field> fields = fields(obj.getClass());
        Object[] values = new Object[fields.size() * 2];
        for (int i = 0; i < fields.size(); i++) {
            Object value = get(fields.get(i), obj);
            values[2 * i] = value;
            values[2 * i + 1] = value instanceof RealmList ? new ArrayList<>((RealmList<?>) value) : null;
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    private static void writeFields(Object obj, Object[] values) {
        List<Field> fields = fields(obj.getClass());
        for (int i = 0; i < fields.size(); i++) {
            Object value = values[2 * i];
            if (value instanceof RealmList) {
                RealmList<Object> list = (RealmList<Object>) value;
                list.clear();
                list.addAll((List<Object>) values[2 * i + 1]);
            }
            set(fields.get(i), obj, value);
        }
    }

    /** Numbers compare by value (an Integer 5 equals a Long 5), everything else by equals. */
    static boolean valuesEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Float || a instanceof Double || b instanceof Float || b instanceof Double) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a.equals(b);
    }
}
