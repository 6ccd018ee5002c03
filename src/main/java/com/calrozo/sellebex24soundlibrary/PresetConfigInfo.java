/*
 * Holds one preset's catalogue entry as read from a JSON object: display fields, per-key
 * description maps, preview and rich-preview data, the raw pad list and sidechain settings as
 * strings. The object is created empty and filled by parseFromJSONObject, after which the getters
 * return what was read; PresetConfig later consumes the pad list and the sidechain strings.
 * Missing optional keys fall back to "" for plain strings, "0" for sidechain values, "blue" for
 * color and null for description maps. A missing pad list, or a rich preview without a
 * description, throws JSONException.
 */
package com.calrozo.sellebex24soundlibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetConfigInfo {
    private String id;
    private String paidPresetId;
    private String name;
    private int orderBy;
    /**
     * Both description maps are null when their JSON key is absent, not empty.
     */
    private HashMap<String, String> descriptionMap;
    private HashMap<String, String> richDescriptionMap;
    private String createdBy;
    private String tags;
    private String audioPreview;
    private String videoId;
    private String coverImage;
    private String version;
    private String color;
    private String price;
    private String path;
    private boolean hasPreview;
    private boolean hasRichPreview;
    private String richPreviewProfileImage;

    /**
     * Names and links are filled in parallel, so index i of each list belongs to the same button.
     */
    private ArrayList<String> richButtonLinks;
    private ArrayList<String> richButtonNames;

    private JSONArray padsInfo;
    private String sidechainLevel;
    private String sidechainAttack;
    private String sidechainRelease;

    /**
     * Only the button lists are created here; every other field stays null or 0 until
     * parseFromJSONObject runs.
     */
    public PresetConfigInfo() {
        richButtonLinks = new ArrayList<>();
        richButtonNames = new ArrayList<>();
        hasPreview = false;
        hasRichPreview = false;
    }

    public void parseFromJSONObject(JSONObject value) throws JSONException {
        // These resets must come before getRichDescription, which sets hasPreview to true as a
        // side effect when a rich preview exists.
        hasPreview = false;
        hasRichPreview = false;

        id = getStringParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_ID);
        paidPresetId = getStringParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_PAID_PRESET_ID);
        name = getStringParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_NAME);
        // orderBy is required in practice: a missing key yields "", and either that or a
        // non-numeric value makes parseInt throw NumberFormatException.
        orderBy = Integer.parseInt(getStringParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_ORDER_BY));

        descriptionMap = getDescription(value);
        richDescriptionMap = getRichDescription(value);

        createdBy = getStringParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_CREATED_BY);
        tags = getStringParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_TAGS);
        audioPreview = getStringParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_AUDIO_PREVIEW);
        videoId = getStringParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_VIDEO_PREVIEW);

        // A preview counts as present when any of these three strings is non-empty; for example,
        // only paidPresetId set to "p1" is enough. It also counts as present when
        // getRichDescription found a rich preview above.
        if (!audioPreview.equals("") || !videoId.equals("") || !paidPresetId.equals("")) {
            hasPreview = true;
        }

        coverImage = getStringParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_COVER_IMAGE);
        version = getStringParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_VERSION);
        // Lower-cased when present, so "GREEN" is stored as "green"; when absent it is "blue".
        color = getStringColorParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_COLOR, "blue");
        price = getStringParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_PRICE);
        path = getStringParam(value, SoundLibraryConstants.LDP_PRESETS_CONFIG_PATH);
        // The pad list is mandatory: getJSONArray throws JSONException when the key is absent or
        // not an array. The array is kept as-is for PresetConfig to convert.
        padsInfo = value.getJSONArray(SoundLibraryConstants.LDP_PRESETS_PADS_INFO);
        // Sidechain values stay strings and default to "0", which PresetConfig later parses to 0.
        sidechainLevel = getStringIntParam(value, SoundLibraryConstants.LDP_PRESETS_SIDECHAIN_LEVEL);
        sidechainAttack = getStringIntParam(value, SoundLibraryConstants.LDP_PRESETS_SIDECHAIN_ATTACK);
        sidechainRelease = getStringIntParam(value, SoundLibraryConstants.LDP_PRESETS_SIDECHAIN_RELEASE);

        if (value.has(SoundLibraryConstants.LDP_PRESETS_CONFIG_RICH_PREVIEW)) {
            JSONObject jsonRichPreview = value.getJSONObject(SoundLibraryConstants.LDP_PRESETS_CONFIG_RICH_PREVIEW);

            richPreviewProfileImage = getStringParam(jsonRichPreview, SoundLibraryConstants.LDP_PRESETS_RICH_PREVIEW_PROFILE_IMAGE);

            String richButton1Name = getStringParam(jsonRichPreview, SoundLibraryConstants.LDP_PRESETS_RICH_PREVIEW_BUTTON_1_NAME);
            String richButton2Name = getStringParam(jsonRichPreview, SoundLibraryConstants.LDP_PRESETS_RICH_PREVIEW_BUTTON_2_NAME);
            String richButton1Link = getStringParam(jsonRichPreview, SoundLibraryConstants.LDP_PRESETS_RICH_PREVIEW_BUTTON_1_LINK);
            String richButton2Link = getStringParam(jsonRichPreview, SoundLibraryConstants.LDP_PRESETS_RICH_PREVIEW_BUTTON_2_LINK);

            // A button is kept only when its name is non-empty, and its link goes along even if
            // empty; a lone second button lands at index 0. The lists are never cleared, so
            // parsing again on the same object appends to the earlier buttons.
            if (!richButton1Name.equals("")) {
                richButtonNames.add(richButton1Name);
                richButtonLinks.add(richButton1Link);
            }

            if (!richButton2Name.equals("")) {
                richButtonNames.add(richButton2Name);
                richButtonLinks.add(richButton2Link);
            }
        }
        else {
            richPreviewProfileImage = "";
        }

        // Reflects only whether the key exists; a rich preview without its description has already
        // thrown inside getRichDescription by this point.
        hasRichPreview = value.has(SoundLibraryConstants.LDP_PRESETS_CONFIG_RICH_PREVIEW);
    }

    /**
     * Returns "" for an absent key, so callers compare with "" rather than null.
     */
    private String getStringParam(JSONObject value, String paramName) throws JSONException {
        String res = "";

        if (value.has(paramName)) {
            res = value.getString(paramName);
        }

        return res;
    }

    private String getStringColorParam(JSONObject value, String paramName, String defaultValue) throws JSONException {
        String res = defaultValue;

        if (value.has(paramName)) {
            res = value.getString(paramName);
            res = res.toLowerCase();
        }

        return res;
    }

    /**
     * Works like getStringParam except the fallback is "0", so an absent key always gives a string
     * that parses as an int.
     */
    private String getStringIntParam(JSONObject value, String paramName) throws JSONException {
        String res = "0";

        if (value.has(paramName)) {
            res = value.getString(paramName);
        }

        return res;
    }

    private HashMap<String, String> getDescription(JSONObject value) throws JSONException {
        HashMap<String, String> resDescription = null;

        if (value.has(SoundLibraryConstants.LDP_PRESETS_CONFIG_DESCRIPTION)) {
            JSONObject descriptionJSON =
                    value.getJSONObject(SoundLibraryConstants.LDP_PRESETS_CONFIG_DESCRIPTION);

            resDescription = getDescriptionMap(descriptionJSON);
        }

        return resDescription;
    }

    /**
     * Also sets hasPreview, and requires a description object inside the rich preview, throwing
     * JSONException when it is missing.
     */
    private HashMap<String, String> getRichDescription(JSONObject value) throws JSONException {
        HashMap<String, String> resDescription = null;

        if (value.has(SoundLibraryConstants.LDP_PRESETS_CONFIG_RICH_PREVIEW)) {
            hasPreview = true;

            JSONObject richPreviewJSON =
                    value.getJSONObject(SoundLibraryConstants.LDP_PRESETS_CONFIG_RICH_PREVIEW);

            JSONObject descriptionJSON =
                    richPreviewJSON.getJSONObject(SoundLibraryConstants.LDP_PRESETS_CONFIG_DESCRIPTION);

            resDescription = getDescriptionMap(descriptionJSON);
        }

        return resDescription;
    }

    /**
     * Copies each key and its string value into a new map; an empty JSON object gives an empty
     * map, not null.
     */
    private HashMap<String, String> getDescriptionMap(JSONObject descriptionJSON) throws JSONException {
        HashMap<String, String> resDescription = new HashMap<>();

        Iterator<?> langKeys = descriptionJSON.keys();

        while (langKeys.hasNext()) {
            String langKey = (String) langKeys.next();
            String desc = descriptionJSON.getString(langKey);
            resDescription.put(langKey, desc);
        }

        return resDescription;
    }

    public boolean hasRichPreview() {
        return hasRichPreview;
    }

    public String getId() {
        return id;
    }

    public String getPaidPresetId() {
        return paidPresetId;
    }

    public int getOrderBy() {
        return orderBy;
    }

    public HashMap<String, String> getDescription() {
        return descriptionMap;
    }

    public HashMap<String, String> getRichDescription() {
        return richDescriptionMap;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getTags() {
        return tags;
    }

    public String getAudioPreview() {
        return audioPreview;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public String getVersion() {
        return version;
    }

    public String getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getPath() {
        return path;
    }

    public boolean hasPreview() {
        return hasPreview;
    }


    public JSONArray getPadsInfo() {
        return padsInfo;
    }

    public String getSidechainLevel() {
        return sidechainLevel;
    }

    public String getSidechainAttack() {
        return sidechainAttack;
    }

    public String getSidechainRelease() {
        return sidechainRelease;
    }

    public String getRichPreviewProfileImage() {
        return richPreviewProfileImage;
    }

    /**
     * Overwrites three preview fields without recomputing hasPreview or hasRichPreview, so those
     * flags still reflect the last parse.
     */
    public void setParamsForDebug(String testAudioPreview, String testVideoId, String testRichPreviewProfileImage) {
        audioPreview = testAudioPreview;
        videoId = testVideoId;
        richPreviewProfileImage = testRichPreviewProfileImage;
    }

    public int getRichButtonCount() {
        return richButtonNames.size();
    }

    /**
     * Valid indexes run from 0 to getRichButtonCount() - 1; outside that range ArrayList throws
     * IndexOutOfBoundsException.
     */
    public String getRichButtonName(int buttonNum) {
        return richButtonNames.get(buttonNum);
    }

    public String getRichButtonLink(int buttonNum) {
        return richButtonLinks.get(buttonNum);
    }
}
