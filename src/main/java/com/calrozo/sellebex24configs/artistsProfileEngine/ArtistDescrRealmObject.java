/*
 * Realm row holding an artist's English and Russian description text, linked to its artist only
 * through the artistId number.
 */
package com.calrozo.sellebex24configs.artistsProfileEngine;

import io.realm.RealmObject;
import io.realm.annotations.Index;

/**
 * Realm model for the localized description of one artist, from the "descr" object of the artist
 * profile config (keys "en" and "ru").
 */
public class ArtistDescrRealmObject extends RealmObject {

    /**
     * Indexed for lookups by artist. The class holds no reference to ArtistRealmObject, so this id
     * is the only link back to the owner.
     */
    @Index
    private int artistId;

    /**
     * Each language stays null when nothing sets it, so callers must handle a missing translation.
     */
    private String en;
    private String ru;

    public ArtistDescrRealmObject() {
        super();
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }

    public String getEn() {
        return en;
    }

    public void setEn(String en) {
        this.en = en;
    }

    public String getRu() {
        return ru;
    }

    public void setRu(String ru) {
        this.ru = ru;
    }
}
