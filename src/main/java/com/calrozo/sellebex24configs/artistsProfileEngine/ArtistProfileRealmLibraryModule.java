/*
 * Groups the artist profile, description, tour, string, SoundCloud track and YouTube video model
 * classes into one Realm library module, so a Realm configuration can include exactly this schema.
 */
package com.calrozo.sellebex24configs.artistsProfileEngine;

import com.calrozo.sellebex24configs.soundCloudTrackEngine.SoundCloudTrackRealmObject;
import com.calrozo.sellebex24configs.youtubePlaylistEngine.YoutubeVideoRealmObject;

import io.realm.annotations.RealmModule;

@RealmModule(library = true,classes = {
        ArtistDescrRealmObject.class,
        ArtistRealmObject.class,
        ArtistToursRealmObject.class,
        RealmArtistString.class,
        SoundCloudTrackRealmObject.class,
        YoutubeVideoRealmObject.class
})
public class ArtistProfileRealmLibraryModule {
}
