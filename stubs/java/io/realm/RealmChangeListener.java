// Stand-in for Realm Java: told on its thread's looper after a commit changed what it watches.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
