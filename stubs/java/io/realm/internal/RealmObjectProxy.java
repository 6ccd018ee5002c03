// Stand-in for Realm Java: interface of generated managed proxies (the in-memory stand-in makes none).
package io.realm.internal;

/**
 * Declares only the context hook, while Realm's interface also has realmGet$proxyState.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
