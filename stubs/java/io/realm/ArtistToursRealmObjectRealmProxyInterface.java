// Stand-in for Realm Java: the accessor interface Realm's annotation processor generates for ArtistToursRealmObject.
package io.realm;

public interface ArtistToursRealmObjectRealmProxyInterface {
    int realmGet$id();

    void realmSet$id(int value);

    int realmGet$artistId();

    void realmSet$artistId(int value);

    String realmGet$dates();

    void realmSet$dates(String value);

    String realmGet$place();

    void realmSet$place(String value);

    String realmGet$ticketsLink();

    void realmSet$ticketsLink(String value);

    int realmGet$orderBy();

    void realmSet$orderBy(int value);
}
