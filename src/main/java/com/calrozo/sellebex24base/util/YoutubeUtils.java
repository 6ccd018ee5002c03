package com.calrozo.sellebex24base.util;

import com.calrozo.sellebex24constants.Settings;

public class YoutubeUtils
{
    public static String getYoutubeVideoId(String videoLink)
    {
        // Takes the "v" parameter's value, else everything after the last '='. For example,
        // "watch?v=abc123&t=30" gives "abc123". With no '=' in the link, the whole link is returned.
        int pos = videoLink.indexOf("?v=");
        if (pos < 0)
            pos = videoLink.indexOf("&v=");
        pos = pos < 0 ? videoLink.lastIndexOf("=") + 1 : pos + 3;
        int end = videoLink.indexOf('&', pos);
        return videoLink.substring(pos, end < 0 ? videoLink.length() : end);
    }

    public static String getYoutubePlaylistRequestString()
    {
        // Returns at most 50 playlist items per request.
        return "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet" +
                "&maxResults=50" +
                "&playlistId=" + Settings.LDP_YOUTUBE_PLAYLIST_ID +
                "&key=" + Settings.LDP_YOUTUBE_API_KEY;
    }


    public static String getYoutubeBigPreviewUrl(String youtubeVideoId)
    {
        // Maximum width: 640 pixels, maximum height: 480 pixels, no stretch
        return "https://i.ytimg.com/vi/" + youtubeVideoId + "/sddefault.jpg";
    }

    public static String getYoutubeDefaultPreviewUrl(String youtubeVideoId)
    {
        // Maximum width: 320 pixels, maximum height: 180 pixels, no stretch
        return "https://i.ytimg.com/vi/" + youtubeVideoId + "/mqdefault.jpg";
    }

    public static String getYoutubeBestMatchingPreview(String youtubeVideoId, int width)
    {
        // Widths up to 480 get the 320x180 preview. Wider views get the 640x480 one.
        if (width <= 480)
            return getYoutubeDefaultPreviewUrl(youtubeVideoId);
        else
            return getYoutubeBigPreviewUrl(youtubeVideoId);
    }

    public static String getYoutubeVideoStatisticsRequestString(String youtubeVideoID)
    {
        return "https://www.googleapis.com/youtube/v3/videos?part=snippet,statistics" +
                "&id=" + youtubeVideoID +
                "&key=" + Settings.LDP_YOUTUBE_API_KEY;
    }

    public static String getYoutubeVideoUrl(String videoId)
    {
        return "http://www.youtube.com/watch?v=" + videoId;
    }
}
