/*
 * Holds one tour entry of an artist as a Realm model keyed by id, with the artist id, dates,
 * place, tickets link and orderBy. The public getters and setters never touch fields directly but
 * go through the realmGet$/realmSet$ pairs, so a subclass that overrides those pairs controls
 * where the values are read and written.
 */
package com.calrozo.sellebex24configs.artistsProfileEngine;

import io.realm.ArtistToursRealmObjectRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class ArtistToursRealmObject extends RealmObject implements ArtistToursRealmObjectRealmProxyInterface {

    /**
     * Primary key, so copyToRealmOrUpdate replaces an existing tour with the same id instead of
     * adding a second one.
     */
    @PrimaryKey
    private int id;
    /**
     * Plain int link to an artist; ArtistProfileWorker removes every tour record before it
     * rewrites profiles.
     */
    private int artistId;
    private String dates;
    private String place;
    private String ticketsLink;
    private int orderBy;

    public ArtistToursRealmObject() {
        // Only an instance that is a RealmObjectProxy gets its object context injected; a plain
        // instance built with new keeps its values in these fields.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getDates() {
        return realmGet$dates();
    }

    public void setDates(String dates) {
        realmSet$dates(dates);
    }

    public String getPlace() {
        return realmGet$place();
    }

    public void setPlace(String place) {
        realmSet$place(place);
    }

    public String getTicketsLink() {
        return realmGet$ticketsLink();
    }

    public void setTicketsLink(String ticketsLink) {
        realmSet$ticketsLink(ticketsLink);
    }

    public int getOrderBy() {
        return realmGet$orderBy();
    }

    public void setOrderBy(int orderBy) {
        realmSet$orderBy(orderBy);
    }

    public int getArtistId() {
        return realmGet$artistId();
    }

    public void setArtistId(int artistId) {
        realmSet$artistId(artistId);
    }

    public int getId() {
        return realmGet$id();
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    /**
     * In this class the realmGet$/realmSet$ methods just read and write the private fields.
     */
    @Override
    public int realmGet$artistId() {
        return artistId;
    }

    @Override
    public String realmGet$dates() {
        return dates;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public int realmGet$orderBy() {
        return orderBy;
    }

    @Override
    public String realmGet$place() {
        return place;
    }

    @Override
    public String realmGet$ticketsLink() {
        return ticketsLink;
    }

    @Override
    public void realmSet$artistId(int artistId) {
        this.artistId = artistId;
    }

    @Override
    public void realmSet$dates(String dates) {
        this.dates = dates;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$orderBy(int orderBy) {
        this.orderBy = orderBy;
    }

    @Override
    public void realmSet$place(String place) {
        this.place = place;
    }

    @Override
    public void realmSet$ticketsLink(String ticketsLink) {
        this.ticketsLink = ticketsLink;
    }
}
