/*
 * Realm row wrapping one string value together with the id of the artist it belongs to.
 */
package com.calrozo.sellebex24configs.artistsProfileEngine;

import io.realm.RealmObject;
import io.realm.annotations.Index;

/**
 * Realm model for one string of an artist profile list, such as a social link. Realm cannot store
 * a list of plain strings, so each one is wrapped and tagged with its artist.
 */
public class RealmArtistString extends RealmObject {

    /**
     * Indexed for queries by artist. The class holds no reference to ArtistRealmObject, so this id
     * is the only link to the owner.
     */
    @Index
    private int artistId;

    /**
     * Stays null until setValue is called.
     */
    private String value;

    public RealmArtistString() {
        super();
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
