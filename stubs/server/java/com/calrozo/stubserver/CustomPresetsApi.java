// Custom (user) presets of the stub server: savePreset, setTransferStatus, getConfig (base + "/customPresets") and
// uploadPresetFiles (base + "/customPresets/upload"); saving a preset also makes its feed post.
package com.calrozo.stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

final class CustomPresetsApi {

    private static final String CT = StubTokens.CUSTOM_PRESETS_TOKEN;
    private static final String[] PAD_KEYS = {"id", "playFully", "loop", "pitchValue", "group", "color", "filename"};
    private static final String[] COPIED_FIELDS = {"basePresetId", "name", "createdDate", "modifiedDate", "createdBy",
            "version", "tempo", "videoPreview", "coverImage", "tags", "sidechainAttack", "sidechainRelease",
            "sidechainLevel"};

    private CustomPresetsApi() {
    }

    static Reply handle(StubState s, Request r) throws IOException {
        String action = r.param("action");
        switch (action) {
            case "savePreset":
                return savePreset(s, r);
            case "setTransferStatus":
                return setTransferStatus(s, r);
            case "uploadPresetFiles":
                return uploadPresetFiles(s, r);
            case "getConfig":
                return getConfig(s, r);
            default:
                return error("2", "not allowed action", "unknown action: " + action);
        }
    }

    private static Reply error(String code, String message, String details) {
        return Reply.error(code, message, details);
    }

    private static boolean hashOk(Request r, String source) {
        return StubState.md5(source + CT).equals(r.param("hash"));
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    }

    private static Reply savePreset(StubState s, Request r) {
        String userId = r.param("userId");
        if (!hashOk(r, userId + "savePreset")) {
            return error("4", "invalid hash", "");
        }
        if (userId.isEmpty()) {
            return error("2", "not allowed action", "userId required");
        }
        if (r.param("name").trim().isEmpty()) {
            return error("8", "no preset name", "");
        }
        StubState.User owner = s.userOrCreate(userId);
        StubState.CustomPreset preset = new StubState.CustomPreset(String.valueOf(s.nextCustomPresetId), userId);
        for (int i = 0; i < 24; i++) {
            Map<String, Object> pad = new LinkedHashMap<>();
            for (String key : PAD_KEYS) {
                String name = "padsInfo[" + i + "][" + key + "]";
                if (!r.has(name)) {
                    return error("16", "no preset config", "missing " + name);
                }
                String value = r.param(name);
                if (key.equals("color") || key.equals("filename")) {
                    pad.put(key, value);
                } else {
                    try {
                        pad.put(key, Integer.parseInt(value.trim()));
                    } catch (NumberFormatException e) {
                        return error("16", "no preset config", name + " is not a number");
                    }
                }
            }
            preset.pads.add(pad);
        }
        s.nextCustomPresetId++;
        for (String key : COPIED_FIELDS) {
            preset.fields.put(key, r.param(key));
        }
        preset.fields.put("description", r.param("description[en]"));
        preset.fields.put("isPublic", "1".equals(r.param("isPublic")) ? "1" : "0");
        preset.fields.put("audioPreview", r.param("audioPreview"));
        for (String date : new String[]{"createdDate", "modifiedDate"}) {
            if (!preset.field(date).matches("\\d{8}_\\d{6}")) {
                preset.fields.put(date, now());
            }
        }
        s.customPresets.put(preset.id, preset);
        StubState.Post post = new StubState.Post(s.nextPostId++, preset.id, owner.internalId,
                System.currentTimeMillis() / 1000);
        post.isPublic = "1".equals(preset.field("isPublic"));
        post.postText = preset.field("description");
        s.posts.put(post.id, post);
        preset.postId = post.id;
        return Reply.json(Json.map("customPresetId", preset.id, "url", s.deepLink(preset)));
    }

    private static Reply setTransferStatus(StubState s, Request r) {
        String id = r.param("customPresetId");
        if (!hashOk(r, id + "setTransferStatus")) {
            return error("4", "invalid hash", "");
        }
        StubState.CustomPreset preset = s.customPresets.get(id);
        if (preset == null) {
            return error("64", "no custom preset id", "customPresetId: " + id);
        }
        preset.transferStatus = r.param("transferStatus");
        return Reply.json(Json.map("data", Json.map("code", 200, "customPresetId", preset.id,
                "transferStatus", preset.transferStatus)));
    }

    private static Reply uploadPresetFiles(StubState s, Request r) {
        String id = r.param("customPresetId");
        if (!hashOk(r, id + "uploadPresetFiles")) {
            return error("4", "invalid hash", "");
        }
        StubState.CustomPreset preset = s.customPresets.get(id);
        if (preset == null) {
            return error("64", "no custom preset id", "customPresetId: " + id);
        }
        Request.Part archive = r.files.get("presetArchive");
        if (archive == null || archive.data.length == 0) {
            return error("256", "custom preset archive size is zero", "");
        }
        if (countZipEntries(archive.data) <= 0) {
            return error("512", "custom preset archive error", "not a zip archive");
        }
        Request.Part cover = r.files.get("presetCover");
        Request.Part audio = r.files.get("presetAudioPreview");
        File dir = s.customPresetDir(preset);
        try {
            Files.createDirectories(dir.toPath());
            Files.write(new File(dir, preset.id + ".zip").toPath(), archive.data);
            if (cover != null && cover.data.length > 0) {
                Files.write(new File(dir, "presetCover.png").toPath(), cover.data);
                preset.hasCover = true;
            }
            if (audio != null && audio.data.length > 0) {
                Files.write(new File(dir, "audiopreview.wav").toPath(), audio.data);
                preset.hasAudio = true;
            }
        } catch (IOException e) {
            return error("1024", "failed to save preset archive", e.toString());
        }
        preset.hasArchive = true;
        return Reply.json(Json.map("data", Json.map("code", 200)));
    }

    private static int countZipEntries(byte[] data) {
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            while (zip.getNextEntry() != null) {
                count++;
            }
        } catch (IOException e) {
            return -1;
        }
        return count;
    }

    private static Reply getConfig(StubState s, Request r) {
        String id = r.param("customPresetId");
        StubState.CustomPreset preset = s.customPresets.get(id);
        if (preset == null) {
            return error("64", "no custom preset id", "customPresetId: " + id);
        }
        if (!preset.isComplete()) {
            return error("256", "custom preset archive size is zero", "the preset's files are not uploaded");
        }
        // no isCustomPreset key: the app turns it into a custom preset through the deep link
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("id", preset.id);
        config.put("name", preset.field("name"));
        config.put("orderBy", 0);
        config.put("popular", 0);
        config.put("price", "");
        config.put("paidPresetId", "");
        config.put("customPresetId", preset.id);
        config.put("deepLink", s.deepLink(preset));
        config.put("description", preset.field("description"));
        config.put("createdBy", preset.field("createdBy"));
        config.put("tags", preset.field("tags"));
        config.put("createdDate", preset.field("createdDate"));
        config.put("modifiedDate", preset.field("modifiedDate"));
        config.put("version", "1");
        config.put("tempo", number(preset.field("tempo"), 120));
        config.put("audioPreview", preset.hasAudio ? s.customFileUrl(preset, "audiopreview.wav", r.baseUrl) : "");
        config.put("videoPreview", preset.field("videoPreview"));
        config.put("coverImage", preset.hasCover ? s.customFileUrl(preset, "presetCover.png", r.baseUrl) : "");
        config.put("color", "");
        config.put("path", s.customFileUrl(preset, preset.id + ".zip", r.baseUrl));
        config.put("sidechainLevel", String.valueOf(number(preset.field("sidechainLevel"), 0)));
        config.put("sidechainAttack", String.valueOf(number(preset.field("sidechainAttack"), 0)));
        config.put("sidechainRelease", String.valueOf(number(preset.field("sidechainRelease"), 0)));
        config.put("padsInfo", preset.pads);
        return Reply.json(config);
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
