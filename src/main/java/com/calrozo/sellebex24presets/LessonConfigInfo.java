/*
 * Turns one lesson's JSON object into typed fields and exposes them through getters.
 * parseFromJSONObject must be called first; until then the strings are null and the numbers 0.
 * Missing text keys become empty strings, a missing weight, level or starsForNextLevel becomes 0,
 * and a missing description leaves the map null.
 */
package com.calrozo.sellebex24presets;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LessonConfigInfo {
    private String id;
    private String presetId;
    private String name;
    private int orderBy;
    private HashMap<String, String> descriptionMap;
    private int weight;
    private int bpm;
    private int difficulty;
    private String midiPath;
    private String mp3Path;
    private int scene;
    private int version;
    private int starsForNextLevel;
    private int level;

    /**
     * Reads every field in one pass, and a JSONException or NumberFormatException stops it partway
     * with the earlier fields already set. Absent orderBy, bpm, difficulty, scene and version keys
     * give "", which Integer.parseInt rejects, so those keys must hold integer text. Example:
     * {"weight":"3"} gives weight 3, while no weight key gives "0" and so 0.
     */
    public void parseFromJSONObject(JSONObject lessonConfigObject) throws JSONException {
        this.id = getStringParam(lessonConfigObject, "id");
        this.presetId = getStringParam(lessonConfigObject, "presetId");
        this.name = getStringParam(lessonConfigObject, "name");
        this.orderBy = Integer.parseInt(getStringParam(lessonConfigObject, "orderBy"));
        this.descriptionMap = getDescription(lessonConfigObject);
        this.weight = Integer.parseInt(getStringIntParam(lessonConfigObject, "weight"));
        this.bpm = Integer.parseInt(getStringParam(lessonConfigObject, "bpm"));
        this.difficulty = Integer.parseInt(getStringParam(lessonConfigObject, "difficulty"));
        this.midiPath = getStringParam(lessonConfigObject, "midi");
        this.mp3Path = getStringParam(lessonConfigObject, "preview");
        this.scene = Integer.parseInt(getStringParam(lessonConfigObject, "scene"));
        this.version = Integer.parseInt(getStringParam(lessonConfigObject, "version"));
        this.level = Integer.parseInt(getStringIntParam(lessonConfigObject, "level"));
        this.starsForNextLevel = Integer.parseInt(getStringIntParam(lessonConfigObject, "starsForNextLevel"));
    }

    /**
     * Returns "" for an absent key, so the text fields hold a string rather than null after
     * parsing.
     */
    private String getStringParam(JSONObject jsonObject, String fieldName) throws JSONException {
        if (jsonObject.has(fieldName)) {
            return jsonObject.getString(fieldName);
        }
        return "";
    }

    /**
     * Used for the integer fields that may be left out, where the "0" default parses to 0.
     */
    private String getStringIntParam(JSONObject jsonObject, String fieldName) throws JSONException {
        if (jsonObject.has(fieldName)) {
            return jsonObject.getString(fieldName);
        }
        else {
            return "0";
        }
    }

    /**
     * Returns null rather than an empty map when the key is absent, so callers of getDescription()
     * must check for null.
     */
    private HashMap<String, String> getDescription(JSONObject lessonConfigObject) throws JSONException {
        if (lessonConfigObject.has("description")) {
            return getDescriptionMap(lessonConfigObject.getJSONObject("description"));
        }
        else {
            return null;
        }
    }

    /**
     * Copies each key of the nested object together with its value read as text, so an empty
     * object yields an empty map.
     */
    private HashMap<String, String> getDescriptionMap(JSONObject descriptionObject) throws JSONException {
        HashMap<String, String> descriptionMap = new HashMap<>();

        Iterator<String> iterator = descriptionObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = descriptionObject.getString(key);
            descriptionMap.put(key, value);
        }

        return descriptionMap;
    }

    public String getId() {
        return id;
    }

    public int getOrderBy() {
        return orderBy;
    }

    /**
     * Returns the stored map itself, so changes made by the caller show up in this object.
     */
    public HashMap<String, String> getDescription() {
        return descriptionMap;
    }

    public String getName() {
        return name;
    }

    public String getPresetId() {
        return presetId;
    }

    public int getBpm() {
        return bpm;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public String getMidiPath() {
        return midiPath;
    }

    public String getMp3Path() {
        return mp3Path;
    }

    public int getScene() {
        return scene;
    }

    public int getVersion() {
        return version;
    }

    public int getStarsForNextLevel() {
        return starsForNextLevel;
    }

    public int getLevel() {
        return level;
    }

    public int getWeight() {
        return weight;
    }
}
