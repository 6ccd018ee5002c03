package com.calrozo.myutillibrary.otherUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.calrozo.myutillibrary.systemUtils.Iso8601DurationParser;
import com.calrozo.sellebex24constants.Settings;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

public class YoutubeUtils {

    public static boolean mIsYouTubeMessageShown = false;

    public static String getYoutubeVideoUrl(String videoId) {
        return "http://www.youtube.com/watch?v=" + videoId;
    }

    public static String getYoutubeDefaultPreviewUrl(String videoId) {
        return Settings.LDP_YOUTUBE_IMAGES_URL + "vi/" + videoId + "/mqdefault.jpg";
    }

    public static String getYoutubeBigPreviewUrl(String videoId) {
        return Settings.LDP_YOUTUBE_IMAGES_URL + "vi/" + videoId + "/sddefault.jpg";
    }

    public static String getYoutubeBestMatchingPreview(String videoId, int width) {
        if(width <= 480) {
            return getYoutubeDefaultPreviewUrl(videoId);
        } else {
            return getYoutubeBigPreviewUrl(videoId);
        }
    }

    public static String getYoutubeVideoId(String videoUrl) {
        // youtube id code is the value of the "v" parameter, else after last "=" sign
        int pos = videoUrl.indexOf("?v=");
        if (pos < 0) {
            pos = videoUrl.indexOf("&v=");
        }
        pos = pos < 0 ? videoUrl.lastIndexOf("=") + 1 : pos + 3;
        // Takes the text up to the next "&" or "#". For "watch?v=abc&t=30" this gives "abc". With no "=",
        // the whole string comes back.
        int end = videoUrl.length();
        int amp = videoUrl.indexOf('&', pos);
        if (amp >= 0) {
            end = amp;
        }
        int hash = videoUrl.indexOf('#', pos);
        if (hash >= 0 && hash < end) {
            end = hash;
        }
        return videoUrl.substring(pos, end);
    }

    /** How long stored YouTube data (playlists, view counts) stays fresh: 24 hours. */
    public static final long YOUTUBE_UPDATE_INTERVAL_MS = 24L * 60 * 60 * 1000;
    /** How long a stored SoundCloud playlist stays fresh: 24 hours. */
    public static final long SOUNDCLOUD_UPDATE_INTERVAL_MS = 24L * 60 * 60 * 1000;

    // base of the YouTube Data API requests, from Settings
    private static String getYoutubeApiBaseUrl() {
        String base = Settings.LDP_YOUTUBE_API_URL;
        if (base == null) {
            base = "";
        }
        return base.endsWith("/") || base.isEmpty() ? base : base + "/";
    }

    // builds request URL for the default playlist from Settings
    public static String getYoutubePlaylistRequestString() {
        return getYoutubePlaylistRequestString(Settings.LDP_YOUTUBE_PLAYLIST_ID, Settings.LDP_YOUTUBE_API_KEY);
    }

    public static String getYoutubePlaylistRequestString(String playlistId, String apiKey) {
        // One response holds at most 50 playlist items. playlistId is inserted as given, without
        // URL encoding.
        return getYoutubeApiBaseUrl() + "playlistItems?part=snippet" +
                "&maxResults=50&playlistId=" + playlistId + "&key=" + apiKey;
    }

    // builds request URL for video snippet and statistics
    public static String getYoutubeVideoStatisticsRequestString(String videoId, String apiKey) {
        return getYoutubeApiBaseUrl() + "videos?part=snippet,statistics&id=" +
                videoId + "&key=" + apiKey;
    }

    // builds request URL for the video's content details (its "duration")
    public static String getYoutubeVideoContentDetailsRequestString(String videoId, String apiKey) {
        return getYoutubeApiBaseUrl() + "videos?part=contentDetails&id=" +
                videoId + "&key=" + apiKey;
    }

    // builds request URL that lists the video by id: an empty "items" means there is no such video
    public static String getYoutubeVideoIdRequestString(String videoId, String apiKey) {
        return getYoutubeApiBaseUrl() + "videos?part=id&id=" + videoId + "&key=" + apiKey;
    }

    /**
     * Converts a YouTube duration such as "PT4M13S" into milliseconds (253000).
     */
    public static long youtubeTimeStampToMilliseconds(String timeStamp) {
        return Iso8601DurationParser.parseDuration(timeStamp);
    }

    /**
     * Opens the video in the YouTube app when it can play it, else in the browser; in the latter
     * case the install hint is shown once.
     */
    public static void tryPlayYoutubeVideo(Activity activity, String videoId, String apiKey, String installYoutubeMessage) {
        if (activity == null) {
            return;
        }
        if (YouTubeIntents.canResolvePlayVideoIntent(activity)) {
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(activity, apiKey, videoId, 0, false, true);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getYoutubeVideoUrl(videoId))));
            }
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getYoutubeVideoUrl(videoId))));
            } catch (ActivityNotFoundException e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
            }
            if (!mIsYouTubeMessageShown) {
                ToastFactory.makeText(activity, installYoutubeMessage, Toast.LENGTH_LONG).show();
                mIsYouTubeMessageShown = true;
            }
        }
    }
}
