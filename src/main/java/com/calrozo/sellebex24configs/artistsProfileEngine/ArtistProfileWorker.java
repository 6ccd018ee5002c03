/*
 * Keeps the local Realm store of artist profiles, YouTube videos and SoundCloud tracks in step
 * with remote JSON feeds. The constructor seeds the store from a bundled asset when it holds no
 * artist. Each public start method queues a runnable on MyThreadPool that fetches over HTTP and
 * replaces the stored records inside one Realm transaction; the playlist and view tasks then
 * report to an optional ArtistPlaylistsUpdateListener. The constructor and all four runnables hold
 * the same mutex, so only one of them touches these records at a time. YouTube view counts survive
 * a playlist refresh because they are matched again by video id.
 */
package com.calrozo.sellebex24configs.artistsProfileEngine;

import com.google.gson.Gson;
import com.calrozo.sellebex24configs.AppStructure;
import com.calrozo.sellebex24configs.ArtistPlaylistsUpdateListener;
import com.calrozo.sellebex24configs.soundCloudTrackEngine.SoundCloudTrackRealmObject;
import com.calrozo.sellebex24configs.util.RealmGsonParser;
import com.calrozo.sellebex24configs.youtubePlaylistEngine.YoutubeVideoRealmObject;
import com.calrozo.sellebex24constants.Settings;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.YoutubeUtils;
import com.calrozo.myutillibrary.systemUtils.FileSystemUtils;
import com.calrozo.myutillibrary.systemUtils.MyThreadPool;
import com.calrozo.myutillibrary.systemUtils.NetworkUtils;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistProfileWorker {

    private AppStructure mApp;
    private NetworkUtils mNetworkUtils;
    /**
     * Shared lock for the constructor's seeding and every queued task, so a profile rewrite never
     * interleaves with a playlist or view update.
     */
    private final Object mutex = new Object();

    /**
     * Runs on the caller's thread, and it can read an asset file and write to Realm before
     * returning.
     */
    public ArtistProfileWorker(AppStructure app){

        mApp = app;
        mNetworkUtils = new NetworkUtils();

        synchronized (mutex){

            Realm realm = Realm.getDefaultInstance();
            RealmResults<ArtistRealmObject> realmArtistsProfiles =
                    realm.where(ArtistRealmObject.class).findAll();

            int numArtists = realmArtistsProfiles.size();
            // An empty artist table means nothing has been stored yet, so the packaged default
            // config is written; with, say, 3 stored artists the asset is not read at all.
            if(numArtists == 0){
                //Realm was not created or first time initialized.
                //No artists in Realm, got to take default artist profile
                //from packed asset
                String artistProfileString =
                        FileSystemUtils.readFileFromAssets(mApp.getActivity(),
                                "defaultArtistProfileConfig.json");

                writeArtistProfileToRealm(artistProfileString);
            }
        }
    }

    public void startArtistsProfileUpdate(){
        // Returns at once; the download and the rewrite happen later on a pool thread.
        MyThreadPool.addTask(mStartArtistProfileUpdateRunnable, 1);
    }

    //--------------------------------------------------------
    //Startup artist profile download support code (one time function call) <<<
    private Runnable mStartArtistProfileUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Held for the whole download and write, so playlist tasks queued meanwhile wait until
            // the profiles are replaced.
            synchronized (mutex) {


                String response = mNetworkUtils.sendHttpGet(
                        Settings.LDP_ARTISTS_PROFILE_URL);

                // A null response stands for a failed request; returning before any transaction
                // leaves the stored profiles untouched.
                if (response == null) {
                    MiscUtils.log("Error while updating artists config. Return, do nothing.", true);
                    return;
                }

                MiscUtils.log("Downloaded artist profile config from server", false);

                writeArtistProfileToRealm(response);
            }
        }
    };

    /**
     * Expects a JSON array of artist objects. Returns true after a commit, and false after a
     * JSONException, when the cancel keeps the previous data; neither caller checks the result.
     */
    private boolean writeArtistProfileToRealm(String updatedConfigJsonString){
        //write new profile to Realm
        Realm realm = Realm.getDefaultInstance();
        // The deletes and the inserts share one transaction, so a parse error halfway through also
        // rolls back the deletions and readers never see an empty profile table.
        realm.beginTransaction();

        RealmResults<ArtistRealmObject> realmArtistsProfiles;
        RealmResults<RealmArtistString> realmStringArtistsProfiles;
        RealmResults<ArtistDescrRealmObject> realmArtistDescrProfiles;
        RealmResults<ArtistToursRealmObject> realmArtistTourProfiles;

        realmArtistsProfiles = realm.where(ArtistRealmObject.class).findAll();
        realmStringArtistsProfiles = realm.where(RealmArtistString.class).findAll();
        realmArtistDescrProfiles = realm.where(ArtistDescrRealmObject.class).findAll();
        realmArtistTourProfiles = realm.where(ArtistToursRealmObject.class).findAll();

        // Every artist, string, description and tour record is removed first, so artists missing
        // from the new config do not linger; copyToRealmOrUpdate below writes each artist together
        // with the objects Gson built from its JSON.
        realmArtistsProfiles.deleteAllFromRealm();
        realmArtistsProfiles.deleteAllFromRealm();
        realmStringArtistsProfiles.deleteAllFromRealm();
        realmArtistDescrProfiles.deleteAllFromRealm();
        realmArtistTourProfiles.deleteAllFromRealm();

        ArtistRealmObject newArtistProfile;

        try {

            JSONArray artists = new JSONArray(updatedConfigJsonString);
            for (int i = 0; i < artists.length(); i++){

                JSONObject artist = artists.getJSONObject(i);
                // A Gson instance is built per artist and passed that artist's "id"; an entry
                // without an integer "id" throws JSONException and cancels the whole rewrite.
                Gson gson = RealmGsonParser.getDefaultGsonBuilder(
                        artist.getInt("id"));
                newArtistProfile = gson.fromJson(artist.toString(),
                        ArtistRealmObject.class);

                //If a playlist is null, delete all its stored tracks or videos
                if(newArtistProfile.getSoundcloudPlaylist() == null){
                    RealmResults<SoundCloudTrackRealmObject> allTracks = realm.where(SoundCloudTrackRealmObject.class)
                            .equalTo("artistId", newArtistProfile.getId())
                            .findAll();
                    allTracks.deleteAllFromRealm();
                }

                if(newArtistProfile.getYoutubePlaylist() == null){
                    RealmResults<YoutubeVideoRealmObject> allVideos = realm.where(YoutubeVideoRealmObject.class)
                            .equalTo("artistId", newArtistProfile.getId())
                            .findAll();

                    allVideos.deleteAllFromRealm();
                }

                realm.copyToRealmOrUpdate(newArtistProfile);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            MiscUtils.log("Error while updating artists config. Return, cancel transaction. " + e.getMessage(), true);
            // The transaction is cancelled before close, so every deletion above is undone.
            realm.cancelTransaction();
            realm.close();
            return false;
        }

        realm.commitTransaction();
        realm.close();

        MiscUtils.log("New artist profile successfully written to Realm", false);
        return true;
    }

    //Startup artist profile download support code (one time function call) >>>
    //--------------------------------------------------------


    public void startYoutubePlaylistDownload(final int artistId, final String playlistUrl,
                                             final ArtistPlaylistsUpdateListener listener){

        // The task takes the shared mutex before downloading, so it waits while a profile rewrite
        // or another playlist task runs.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (mutex){
                    downloadYoutubePlaylist(artistId, playlistUrl, listener);
                }
            }
        };

        MyThreadPool.addTask(task, 2);
    }

    /**
     * Calls the listener with isError true after a network or JSON failure and with false after a
     * commit; stored videos change only on the commit path.
     */
    private void downloadYoutubePlaylist(final int artistId,
                                         final String playlistUrl,
                                         ArtistPlaylistsUpdateListener listener){

        String playlistId = playlistUrl;

        if(playlistUrl.startsWith("http://www.youtube.com/playlist?list=")){
            int startIndex = 37;//length of "http://www.youtube.com/playlist?list="
            int endIndex = playlistUrl.length();
            playlistId = playlistUrl.substring(startIndex, endIndex);
        }

        String requestString =
                YoutubeUtils.getYoutubePlaylistRequestString(playlistId,
                        Settings.LDP_YOUTUBE_API_KEY);

        MiscUtils.log("Downloading " + artistId + " youtube playlist. Playlist id: " + playlistId, true);

        String response = mNetworkUtils.sendHttpGet(requestString);

        if (response == null) {
            MiscUtils.log("Error while updating artist " + artistId + " youtube playlist. Return, do nothing.", true);
            notifyPlaylistsUpdateListener(listener, true);
            return;
        }

        // The transaction starts only after a successful download, so a network failure never
        // touches stored videos.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        //Save all previous video views
        RealmResults<YoutubeVideoRealmObject> existingVideosWithViewInfo =
                realm.where(YoutubeVideoRealmObject.class)
                        .equalTo("artistId", artistId)
                        .findAll();
        // View data is copied into plain arrays before the delete, because deleted managed objects
        // can no longer be read. With no old videos the arrays stay null, and numberOfOldVideos is
        // 0, so the matching loop never indexes them.
        int[] viewCounts = null;
        long[] updateTimes = null;
        String[] videoIds = null;
        int numberOfOldVideos = existingVideosWithViewInfo.size();
        if(existingVideosWithViewInfo.size() > 0){
            viewCounts = new int[existingVideosWithViewInfo.size()];
            updateTimes = new long[existingVideosWithViewInfo.size()];
            videoIds = new String[existingVideosWithViewInfo.size()];

            for(int i = 0; i < existingVideosWithViewInfo.size(); i++){
                viewCounts[i] = existingVideosWithViewInfo.get(i).getViews();
                updateTimes[i] = existingVideosWithViewInfo.get(i).getViewsUpdatedAtMs();
                videoIds[i] = existingVideosWithViewInfo.get(i).getVideoId();
            }
        }


        //Clean old video entries
        existingVideosWithViewInfo.deleteAllFromRealm();

        try {

            JSONObject JSONPlaylistRoot = new JSONObject(response);
            JSONArray videosArray = JSONPlaylistRoot.getJSONArray("items");
            for(int i =0; i<videosArray.length(); i++){

                //Grab "snippet" entry
                JSONObject playlistItemProperties = videosArray.getJSONObject(i);
                JSONObject snippet = playlistItemProperties.getJSONObject("snippet");

                //Skip videos without thumbnails
                if(snippet.has("thumbnails")){

                    YoutubeVideoRealmObject newYouTubeVideoItem;
                    Gson gson = RealmGsonParser.getDefaultGsonBuilder(artistId);

                    newYouTubeVideoItem =
                            gson.fromJson(snippet.toString(), YoutubeVideoRealmObject.class);
                    // The stored id is the playlist item's "id", while videoId below comes from
                    // snippet.resourceId and is the key used for view matching and statistics
                    // requests.
                    newYouTubeVideoItem.setId(playlistItemProperties.getString("id"));

                    newYouTubeVideoItem.setArtistId(artistId);
                    newYouTubeVideoItem.setPlaylistId(playlistId);
                    JSONObject resourceInfo = snippet.getJSONObject("resourceId");
                    newYouTubeVideoItem.setVideoId(resourceInfo.getString("videoId"));
                    JSONObject thumbnails = snippet.getJSONObject("thumbnails");


                    // Each thumbnail size is optional; a missing size leaves that field as Gson
                    // set it from the snippet.
                    if(thumbnails.has("high")){
                        newYouTubeVideoItem.setHqThumbnail(
                                thumbnails.getJSONObject("high").getString("url")
                        );
                    }

                    if(thumbnails.has("standard")){
                        newYouTubeVideoItem.setSdThumbnail(
                                thumbnails.getJSONObject("standard").getString("url")
                        );
                    }

                    if(thumbnails.has("maxres")){
                        newYouTubeVideoItem.setMaxThumbnail(
                                thumbnails.getJSONObject("maxres").getString("url")
                        );
                    }

                    //If previous views info was found, match them
                    newYouTubeVideoItem.setViews(-1);
                    newYouTubeVideoItem.setUpdatedAtMs(System.currentTimeMillis());
                    newYouTubeVideoItem.setViewsUpdatedAtMs(0);
                    // Linear search over the saved ids; the first match restores both the count
                    // and its time. Example: old ids {"a","b"} with views {10,20} give a new item
                    // "b" 20 views.
                    for(int j = 0; j<numberOfOldVideos; j++){
                        if(videoIds[j].equals(newYouTubeVideoItem.getVideoId()) ) {
                            newYouTubeVideoItem.setViews(viewCounts[j]);
                            newYouTubeVideoItem.setViewsUpdatedAtMs(updateTimes[j]);
                            break;
                        }
                    }

                    MiscUtils.log("Youtube video parsed. Maxres: "
                            + newYouTubeVideoItem.getMaxThumbnail() + ", title: "
                            + newYouTubeVideoItem.getTitle(), true);
                    realm.copyToRealmOrUpdate(newYouTubeVideoItem);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            MiscUtils.log("Error while updating artists config. Return, cancel transaction. " + e.getMessage(), true);
            realm.cancelTransaction();
            notifyPlaylistsUpdateListener(listener, true);
            realm.close();
            return;
        }

        realm.commitTransaction();
        realm.close();

        notifyPlaylistsUpdateListener(listener, false);
    }


    /**
     * Queues downloadSoundCloudPlaylist on the pool; the task takes the shared mutex and calls the
     * listener once when the download finishes or fails.
     */
    public void startSoundCloudPlaylistDownload(final int artistId,
                                                final String playlistUrl,
                                                final ArtistPlaylistsUpdateListener listener){

        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (mutex){
                    downloadSoundCloudPlaylist(artistId, playlistUrl, listener);
                }
            }
        };

        MyThreadPool.addTask(task, 2);

    }

    /**
     * The request URL is the playlist URL with the app id postfix appended; the response must be a
     * JSON object holding a "tracks" array and may carry a "title".
     */
    private void downloadSoundCloudPlaylist(final int artistId, final String playlistUrl,
                                            ArtistPlaylistsUpdateListener listener){

        String response = mNetworkUtils.sendHttpGet(playlistUrl +
                Settings.LDP_SOUNDCLOUD_APP_ID_POSTFIX);

        if (response == null) {
            MiscUtils.log("Error while updating artist " + artistId + " soundcloud playlist. Return, do nothing.", true);
            notifyPlaylistsUpdateListener(listener,true);
            return;
        }

        MiscUtils.log("Downloaded soundcloud playlist for artistID: " + artistId, false);

        Realm realm = Realm.getDefaultInstance();
        // The transaction starts only after a successful download, and the old tracks for this
        // artist are deleted inside it, so a failure below restores them.
        realm.beginTransaction();

        RealmResults<SoundCloudTrackRealmObject> oldTracks =
                realm.where(SoundCloudTrackRealmObject.class)
                        .equalTo("artistId", artistId)
                        .findAll();

        oldTracks.deleteAllFromRealm();

        try {

            JSONArray tracks = new JSONObject(response).getJSONArray("tracks");
            JSONObject playlist = new JSONObject(response);

            for (int i = 0; i < tracks.length(); i++){

                JSONObject track = tracks.getJSONObject(i);
                Gson gson = RealmGsonParser.getDefaultGsonBuilder(
                        artistId);

                SoundCloudTrackRealmObject newTrack =
                        gson.fromJson(track.toString(),
                                SoundCloudTrackRealmObject.class);

                newTrack.setArtistId(artistId);
                newTrack.setUpdatedAtMs(System.currentTimeMillis());

                //Every track must have a duration and an id
                if(!track.has("duration")||
                        !track.has("id"))
                    throw new JSONException("Validity check failed");

                // The playlist title is copied onto every track, or an empty string when the
                // response has none.
                if(playlist.has("title"))
                    newTrack.setPlaylistTitle(playlist.getString("title"));
                else
                    newTrack.setPlaylistTitle("");

                MiscUtils.log("Playlist parsing. Artist id: "
                        + artistId+ ", Title: "
                        + newTrack.getTitle()+ ", playback count: "
                        + newTrack.getPlayback_count(), true);
                realm.copyToRealmOrUpdate(newTrack);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            MiscUtils.log("Error while updating artists config. Return, do nothing. " + e.getMessage(), true);
            realm.cancelTransaction();
            notifyPlaylistsUpdateListener(listener, true);
            realm.close();
            return;
        }

        realm.commitTransaction();
        realm.close();

        notifyPlaylistsUpdateListener(listener, false);
    }

    /**
     * A null listener makes every notification a no-op. errorInfo is passed on as an array, empty
     * when no extra arguments are given; youtubeViewsRequest passes the view count through it as a
     * string.
     */
    private void notifyPlaylistsUpdateListener(
            ArtistPlaylistsUpdateListener listener,
            boolean isError,
            Object... errorInfo){

        if(listener == null)
            return;

        listener.onPlaylistUpdated(isError, errorInfo);
    }

    public void startYoutubeViewsRequest(final int artistId, final String videoId,
                                         final ArtistPlaylistsUpdateListener listener){
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (mutex){
                    youtubeViewsRequest(artistId, videoId, listener);
                }
            }
        };
        MyThreadPool.addTask(task, 2);
    }

    /**
     * Looks up the stored video first; if it is not found the method returns with no listener
     * call. Otherwise the listener receives the view count as a string, either cached or freshly
     * fetched.
     */
    private void youtubeViewsRequest(final int artistId, final String videoId,
                                     ArtistPlaylistsUpdateListener listener){
        String response;

        String requestUrl = YoutubeUtils.getYoutubeVideoStatisticsRequestString(videoId, Settings.LDP_YOUTUBE_API_KEY);

        Realm realm = Realm.getDefaultInstance();
        YoutubeVideoRealmObject realmVideoObject = realm.where(YoutubeVideoRealmObject.class)
                .equalTo("artistId", artistId)
                .equalTo("videoId", videoId)
                .findFirst();

        if(realmVideoObject == null){
            MiscUtils.log("Video with id: " + videoId + " not found when requesting view count update", true);
            realm.close();
            return;
        } else {
            // Throttle: if less than YOUTUBE_UPDATE_INTERVAL_MS has passed since the last views
            // update, the stored count is reported with no network call. Example: stored views
            // 1200 gives the listener (false, "1200").
            if (System.currentTimeMillis() - realmVideoObject.getViewsUpdatedAtMs()
                    < YoutubeUtils.YOUTUBE_UPDATE_INTERVAL_MS){
                MiscUtils.log("Not updating video views for id " + videoId + ", time interval has not passed", false);
                notifyPlaylistsUpdateListener(listener,false, realmVideoObject.getViews()+"");
                realm.close();
                return;
            }
        }

        response = mNetworkUtils.sendHttpGet(requestUrl);

        if (response == null) {
            MiscUtils.log("Error while updating artist " + artistId + " youtube playlist. Return, do nothing.", true);
            notifyPlaylistsUpdateListener(listener,true);
            realm.close();
            return;
        }

        // realmVideoObject is a managed object, so its setters below need this open transaction.
        realm.beginTransaction();

        String views = null;
        try{
            JSONObject JSONPlaylistRoot = new JSONObject(response);
            JSONArray videosArray = JSONPlaylistRoot.getJSONArray("items");
            // The first item that has "statistics" is used and the loop ends. If no item has it,
            // views stays null, nothing changes, and the listener gets isError false with a null
            // value.
            for(int i =0; i<videosArray.length(); i++) {
                JSONObject video = videosArray.getJSONObject(i);

                if(video.has("statistics")){
                    views = video.getJSONObject("statistics").getString("viewCount");
                    int oldViewCount = realmVideoObject.getViews();
                    long oldViewsUpdateTime = realmVideoObject.getUpdatedAtMs();
                    long currTimeMs = System.currentTimeMillis();

                    if(currTimeMs == oldViewsUpdateTime){
                        int newViewCount = Integer.parseInt(views);
                    }

                    // viewCount arrives as a string; text that is not a number, or a number above
                    // int range such as "3000000000", throws NumberFormatException, which is
                    // caught below and cancels the update.
                    realmVideoObject.setViews(Integer.parseInt(views));
                    realmVideoObject.setViewsUpdatedAtMs(currTimeMs);
                    break;
                }
            }

        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            MiscUtils.log("Error while updating artists config. Return, cancel transaction. "
                    + e.getMessage(), true);
            realm.cancelTransaction();
            notifyPlaylistsUpdateListener(listener, true);
            realm.close();
            return;
        }

        realm.commitTransaction();
        realm.close();

        notifyPlaylistsUpdateListener(listener, false, views);
    }

}
