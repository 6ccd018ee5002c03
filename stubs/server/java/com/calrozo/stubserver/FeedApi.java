// The feed of the stub server: post lists (base + "/feed/getPosts") and post stats (base + "/feedStats/<action>").
package com.calrozo.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FeedApi {

    private static final String FT = StubTokens.FEED_SERVER_TOKEN;

    private FeedApi() {
    }

    static Reply posts(StubState s, String action, Request r) {
        if (!"getPosts".equals(action)) {
            return Reply.error("64", "wrong action", "unknown action: " + action);
        }
        String limitText = r.param("limit");
        if (limitText.isEmpty()) {
            return Reply.error("2", "limit not passed", "");
        }
        if (!"1".equals(r.param("scriptVersion"))) {
            return Reply.error("16", "wrong script version", "scriptVersion must be 1");
        }
        String since = r.param("sinceFeedPostId");
        String userId = r.param("userId");
        if (!StubState.md5(limitText + since + userId + FT).equals(r.param("hash"))) {
            return Reply.error("32", "invalid hash", "");
        }
        int limit;
        int sinceId;
        try {
            limit = Integer.parseInt(limitText.trim());
            sinceId = since.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(since.trim());
        } catch (NumberFormatException e) {
            return Reply.error("2", "limit not passed", "limit and sinceFeedPostId must be numbers");
        }
        StubState.User viewer = userId.isEmpty() ? null : s.user(userId);
        boolean userPostsOnly = "1".equals(r.param("userPostsOnly"));
        StubState.User author = null;
        if (userPostsOnly) {
            String internalId = r.param("internalUserId");
            author = internalId.isEmpty() || internalId.equals(userId) ? viewer : s.userByInternalId(internalId);
        }
        String term = r.param("searchTerm").trim().toLowerCase(Locale.ROOT);
        List<StubState.Post> matched = new ArrayList<>();
        for (StubState.Post post : s.posts.descendingMap().values()) {
            if (!s.isVisible(post) || post.id > sinceId) {
                continue;
            }
            if (userPostsOnly) {
                if (author == null || post.authorInternalId != author.internalId
                        || (!post.isPublic && author != viewer)) {
                    continue;
                }
            } else {
                if (!post.isPublic) {
                    continue;
                }
                if ("1".equals(r.param("isFeatured")) && !post.featured) {
                    continue;
                }
                if ("1".equals(r.param("onlyFollowing"))
                        && (viewer == null || !viewer.following.contains(post.authorInternalId))) {
                    continue;
                }
            }
            if (!term.isEmpty() && !searchText(s, post).contains(term)) {
                continue;
            }
            matched.add(post);
        }
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < matched.size() && i < limit; i++) {
            data.add(s.postJson(matched.get(i), viewer, r.baseUrl));
        }
        Map<String, Object> result = Json.map("data", data);
        if (limit >= 0 && matched.size() > limit) {
            result.put("next", Json.map("id", matched.get(limit).id));
        }
        return Reply.json(result);
    }

    private static String searchText(StubState s, StubState.Post post) {
        StubState.CustomPreset preset = s.customPresets.get(post.customPresetId);
        StubState.User author = s.usersByInternalId.get(post.authorInternalId);
        return (post.postText + "\n" + preset.field("name") + "\n" + preset.field("tags") + "\n"
                + preset.field("createdBy") + "\n" + (author == null ? "" : author.name)).toLowerCase(Locale.ROOT);
    }

    static Reply stats(StubState s, String action, Request r) {
        if (!"1".equals(r.param("scriptVersion"))) {
            return Reply.error("16", "wrong script version", "scriptVersion must be 1");
        }
        String userId = r.param("userId");
        String postId = r.param("postId");
        switch (action) {
            case "likePost":
                return likePost(s, r, userId, postId);
            case "downloadPreset":
                return downloadPreset(s, r);
            case "reportPost":
                return reportPost(s, r, userId, postId);
            case "deletePost":
                return deletePost(s, r, userId, postId);
            case "getPost":
                return getPost(s, r, userId, postId);
            default:
                return Reply.error("4", "not allowed action", "unknown action: " + action);
        }
    }

    private static boolean hashOk(Request r, String source) {
        return StubState.md5(source + FT).equals(r.param("hash"));
    }

    private static Reply badHash() {
        return Reply.error("8", "invalid hash", "");
    }

    private static StubState.Post visiblePost(StubState s, String postId, StubState.User viewer) {
        StubState.Post post;
        try {
            post = s.posts.get(Integer.parseInt(postId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
        if (post == null || !s.isVisible(post)) {
            return null;
        }
        if (!post.isPublic && (viewer == null || viewer.internalId != post.authorInternalId)) {
            return null;
        }
        return post;
    }

    private static Reply noPost(String postId) {
        return Reply.error("64", "no feed post data", "postId: " + postId);
    }

    private static Reply likePost(StubState s, Request r, String userId, String postId) {
        if (!hashOk(r, userId + "likePost" + postId)) {
            return badHash();
        }
        if (userId.isEmpty()) {
            return Reply.error("2", "no user id", "");
        }
        StubState.User user = s.user(userId);
        if (user == null) {
            return Reply.error("32", "no user data", "userId: " + userId);
        }
        StubState.Post post = visiblePost(s, postId, user);
        if (post == null) {
            return noPost(postId);
        }
        if (!post.likes.remove(user.internalId)) {
            post.likes.add(user.internalId);
        }
        int liked = post.likes.contains(user.internalId) ? 1 : 0;
        int count = post.likes.size();
        return Reply.json(Json.map("postId", String.valueOf(post.id), "isLikedByUser", liked, "countOfLikes", count,
                "hash", StubState.md5(post.id + "" + liked + count + FT)));
    }

    private static Reply downloadPreset(StubState s, Request r) {
        String customPresetId = r.param("customPresetId");
        if (!hashOk(r, "downloadPreset" + customPresetId)) {
            return badHash();
        }
        StubState.CustomPreset preset = s.customPresets.get(customPresetId);
        if (preset == null || !preset.isComplete()) {
            return Reply.error("128", "no custom preset data", "customPresetId: " + customPresetId);
        }
        preset.downloads++;
        String postId = String.valueOf(preset.postId);
        return Reply.json(Json.map("customPresetId", preset.id, "postId", postId, "countOfDownloads", preset.downloads,
                "hash", StubState.md5(preset.id + postId + preset.downloads + FT)));
    }

    private static Reply reportPost(StubState s, Request r, String userId, String postId) {
        if (!hashOk(r, "reportPost" + postId)) {
            return badHash();
        }
        StubState.Post post = visiblePost(s, postId, s.user(userId));
        if (post == null) {
            return noPost(postId);
        }
        s.reports.add(new String[]{String.valueOf(post.id), userId});
        int reportId = s.reports.size();
        return Reply.json(Json.map("postId", String.valueOf(post.id), "reportId", reportId,
                "hash", StubState.md5(post.id + "" + reportId + FT)));
    }

    private static Reply deletePost(StubState s, Request r, String userId, String postId) {
        if (!hashOk(r, userId + "deletePost" + postId)) {
            return badHash();
        }
        if (userId.isEmpty()) {
            return Reply.error("2", "no user id", "");
        }
        StubState.User user = s.user(userId);
        if (user == null) {
            return Reply.error("32", "no user data", "userId: " + userId);
        }
        StubState.Post post = visiblePost(s, postId, user);
        if (post == null) {
            return noPost(postId);
        }
        if (post.authorInternalId != user.internalId) {
            return Reply.error("256", "feed post created by another user", "postId: " + postId);
        }
        post.deleted = true;
        return Reply.json(Json.map("postId", String.valueOf(post.id), "userId", userId, "isDeleted", 1,
                "hash", StubState.md5(userId + post.id + 1 + FT)));
    }

    private static Reply getPost(StubState s, Request r, String userId, String postId) {
        if (!hashOk(r, "getPost" + postId)) {
            return badHash();
        }
        StubState.User viewer = userId.isEmpty() ? null : s.user(userId);
        StubState.Post post = visiblePost(s, postId, viewer);
        if (post == null) {
            return noPost(postId);
        }
        return Reply.json(Json.map("post", s.postJson(post, viewer, r.baseUrl)));
    }
}
