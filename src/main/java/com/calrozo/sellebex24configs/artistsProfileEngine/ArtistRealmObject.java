/*
 * Stores one artist as a Realm row with plain profile strings and three child lists. Getters
 * expose the profile and social links. Descriptions are read through getDescr, which collapses the
 * one-element list into a single object.
 */
package com.calrozo.sellebex24configs.artistsProfileEngine;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for one artist profile. Field names match the keys of an artist entry in the
 * artists config, so Gson fills them directly; the list fields are filled by the RealmGsonParser
 * adapters, which tag every element with the artist id.
 */
public class ArtistRealmObject extends RealmObject {

    /**
     * Realm needs this id to be unique, so two artists with the same id cannot be stored side by
     * side.
     */
    @PrimaryKey
    private int id;

    /**
     * There are no setters; the fields are written only through reflection by the parser.
     */
    private String name;
    private String styles;
    private String country;
    private String toursLink;
    private String coverImage;
    private String profileImage;
    /**
     * Null when the artist has no playlist; the worker then deletes the stored videos or tracks.
     */
    private String youtubePlaylist;
    private String soundcloudPlaylist;

    /**
     * The config holds a single "descr" object; the parser wraps it in a one-element list.
     */
    private RealmList<ArtistDescrRealmObject> descr;
    /**
     * Each social entry is a wrapped string carrying this artist's id.
     */
    private RealmList<RealmArtistString> social;
    /**
     * Read only through Realm queries on ArtistToursRealmObject; storing the artist stores its
     * tours too.
     */
    private RealmList<ArtistToursRealmObject> tours;

    public ArtistRealmObject() {
        super();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStyles() {
        return styles;
    }

    public String getCountry() {
        return country;
    }

    public String getToursLink() {
        return toursLink;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getYoutubePlaylist() {
        return youtubePlaylist;
    }

    public String getSoundcloudPlaylist() {
        return soundcloudPlaylist;
    }

    /**
     * Returns the one description of the artist, or null when the config had none.
     */
    public ArtistDescrRealmObject getDescr() {
        // A null list and an empty list both give null, so callers need only one null check. If
        // the list has more than one element, only the first is returned.
        if (descr == null || descr.size() == 0) {
            return null;
        }
        return descr.get(0);
    }

    public RealmList<RealmArtistString> getSocial() {
        return social;
    }

}
