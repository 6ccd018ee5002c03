// The parts of outside APIs the app reads, served by the stub server from data/youtube.json, data/soundcloud.json
// and its custom presets: YouTube Data API v3, YouTube thumbnails, SoundCloud playlists/streams, Branch link lookup.
package com.calrozo.stubserver;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each entry point checks the request's key or client id, looks items up in the parsed data files
 * and builds maps that Reply.json writes out. Thumbnail, waveform and stream URLs are built from
 * the request's base URL, so follow-up requests come back to this server.
 */
final class OutsideApis {

    private static final String[] THUMBNAIL_SIZES = {"default", "medium", "high", "standard", "maxres"};
    private static final String[] THUMBNAIL_FILES = {"default", "mqdefault", "hqdefault", "sddefault", "maxresdefault"};

    private OutsideApis() {
    }

    private static Reply youtubeError(int code, String reason, String message) {
        return Reply.json(code, Json.map("error", Json.map("code", code, "message", message,
                "errors", java.util.Collections.singletonList(Json.map("message", message, "domain", "youtube.parameter",
                        "reason", reason)))));
    }

    /** GET base + "/youtube/v3/{playlistItems,videos}?part=...&key=..." */
    static Reply youtube(StubState s, String resource, Request r) throws IOException {
        if (!StubTokens.YOUTUBE_API_KEY.equals(r.param("key"))) {
            return youtubeError(400, "keyInvalid", "API key not valid. Please pass a valid API key.");
        }
        String part = r.param("part");
        if (part.isEmpty()) {
            return youtubeError(400, "missingRequiredParameter", "No filter selected. Expected one of: part");
        }
        Map<String, Object> data = s.dataJson("youtube.json");
        Map<String, Object> videos = Json.obj(data.get("videos"));
        List<Object> items = new ArrayList<>();
        Map<String, Object> result = new LinkedHashMap<>();
        if (resource.equals("playlistItems")) {
            String playlistId = r.param("playlistId");
            Object playlist = Json.obj(data.get("playlists")).get(playlistId);
            if (playlist == null) {
                return youtubeError(404, "playlistNotFound",
                        "The playlist identified with the request's playlistId parameter cannot be found.");
            }
            List<Object> ids = Json.list(playlist);
            int max = boundedInt(r.param("maxResults"), 5, 0, 50);
            // Page tokens here are plain start offsets, unlike YouTube's opaque tokens, and a
            // token that is not a number gives the first page; with maxResults 5 and 12 ids, token
            // "5" returns positions 5 to 9 and nextPageToken "10".
            int start = boundedInt(r.param("pageToken"), 0, 0, ids.size());
            for (int i = start; i < ids.size() && i < start + max; i++) {
                String videoId = Json.str(ids.get(i));
                // playlistItems always carry a snippet whatever part names here, while YouTube
                // returns only the parts asked for.
                Map<String, Object> snippet = snippet(videoId, Json.obj(videos.get(videoId)), r.baseUrl);
                snippet.put("playlistId", playlistId);
                snippet.put("position", i);
                snippet.put("resourceId", Json.map("kind", "youtube#video", "videoId", videoId));
                items.add(Json.map("kind", "youtube#playlistItem", "id", playlistId + "_" + i, "snippet", snippet));
            }
            result.put("kind", "youtube#playlistItemListResponse");
            if (start + max < ids.size()) {
                result.put("nextPageToken", String.valueOf(start + max));
            }
            result.put("pageInfo", Json.map("totalResults", ids.size(), "resultsPerPage", max));
        } else if (resource.equals("videos")) {
            for (String videoId : r.param("id").split(",")) {
                Object video = videos.get(videoId.trim());
                if (video == null) {
                    continue;
                }
                Map<String, Object> v = Json.obj(video);
                Map<String, Object> item = Json.map("kind", "youtube#video", "id", videoId.trim());
                // Part names other than these three are skipped in this stub; YouTube rejects them
                // with an error.
                for (String p : part.split(",")) {
                    switch (p.trim()) {
                        case "snippet":
                            item.put("snippet", snippet(videoId.trim(), v, r.baseUrl));
                            break;
                        case "statistics":
                            // likeCount and commentCount are always "0" here, not the video's own
                            // counts as YouTube gives them.
                            item.put("statistics", Json.map("viewCount", Json.str(v.get("viewCount")),
                                    "likeCount", "0", "commentCount", "0"));
                            break;
                        case "contentDetails":
                            // dimension, definition and caption are the same for every video in
                            // this stub, whereas YouTube reports each video's own.
                            item.put("contentDetails", Json.map("duration", Json.str(v.get("duration")),
                                    "dimension", "2d", "definition", "hd", "caption", "false"));
                            break;
                        default:
                            break;
                    }
                }
                items.add(item);
            }
            result.put("kind", "youtube#videoListResponse");
            result.put("pageInfo", Json.map("totalResults", items.size(), "resultsPerPage", items.size()));
        } else {
            return Reply.notFound("youtube resource " + resource);
        }
        result.put("items", items);
        return Reply.json(result);
    }

    private static Map<String, Object> snippet(String videoId, Map<String, Object> video, String baseUrl) {
        Map<String, Object> thumbnails = new LinkedHashMap<>();
        for (int i = 0; i < THUMBNAIL_SIZES.length; i++) {
            // Every size gets 120 by 90 here, while YouTube's medium, high, standard and maxres
            // thumbnails are 320x180, 480x360, 640x480 and 1280x720.
            thumbnails.put(THUMBNAIL_SIZES[i], Json.map("url", baseUrl + "/ytimg/vi/" + videoId + "/"
                    + THUMBNAIL_FILES[i] + ".jpg", "width", 120, "height", 90));
        }
        Map<String, Object> snippet = new LinkedHashMap<>();
        snippet.put("publishedAt", Json.str(video.get("publishedAt")));
        // All videos share one channel id and title in this stub, unlike YouTube, where these name
        // the uploading channel.
        snippet.put("channelId", "UCstubChannel");
        snippet.put("title", Json.str(video.get("title")));
        snippet.put("description", Json.str(video.get("description")));
        snippet.put("thumbnails", thumbnails);
        snippet.put("channelTitle", "Stub channel");
        return snippet;
    }

    private static int boundedInt(String value, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(value.trim())));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** GET base + "/ytimg/vi/<videoId>/<size>.jpg": a thumbnail for each known video. */
    static Reply thumbnail(StubState s, String rest) throws IOException {
        String videoId = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        if (!Json.obj(s.dataJson("youtube.json").get("videos")).containsKey(videoId)) {
            return Reply.notFound("video " + videoId);
        }
        // Every size of every known video gets the same PNG, sent as image/png, although the URL
        // ends in .jpg and YouTube serves a JPEG of the requested size.
        return new Reply(200, "image/png", Files.readAllBytes(new File(s.dataDir, "images/thumb.png").toPath()));
    }

    /** GET base + "/soundcloud/playlists/<id>", ".../tracks/<id>/stream", ".../tracks/<id>/waveform.png" */
    static Reply soundcloud(StubState s, String rest, Request r) throws IOException {
        Map<String, Object> data = s.dataJson("soundcloud.json");
        Map<String, Object> tracks = Json.obj(data.get("tracks"));
        String[] parts = rest.split("/");
        if (parts.length == 3 && parts[0].equals("tracks") && parts[2].equals("waveform.png")
                && tracks.containsKey(parts[1])) {
            return new Reply(200, "image/png", Files.readAllBytes(new File(s.dataDir, "images/waveform.png").toPath()));
        }
        if (!StubTokens.SOUNDCLOUD_CLIENT_ID.equals(r.param("client_id"))) {
            return Reply.json(401, Json.map("errors",
                    java.util.Collections.singletonList(Json.map("error_message", "401 - Unauthorized"))));
        }
        if (parts.length == 2 && parts[0].equals("playlists")) {
            Object playlist = Json.obj(data.get("playlists")).get(parts[1]);
            if (playlist == null) {
                return Reply.json(404, Json.map("errors",
                        java.util.Collections.singletonList(Json.map("error_message", "404 - Not Found"))));
            }
            Map<String, Object> p = Json.obj(playlist);
            List<Object> trackList = new ArrayList<>();
            long total = 0;
            for (Object id : Json.list(p.get("tracks"))) {
                String trackId = Json.str(id);
                Map<String, Object> t = Json.obj(tracks.get(trackId));
                total += Long.parseLong(Json.str(t.get("duration")));
                Map<String, Object> track = new LinkedHashMap<>();
                track.put("kind", "track");
                track.put("id", Long.parseLong(trackId));
                track.put("title", Json.str(t.get("title")));
                track.put("description", "");
                track.put("duration", t.get("duration"));
                track.put("playback_count", t.get("playback_count"));
                track.put("label_name", "");
                track.put("original_format", "wav");
                track.put("purchase_url", "");
                track.put("uri", r.baseUrl + "/soundcloud/tracks/" + trackId);
                track.put("permalink_url", r.baseUrl + "/soundcloud/tracks/" + trackId);
                track.put("artwork_url", "");
                track.put("waveform_url", r.baseUrl + "/soundcloud/tracks/" + trackId + "/waveform.png");
                track.put("stream_url", r.baseUrl + "/soundcloud/tracks/" + trackId + "/stream");
                track.put("last_modified", "2020/01/01 00:00:00 +0000");
                trackList.add(track);
            }
            return Reply.json(Json.map("kind", "playlist", "id", Long.parseLong(parts[1]),
                    "title", Json.str(p.get("title")), "duration", total, "track_count", trackList.size(),
                    "tracks", trackList));
        }
        if (parts.length == 3 && parts[0].equals("tracks") && parts[2].equals("stream") && tracks.containsKey(parts[1])) {
            return new Reply(200, "audio/wav", Files.readAllBytes(new File(s.dataDir, "sounds/track.wav").toPath()));
        }
        return Reply.json(404, Json.map("errors",
                java.util.Collections.singletonList(Json.map("error_message", "404 - Not Found"))));
    }

    /** GET base + "/branch/v1/url?url=<deep link>&branch_key=<key>": the data of a deep link that savePreset made. */
    static Reply branch(StubState s, Request r) {
        // the app puts the link in unencoded, so take everything between "url=" and "&branch_key="
        String query = r.rawQuery == null ? "" : r.rawQuery;
        int keyAt = query.lastIndexOf("&branch_key=");
        String key = keyAt < 0 ? "" : decode(query.substring(keyAt + "&branch_key=".length()));
        String link = query.startsWith("url=") ? decode(query.substring(4, keyAt < 0 ? query.length() : keyAt)) : "";
        if (!StubTokens.BRANCH_KEY.equals(key)) {
            return Reply.json(400, Json.map("error", Json.map("code", 400,
                    "message", "Invalid or missing app id, Branch key, or secret")));
        }
        StubState.CustomPreset found = null;
        for (StubState.CustomPreset preset : s.customPresets.values()) {
            if (sameLink(s.deepLink(preset), link)) {
                found = preset;
            }
        }
        if (found == null) {
            return Reply.json(404, Json.map("error", Json.map("code", 404, "message", "Link not found")));
        }
        StubState.User author = s.user(found.ownerUserId);
        String authorName = author == null || author.name.isEmpty() ? found.field("createdBy") : author.name;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("custom_preset_id", found.id);
        data.put("custom_preset_name", found.field("name"));
        data.put("author_name", authorName);
        data.put("feed_post_id", String.valueOf(found.postId));
        data.put("$canonical_identifier", "customPreset/" + found.id);
        return Reply.json(Json.map("data", data, "url", s.deepLink(found), "type", 0));
    }

    private static boolean sameLink(String a, String b) {
        return strip(a).equals(strip(b));
    }

    private static String strip(String link) {
        String s = link.trim().replaceFirst("^[a-zA-Z]+://", "");
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }
}
