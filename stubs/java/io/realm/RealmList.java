// Stand-in for Realm Java: a list field of a model (a plain ArrayList here).
package io.realm;

import java.util.ArrayList;

/**
 * Realm's RealmList extends AbstractList, not ArrayList.
 */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }
}
