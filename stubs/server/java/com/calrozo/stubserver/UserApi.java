// The user API of the stub server (base + "/userApi/<action>"): accounts, coins, paid presets, promo codes, follows, profiles.
package com.calrozo.stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class UserApi {

    private static final String T = StubTokens.SECRET_SERVER_TOKEN;
    private static final int MAX_AVATAR_BYTES = 2 * 1024 * 1024;

    private UserApi() {
    }

    static Reply handle(StubState s, String action, Request r) throws IOException {
        switch (action) {
            case "getUserTransferFlag":
                return getUserTransferFlag(s, r);
            case "getUserData":
                return getUserData(s, r);
            case "restoreOldAccountData":
                return restoreOldAccountData(s, r);
            case "addCoins":
                return addCoins(s, r);
            case "addEarnedCoins":
                return addEarnedCoins(s, r);
            case "spendCoins":
                return spendCoins(s, r);
            case "applyPromoCode":
                return applyPromoCode(s, r);
            case "followUser":
                return followUser(s, r);
            case "updateUserProfileData":
                return updateUserProfileData(s, r);
            case "deleteUser":
                return deleteUser(s, r);
            case "getUserProfileData":
                return getUserProfileData(s, r);
            case "getUsers":
                return getUsers(s, r);
            default:
                return Reply.error("32", "wrong action", "unknown action: " + action);
        }
    }

    /** Script version, user id and request hash, in the order the server checks them. */
    private static Reply check(Request r, boolean needsScriptVersion, boolean needsUserId, String hashSource) {
        if (needsScriptVersion && !"1".equals(r.param("scriptVersion"))) {
            return Reply.error("1024", "wrong script version", "scriptVersion must be 1");
        }
        if (needsUserId && r.param("userId").isEmpty()) {
            return Reply.error("2", "required parameter userId not passed", "");
        }
        if (!StubState.md5(hashSource).equals(r.param("hash"))) {
            return Reply.error("4", "invalid hash", "");
        }
        return null;
    }

    private static Reply noUser(String userId) {
        return Reply.error("8", "user not found on the server", "userId: " + userId);
    }

    private static int parseAmount(String value) {
        try {
            int n = Integer.parseInt(value.trim());
            return n < 0 ? -1 : n;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String presetsIds(StubState.User u) {
        return String.join(";", u.presetsIds);
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static Reply getUserTransferFlag(StubState s, Request r) {
        String userId = r.param("userId");
        Reply e = check(r, false, true, userId + "getUserTransferFlag" + T);
        if (e != null) {
            return e;
        }
        StubState.User u = s.user(userId);
        String transferred = flag(u != null && u.dataTransferred);
        return Reply.json(Json.map("isDataTransferred", transferred,
                "hash", StubState.md5(userId + transferred + T)));
    }

    private static Reply userDataReply(StubState s, StubState.User u, Request r) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("currentCoins", String.valueOf(u.coins));
        result.put("presetsIds", presetsIds(u));
        result.put("isAdsRemoved", flag(u.adsRemoved));
        result.put("isAndroidSynced", flag(u.androidSynced));
        result.put("isIosSynced", flag(u.iosSynced));
        // no purchase can be verified here, so the server holds no subscription
        result.put("subscription", new LinkedHashMap<String, Object>());
        s.putOwnProfile(result, u, r.baseUrl);
        result.put("hash", StubState.md5(u.userId + u.coins + presetsIds(u) + flag(u.adsRemoved)
                + flag(u.androidSynced) + flag(u.iosSynced) + T));
        return Reply.json(result);
    }

    private static void moveOldAccount(StubState.User old, StubState.User u, String platform) {
        u.coins += old.coins;
        u.presetsIds.addAll(old.presetsIds);
        u.adsRemoved |= old.adsRemoved;
        old.dataTransferred = true;
        if ("ios".equals(platform)) {
            u.iosSynced = true;
        } else {
            u.androidSynced = true;
        }
    }

    private static Reply getUserData(StubState s, Request r) {
        String userId = r.param("userId");
        Reply e = check(r, true, true, userId + "getUserData" + T);
        if (e != null) {
            return e;
        }
        int batchCoins = 0;
        if (r.has("batchCoins")) {
            batchCoins = parseAmount(r.param("batchCoins"));
            if (batchCoins < 0) {
                return Reply.error("16384", "wrong parameter value", "batchCoins");
            }
        }
        StubState.User u = s.userOrCreate(userId);
        if (u.name.isEmpty()) {
            u.name = r.param("name");
        }
        if (u.email.isEmpty()) {
            u.email = r.param("email");
        }
        if (u.description.isEmpty()) {
            u.description = r.param("description");
        }
        if (u.link.isEmpty()) {
            u.link = r.param("link");
        }
        if (u.imageUrl.isEmpty()) {
            u.imageUrl = r.param("imageUrl");
        }
        String oldUserId = r.param("oldUserId");
        if (!oldUserId.isEmpty() && !oldUserId.equals(userId)) {
            StubState.User old = s.user(oldUserId);
            if (old != null && !old.dataTransferred && !u.androidSynced) {
                moveOldAccount(old, u, r.param("platform"));
            }
        }
        u.coins += batchCoins;
        for (String id : r.param("batchPresetsIds").split(";")) {
            if (!id.trim().isEmpty()) {
                u.presetsIds.add(id.trim());
            }
        }
        if ("1".equals(r.param("batchIsAdsRemoved"))) {
            u.adsRemoved = true;
        }
        return userDataReply(s, u, r);
    }

    private static Reply restoreOldAccountData(StubState s, Request r) {
        String userId = r.param("userId");
        String oldUserId = r.param("oldUserId");
        String platform = r.param("platform");
        Reply e = check(r, true, true, userId + "restoreOldAccountData" + oldUserId + platform + T);
        if (e != null) {
            return e;
        }
        if (oldUserId.isEmpty()) {
            return Reply.error("2048", "one of the required parameters were missed", "oldUserId");
        }
        StubState.User u = s.user(userId);
        if (u == null) {
            return noUser(userId);
        }
        StubState.User old = s.user(oldUserId);
        if (old == null || old == u) {
            return Reply.error("32768", "old account with provided id not found", "oldUserId: " + oldUserId);
        }
        if (old.dataTransferred) {
            return Reply.error("8192", "old user account already synced", "oldUserId: " + oldUserId);
        }
        if ("ios".equals(platform) ? u.iosSynced : u.androidSynced) {
            return Reply.error("4096", "firebase account already synced", "userId: " + userId);
        }
        moveOldAccount(old, u, platform);
        return userDataReply(s, u, r);
    }

    private static Reply addCoins(StubState s, Request r) {
        String userId = r.param("userId");
        String amount = r.param("addCoins");
        Reply e = check(r, true, true, userId + "addCoins" + amount + T);
        if (e != null) {
            return e;
        }
        StubState.User u = s.user(userId);
        if (u == null) {
            return noUser(userId);
        }
        int coins = parseAmount(amount);
        if (coins < 0) {
            return Reply.error("16384", "wrong parameter value", "addCoins");
        }
        String transactionId = r.param("appTransactionId");
        // a retried transaction is counted once
        if (transactionId.isEmpty() || u.transactions.add(transactionId)) {
            u.coins += coins;
            if ("1".equals(r.param("isAdsRemoved"))) {
                u.adsRemoved = true;
            }
        }
        return Reply.json(Json.map("currentCoins", String.valueOf(u.coins), "isAdsRemoved", flag(u.adsRemoved),
                "hash", StubState.md5(userId + u.coins + flag(u.adsRemoved) + T)));
    }

    private static Reply addEarnedCoins(StubState s, Request r) {
        String userId = r.param("userId");
        String amount = r.param("addCoins");
        Reply e = check(r, true, true, userId + "addEarnedCoins" + amount + T);
        if (e != null) {
            return e;
        }
        StubState.User u = s.user(userId);
        if (u == null) {
            return noUser(userId);
        }
        int coins = parseAmount(amount);
        if (coins < 0) {
            return Reply.error("16384", "wrong parameter value", "addCoins");
        }
        u.coins += coins;
        return Reply.json(Json.map("currentCoins", String.valueOf(u.coins),
                "hash", StubState.md5(userId + u.coins + T)));
    }

    private static Reply spendCoins(StubState s, Request r) throws IOException {
        String userId = r.param("userId");
        String price = r.param("spendCoins");
        String paidPresetId = r.param("addPresetId");
        Reply e = check(r, true, true, userId + "spendCoins" + price + paidPresetId + T);
        if (e != null) {
            return e;
        }
        StubState.User u = s.user(userId);
        if (u == null) {
            return noUser(userId);
        }
        Map<String, Object> preset = null;
        for (Object item : s.presetsConfig()) {
            Map<String, Object> p = Json.obj(item);
            if (!paidPresetId.isEmpty() && paidPresetId.equals(Json.str(p.get("paidPresetId")))) {
                preset = p;
            }
        }
        if (preset == null) {
            return Reply.error("65536", "wrong paid preset id to purchase", "addPresetId: " + paidPresetId);
        }
        String presetPrice = Json.str(preset.get("price"));
        if (!presetPrice.equals(price.trim())) {
            return Reply.error("16384", "wrong parameter value", "spendCoins must be " + presetPrice);
        }
        if (u.presetsIds.contains(paidPresetId)) {
            return spendError("64", "preset already purchased", u);
        }
        int cost = Integer.parseInt(presetPrice);
        if (u.coins < cost) {
            return spendError("16", "not enough coins", u);
        }
        u.coins -= cost;
        u.presetsIds.add(paidPresetId);
        return Reply.json(Json.map("currentCoins", String.valueOf(u.coins), "presetsIds", presetsIds(u),
                "hash", StubState.md5(userId + u.coins + presetsIds(u) + T)));
    }

    private static Reply spendError(String code, String message, StubState.User u) {
        return Reply.json(Json.map("error", Json.map("code", code, "message", message, "details", "",
                "currentCoins", String.valueOf(u.coins), "presetsIds", presetsIds(u))));
    }

    private static Reply applyPromoCode(StubState s, Request r) {
        String userId = r.param("userId");
        String code = r.param("promoCode");
        Reply e = check(r, true, true, userId + "applyPromoCode" + code + T);
        if (e != null) {
            return e;
        }
        StubState.User u = s.user(userId);
        if (u == null) {
            return noUser(userId);
        }
        StubState.Promo promo = s.promos.get(code.trim());
        String status;
        String coins = "0";
        String adsRemoved = "0";
        if (promo == null) {
            status = "128";
        } else if (u.usedPromoCodes.contains(code.trim())) {
            status = "256";
        } else if (promo.maxUses > 0 && promo.uses >= promo.maxUses) {
            status = "512";
        } else {
            // the app then adds the coins itself with addCoins
            status = "1";
            promo.uses++;
            u.usedPromoCodes.add(code.trim());
            coins = String.valueOf(promo.coins);
            adsRemoved = flag(promo.removesAds);
        }
        return Reply.json(Json.map("status", status, "coins", coins, "isAdsRemoved", adsRemoved,
                "hash", StubState.md5(userId + status + coins + adsRemoved + T)));
    }

    private static Reply followUser(StubState s, Request r) {
        String userId = r.param("userId");
        String targetId = r.param("internalUserId");
        Reply e = check(r, true, true, userId + "followUser" + targetId + T);
        if (e != null) {
            return e;
        }
        StubState.User u = s.user(userId);
        if (u == null) {
            return noUser(userId);
        }
        StubState.User target = s.userByInternalId(targetId);
        if (target == null) {
            return noUser("internalUserId " + targetId);
        }
        if (target == u) {
            return Reply.error("16384", "wrong parameter value", "a user can't follow himself");
        }
        boolean followed;
        if (u.following.contains(target.internalId)) {
            u.following.remove(target.internalId);
            followed = false;
        } else {
            u.following.add(target.internalId);
            followed = true;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        s.putOwnProfile(result, u, r.baseUrl);
        result.put("internalUserId", String.valueOf(target.internalId));
        result.put("isFollowed", followed ? 1 : 0);
        result.put("countOfFollowedUserFollowers", s.followersCount(target));
        result.put("countOfFollowedUserFollowings", target.following.size());
        result.put("hash", StubState.md5(userId + target.internalId + (followed ? 1 : 0) + T));
        return Reply.json(result);
    }

    private static Reply updateUserProfileData(StubState s, Request r) throws IOException {
        String userId = r.param("userId");
        Reply e = check(r, true, true, userId + "updateUserProfileData" + T);
        if (e != null) {
            return e;
        }
        StubState.User u = s.user(userId);
        if (u == null) {
            return noUser(userId);
        }
        Request.Part image = r.files.get("userProfileImage");
        if (image != null) {
            if (image.data.length > MAX_AVATAR_BYTES) {
                return Reply.error("1048576", "image file is too big", image.data.length + " bytes");
            }
            if (!isImage(image.data)) {
                return Reply.error("2097152", "image file not valid", image.fileName);
            }
            File file = s.avatarFile(u);
            file.getParentFile().mkdirs();
            try {
                Files.write(file.toPath(), image.data);
            } catch (IOException ex) {
                return Reply.error("4194304", "upload image failed", ex.toString());
            }
            u.hasAvatarFile = true;
            u.avatarVersion++;
        }
        if (r.has("name")) {
            u.name = r.param("name");
        }
        if (r.has("email")) {
            u.email = r.param("email");
        }
        if (r.has("description")) {
            u.description = r.param("description");
        }
        if (r.has("link")) {
            u.link = r.param("link");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        s.putOwnProfile(result, u, r.baseUrl);
        result.put("hash", StubState.md5(userId + T));
        return Reply.json(result);
    }

    private static boolean isImage(byte[] data) {
        boolean jpeg = data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
        boolean png = data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        return jpeg || png;
    }

    private static Reply deleteUser(StubState s, Request r) {
        String userId = r.param("userId");
        Reply e = check(r, true, true, userId + "deleteUser" + T);
        if (e != null) {
            return e;
        }
        StubState.User u = s.user(userId);
        if (u == null) {
            return noUser(userId);
        }
        s.deleteUser(u);
        s.avatarFile(u).delete();
        return Reply.json(Json.map("userId", userId, "isDeleted", 1));
    }

    private static Reply getUserProfileData(StubState s, Request r) {
        String userId = r.param("userId");
        Reply e = check(r, true, false, userId + "getUserProfileData" + T);
        if (e != null) {
            return e;
        }
        StubState.User viewer = userId.isEmpty() ? null : s.user(userId);
        String internalId = r.param("internalUserId");
        StubState.User target = internalId.isEmpty() ? viewer : s.userByInternalId(internalId);
        if (target == null) {
            return noUser(internalId.isEmpty() ? userId : "internalUserId " + internalId);
        }
        Map<String, Object> result = s.userProfile(target, viewer, r.baseUrl);
        result.put("hash", StubState.md5(userId + target.internalId + result.get("countOfPublicPosts") + T));
        return Reply.json(result);
    }

    private static Reply getUsers(StubState s, Request r) {
        String userId = r.param("userId");
        String usersType = r.param("usersType");
        String limitText = r.param("limit");
        String since = r.param("sinceUserId");
        Reply e = check(r, true, false, userId + "getUsers" + usersType + limitText + since + T);
        if (e != null) {
            return e;
        }
        int limit = parseAmount(limitText);
        if (limit <= 0) {
            return Reply.error("2048", "one of the required parameters were missed", "limit");
        }
        int sinceId = since.isEmpty() ? 0 : parseAmount(since);
        StubState.User viewer = userId.isEmpty() ? null : s.user(userId);
        String internalId = r.param("internalUserId");
        StubState.User subject = internalId.isEmpty() ? viewer : s.userByInternalId(internalId);
        boolean suggestions = "suggestions".equals(usersType);
        if (!suggestions && !"followings".equals(usersType) && !"followers".equals(usersType)) {
            return Reply.error("16384", "wrong parameter value", "usersType: " + usersType);
        }
        if (subject == null && !suggestions) {
            return noUser(internalId.isEmpty() ? userId : "internalUserId " + internalId);
        }
        List<StubState.User> candidates = new ArrayList<>();
        for (StubState.User other : s.usersByInternalId.values()) {
            boolean match;
            if (suggestions) {
                match = other != viewer && (viewer == null || !viewer.following.contains(other.internalId));
            } else if ("followings".equals(usersType)) {
                match = subject.following.contains(other.internalId);
            } else {
                match = other.following.contains(subject.internalId);
            }
            if (match && other.internalId >= sinceId) {
                candidates.add(other);
            }
        }
        List<Object> data = new ArrayList<>();
        for (int i = 0; i < candidates.size() && i < limit; i++) {
            data.add(s.userProfile(candidates.get(i), viewer, r.baseUrl));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("data", data);
        if (candidates.size() > limit) {
            result.put("next", Json.map("id", candidates.get(limit).internalId));
        }
        return Reply.json(result);
    }
}
