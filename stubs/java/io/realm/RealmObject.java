// Stand-in for Realm Java: base class of the models (no fields of its own).
package io.realm;

/**
 * Empty here, unlike Realm's RealmObject, which has methods such as isValid and deleteFromRealm.
 */
public abstract class RealmObject {
}
