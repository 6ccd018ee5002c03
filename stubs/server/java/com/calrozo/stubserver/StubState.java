// In-memory state of the stub server (users, promo codes, custom presets, posts, reports) and the shipped data it reads.
package com.calrozo.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class StubState {

    static final class User {
        final String userId;
        final int internalId;
        int coins;
        final Set<String> presetsIds = new LinkedHashSet<>();
        boolean adsRemoved;
        boolean androidSynced;
        boolean iosSynced;
        boolean dataTransferred;
        String name = "";
        String email = "";
        String description = "";
        String link = "";
        String imageUrl = "";
        boolean hasAvatarFile;
        int avatarVersion;
        final Set<Integer> following = new LinkedHashSet<>();
        final Set<String> transactions = new HashSet<>();
        final Set<String> usedPromoCodes = new HashSet<>();

        User(String userId, int internalId) {
            this.userId = userId;
            this.internalId = internalId;
        }
    }

    static final class Promo {
        final int coins;
        final boolean removesAds;
        final int maxUses;
        int uses;

        Promo(int coins, boolean removesAds, int maxUses) {
            this.coins = coins;
            this.removesAds = removesAds;
            this.maxUses = maxUses;
        }
    }

    static final class CustomPreset {
        final String id;
        final String ownerUserId;
        final Map<String, String> fields = new LinkedHashMap<>();
        final List<Map<String, Object>> pads = new ArrayList<>();
        String transferStatus = "0";
        boolean hasCover;
        boolean hasArchive;
        boolean hasAudio;
        int downloads;
        int postId;

        CustomPreset(String id, String ownerUserId) {
            this.id = id;
            this.ownerUserId = ownerUserId;
        }

        String field(String name) {
            String value = fields.get(name);
            return value == null ? "" : value;
        }

        boolean isComplete() {
            return hasArchive && "10".equals(transferStatus);
        }
    }

    static final class Post {
        final int id;
        final String customPresetId;
        final int authorInternalId;
        final long createdSeconds;
        final Set<Integer> likes = new LinkedHashSet<>();
        boolean isPublic;
        String postText;
        boolean deleted;
        boolean featured;

        Post(int id, String customPresetId, int authorInternalId, long createdSeconds) {
            this.id = id;
            this.customPresetId = customPresetId;
            this.authorInternalId = authorInternalId;
            this.createdSeconds = createdSeconds;
        }
    }

    final File dataDir;
    final File stateDir;
    final Map<String, User> users = new LinkedHashMap<>();
    final TreeMap<Integer, User> usersByInternalId = new TreeMap<>();
    final Map<String, Promo> promos = new LinkedHashMap<>();
    final Map<String, CustomPreset> customPresets = new LinkedHashMap<>();
    final TreeMap<Integer, Post> posts = new TreeMap<>();
    final List<String[]> reports = new ArrayList<>();
    int nextInternalId = 1;
    int nextCustomPresetId = 100001;
    int nextPostId = 1;

    StubState(File dataDir, File stateDir) {
        this.dataDir = dataDir;
        this.stateDir = stateDir;
    }

    User user(String userId) {
        return users.get(userId);
    }

    User userOrCreate(String userId) {
        User user = users.get(userId);
        if (user == null) {
            user = new User(userId, nextInternalId++);
            users.put(userId, user);
            usersByInternalId.put(user.internalId, user);
        }
        return user;
    }

    User userByInternalId(String internalId) {
        try {
            return usersByInternalId.get(Integer.parseInt(internalId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    void deleteUser(User user) {
        users.remove(user.userId);
        usersByInternalId.remove(user.internalId);
        for (User other : users.values()) {
            other.following.remove(user.internalId);
        }
        for (Post post : posts.values()) {
            post.likes.remove(user.internalId);
            if (post.authorInternalId == user.internalId) {
                post.deleted = true;
            }
        }
    }

    int followersCount(User user) {
        int count = 0;
        for (User other : users.values()) {
            if (other.following.contains(user.internalId)) {
                count++;
            }
        }
        return count;
    }

    /** A post shows in feeds once its preset's files are uploaded and the transfer is completed. */
    boolean isVisible(Post post) {
        CustomPreset preset = customPresets.get(post.customPresetId);
        return !post.deleted && preset != null && preset.isComplete();
    }

    int countPosts(User user, boolean onlyPublic) {
        int count = 0;
        for (Post post : posts.values()) {
            if (post.authorInternalId == user.internalId && isVisible(post) && (post.isPublic || !onlyPublic)) {
                count++;
            }
        }
        return count;
    }

    String avatarUrl(User user, String baseUrl) {
        if (user.hasAvatarFile) {
            return baseUrl + "/files/avatars/" + user.internalId + ".jpg?v=" + user.avatarVersion;
        }
        return user.imageUrl;
    }

    /** Profile keys of a user as seen by viewer (null = nobody signed in). */
    Map<String, Object> userProfile(User user, User viewer, String baseUrl) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("internalUserId", String.valueOf(user.internalId));
        result.put("name", user.name);
        result.put("email", user == viewer ? user.email : "");
        result.put("description", user.description);
        result.put("link", user.link);
        result.put("imageUrl", avatarUrl(user, baseUrl));
        result.put("countOfPublicPosts", countPosts(user, true));
        result.put("countOfFollowings", user.following.size());
        result.put("countOfFollowers", followersCount(user));
        result.put("isFollowing", viewer != null && viewer.following.contains(user.internalId) ? 1 : 0);
        result.put("isFollower", viewer != null && viewer.following.contains(user.internalId) ? 1 : 0);
        return result;
    }

    /** Own-account keys that the app stores after getUserData, followUser and updateUserProfileData. */
    void putOwnProfile(Map<String, Object> result, User user, String baseUrl) {
        result.put("internalUserId", String.valueOf(user.internalId));
        result.put("name", user.name);
        result.put("email", user.email);
        result.put("description", user.description);
        result.put("link", user.link);
        result.put("imageUrl", avatarUrl(user, baseUrl));
        result.put("countOfAllPosts", countPosts(user, false));
        result.put("countOfPublicPosts", countPosts(user, true));
        result.put("countOfUserFollowings", user.following.size());
        result.put("countOfUserFollowers", followersCount(user));
    }

    String customFileUrl(CustomPreset preset, String fileName, String baseUrl) {
        return baseUrl + "/files/custom/" + preset.id + "/" + fileName;
    }

    String deepLink(CustomPreset preset) {
        return StubTokens.DEEP_LINK_PREFIX + preset.id;
    }

    Map<String, Object> postJson(Post post, User viewer, String baseUrl) {
        CustomPreset preset = customPresets.get(post.customPresetId);
        User author = usersByInternalId.get(post.authorInternalId);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", String.valueOf(post.id));
        result.put("createdDate", String.valueOf(post.createdSeconds));
        result.put("internalUserId", String.valueOf(post.authorInternalId));
        result.put("countOfLikes", post.likes.size());
        result.put("isLikedByUser", viewer != null && post.likes.contains(viewer.internalId) ? 1 : 0);
        result.put("isCreatedByUser", viewer != null && viewer.internalId == post.authorInternalId ? 1 : 0);
        result.put("postText", post.postText);
        result.put("isPublic", post.isPublic ? 1 : 0);
        result.put("authorImageUrl", author == null ? "" : avatarUrl(author, baseUrl));
        result.put("authorName", author == null ? preset.field("createdBy") : author.name);
        Map<String, Object> presetJson = new LinkedHashMap<>();
        presetJson.put("id", preset.id);
        presetJson.put("name", preset.field("name"));
        presetJson.put("coverImage", preset.hasCover ? customFileUrl(preset, "presetCover.png", baseUrl) : "");
        presetJson.put("deepLink", deepLink(preset));
        presetJson.put("countOfDownloads", preset.downloads);
        presetJson.put("createdBy", preset.field("createdBy"));
        presetJson.put("audioPreview", preset.hasAudio ? customFileUrl(preset, "audiopreview.wav", baseUrl) : "");
        presetJson.put("videoPreview", preset.field("videoPreview"));
        result.put("customPreset", presetJson);
        return result;
    }

    File customPresetDir(CustomPreset preset) {
        return new File(stateDir, "custom/" + preset.id);
    }

    File avatarFile(User user) {
        return new File(stateDir, "avatars/" + user.internalId + ".jpg");
    }

    /** The shipped presets list (data/config/presets_config.json), "{base}" left in place. */
    List<Object> presetsConfig() throws IOException {
        return Json.list(Json.parse(readDataText("config/presets_config.json")));
    }

    Map<String, Object> dataJson(String name) throws IOException {
        return Json.obj(Json.parse(readDataText(name)));
    }

    String readDataText(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
