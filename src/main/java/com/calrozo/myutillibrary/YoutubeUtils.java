package com.calrozo.myutillibrary;

import com.calrozo.sellebex24constants.Settings;

public class YoutubeUtils {

    public static boolean mIsYouTubeMessageShown = false;

    public static String getYoutubeVideoUrl(String videoId) {
        return "http://www.youtube.com/watch?v=" + videoId;
    }

    public static String getYoutubeDefaultPreviewUrl(String videoId) {
        return "https://i.ytimg.com/vi/" + videoId + "/mqdefault.jpg";
    }

    public static String getYoutubeBigPreviewUrl(String videoId) {
        return "https://i.ytimg.com/vi/" + videoId + "/sddefault.jpg";
    }

    public static String getYoutubeBestMatchingPreview(String videoId, int width) {
        if(width <= 480) {
            return getYoutubeDefaultPreviewUrl(videoId);
        } else {
            return getYoutubeBigPreviewUrl(videoId);
        }
    }

    public static String getYoutubeVideoId(String videoUrl) {
        // youtube id code is after last "=" sign
        int pos = videoUrl.lastIndexOf("=");
        // Takes the text after the last "=". For "watch?v=abc&t=30" this gives "30". With no "=",
        // the whole string comes back.
        return videoUrl.substring(pos+1);
    }

    // builds request URL for the default playlist from Settings
    public static String getYoutubePlaylistRequestString() {
        // One response holds at most 50 playlist items.
        return "https://www.googleapis.com/youtube/v3/playlistItems?part=" +
                "snippet&maxResults=50&playlistId=" + Settings.LDP_YOUTUBE_PLAYLIST_ID +
                "&key=" + Settings.LDP_YOUTUBE_API_KEY;
    }

    public static String getYoutubePlaylistRequestString(String playlistId) {
        // playlistId is inserted as given, without URL encoding.
        return "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet" +
                "&maxResults=50&playlistId=" + playlistId + "&key=" + Settings.LDP_YOUTUBE_API_KEY;
    }

    // builds request URL for video snippet and statistics
    public static String getYoutubeVideoStatisticsRequestString(String videoId) {
        // videoId is inserted as given. The API key from Settings goes into every request URL.
        return "https://www.googleapis.com/youtube/v3/videos?part=snippet,statistics&id=" +
                videoId + "&key=" + Settings.LDP_YOUTUBE_API_KEY;
    }
}
