/*
 * Holds one preset's metadata (identity, localized descriptions, preview media, sidechain
 * settings, pad layout and rich-preview buttons) read from a JSON config. It is filled either by
 * the file constructor, which reads presetConfig.json from a preset folder and parses it as a
 * local config, or by calling parseFromJSONObject or parseFromJSONObjectV1 on an existing object.
 * Each key is read through small helpers that substitute defaults for missing keys, and
 * validatePreset then checks custom presets. In the file constructor and parseFromJSONObject, read
 * and parse errors are caught and clear the flag returned by isLoadedSuccessfully, which callers
 * should check before using the fields.
 */
package com.calrozo.sellebex24presets;

import android.app.Activity;
import android.widget.Toast;

import com.calrozo.PresetsFileSystemHelper;
import com.calrozo.myutillibrary.VersionConfig;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetConfigInfo implements Cloneable {
	/**
	 * Placeholder name kept until a parse, setName or setCustomPresetName replaces it; the
	 * basePresetId constructor leaves it unchanged.
	 */
	private String name = "current_project";
	private String id;
    private String paidPresetId;
    private boolean isCustomPreset;
	private int orderBy;
	private HashMap<String, String> descriptionMap;
    private HashMap<String, String> richDescriptionMap;
    private String createdBy;
	private String tags;
	private String audioPreview;
	private String videoId;
    /**
     * Parallel lists: the button name at index i goes with the link at index i, because parsing
     * always adds a name and its link together.
     */
    private ArrayList<String> richButtonLinks = new ArrayList<String>();
    private ArrayList<String> richButtonNames = new ArrayList<String>();
    private String creationDate = "";
    private String modificationDate;
    private String basePresetId;

	private String coverImage;
	private String version;
	private String color;
	private String price;
	private String path;
	private int top;

    private String richPreviewProfileImage;

    private JSONArray padsInfo;

    public String deepLink = "";

    private String sidechainLevel;
    private String sidechainAttack;
    private String sidechainRelease;

    private int bpm;
    private int syncInterval;

	/**
	 * Set when an audio preview, video or paid-preset id is present, or when getRichDescription
	 * finds a richPreview object.
	 */
	private boolean hasPreview = false;
    private boolean hasRichPreview = false;
    private boolean isSponsored = false;
    private boolean mHasChanges = false;
    /**
     * Starts true and is cleared by any load, parse or validation failure; a later successful
     * parseFromJSONObject call does not set it back to true.
     */
    private boolean mIsLoadedSuccessfully = true;

    /**
     * These public fields are set by callers and the setters below; parsing fills only
     * customPresetId and extras, never the two custom preview fields or customIsPublic.
     */
    public String customPresetId = "";
    public String extras = "";

    public String customVideoPreivew = "";
    public String customAudioPreview = "";
    public boolean customIsPublic = true;

	public PresetConfigInfo()
	{

	}

    /**
     * Creates a blank config derived from another preset: id and the three sidechain values become
     * "0", and the other fields keep their defaults until set.
     */
    public PresetConfigInfo(String basePresetId)
    {
        this.basePresetId = basePresetId;
        sidechainLevel = "0";
        sidechainAttack = "0";
        sidechainRelease = "0";
        id = "0";
    }

	/**
	 * Reads presetConfig.json from sourceDir and parses it as a local config. On failure it shows
	 * a toast, or only logs when isLightVersion is true, and marks the object as not loaded;
	 * activity is used only for those toasts.
	 */
	public PresetConfigInfo(Activity activity, File sourceDir, boolean isLightVersion)
	{
        MiscUtils.log("Loading custom preset config info. Dir is: " + sourceDir.getAbsolutePath(), false);

        mIsLoadedSuccessfully = true;
        File file = new File(sourceDir,"presetConfig.json");
        // The file is parsed only if it exists and is readable and either
        // PresetsFileSystemHelper.checkInsuranceExists returns true for the folder or
        // BUILD_VERSION is 1; otherwise the folder is reported as corrupted.
        boolean insuranceExists = PresetsFileSystemHelper.checkInsuranceExists(sourceDir);

        if ((file.exists() && file.canRead()) && (insuranceExists || VersionConfig.BUILD_VERSION == 1)) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(file.getAbsolutePath())));
                StringBuilder contents = new StringBuilder();
                // Lines are joined without separators; JSON does not need the line breaks between
                // tokens.
                while(in.ready()) {
                    contents.append(in.readLine());
                }
                JSONObject configJSON = new JSONObject(contents.toString());
                // true marks this as a local config, so only configs whose isCustomPreset is "1"
                // are accepted.
                parseFromJSONObject(configJSON, true);
                in.close();
            }
            catch (IOException | JSONException e) {
                if (!isLightVersion) {
                    ToastFactory.makeText(activity,activity.getResources().getString(R.string.pads_editor_parsing_error,
                            "presetConfig.json"), Toast.LENGTH_LONG).show();
                }
                else {
                    MiscUtils.log("I/O error while parsing presetConfig.json file!", true);
                }

                e.printStackTrace();
                mIsLoadedSuccessfully = false;
            } finally {
                if (in != null)
                {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (!isLightVersion) {
                            ToastFactory.makeText(activity,activity.getResources().getString(R.string.pads_editor_parsing_error,
                                    "presetConfig.json"), Toast.LENGTH_LONG).show();
                        }
                        else {
                            MiscUtils.log("I/O error while parsing presetConfig.json file! (in.close)", true);
                        }

                        mIsLoadedSuccessfully = false;
                    }
                }
            }
        }
        else {
            if (!isLightVersion) {
                ToastFactory.makeText(activity,activity.getResources().getString(R.string.pads_editor_files_corrupted,
                        sourceDir.getAbsolutePath()), Toast.LENGTH_LONG).show();
            }
            else {
                MiscUtils.log("I/O error while parsing presetConfig.json file: it doesn't exist or can't be read", true);
            }
            mIsLoadedSuccessfully = false;
        }
	}

    /**
     * Entry point for configs that did not come from a local file; configs flagged isCustomPreset
     * are rejected by this path.
     */
    public void parseFromJSONObject(JSONObject jsonObject) throws JSONException
    {
        parseFromJSONObject(jsonObject, false);
    }

	/**
	 * Resets the preview flags, then reads each field from jsonObject. Missing string keys become
	 * "" and missing numeric-string keys "0", except orderBy, whose absence makes Integer.parseInt
	 * throw. Every exception, including NumberFormatException and a missing padsInfo array, is
	 * caught, logged with the preset name and turned into a failed load, so the declared
	 * JSONException does not reach the caller.
	 */
	public void parseFromJSONObject(JSONObject jsonObject, boolean isLocalConfig) throws JSONException {
        try {
            hasPreview = false;
            hasRichPreview = false;

            id = getStringParam(jsonObject,"id");
            paidPresetId = getStringParam(jsonObject, "paidPresetId");
            // In free builds the paid id is blanked before the hasPreview check below, so it
            // cannot turn previews on.
            if (VersionConfig.FREE_PRESETS) {
                paidPresetId = "";
            }
            name = getStringParam(jsonObject,"name");
            orderBy = Integer.parseInt(getStringParam(jsonObject, "orderBy"));
            top = Integer.parseInt(getStringBooleanIntParam(jsonObject, "popular"));

            // Only the exact string "1" counts as true; "true" or a missing key gives false.
            isCustomPreset = getStringParam(jsonObject, "isCustomPreset").equals("1");

            //the custom preset flag must match where the config was loaded from
            if (isCustomPreset && !isLocalConfig || !isCustomPreset && isLocalConfig)
            {
                mIsLoadedSuccessfully = false;
                return;
            }

            customPresetId = getStringParam(jsonObject,"customPresetId");
            deepLink = getStringParam(jsonObject,"deepLink");
            // A non-empty deepLink makes the preset custom only after the source check above, so
            // such a preset passes that check as non-custom but is then given a generated
            // modification date and validated as custom.
            if (!deepLink.equals("")) {
                isCustomPreset = true;
            }
            // Non-custom presets with a description object get one entry per locale key; otherwise
            // the description is read as one string stored under "en", or "" when absent.
            if (!isPresetCustom() && jsonObject.has("description")) {
                descriptionMap = getDescription(jsonObject);
            }
            else {
                descriptionMap = new HashMap<>();
                descriptionMap.put("en", getStringParam(jsonObject, "description"));
            }

            // Also sets hasPreview when a richPreview object exists, and throws if that object
            // lacks a description object.
            richDescriptionMap = getRichDescription(jsonObject);
            createdBy = getStringParam(jsonObject,"createdBy");
            tags = getStringParam(jsonObject,"tags");
            audioPreview = getStringParam(jsonObject, "audioPreview");
            videoId = getStringParam(jsonObject, "videoPreview");
            basePresetId = getStringParam(jsonObject, "basePresetId");
            creationDate = getStringParam(jsonObject, "createdDate");
            modificationDate = getStringParam(jsonObject, "modifiedDate");
            // Custom presets always get the current time as modification date, in the same
            // yyyyMMdd_HHmmss pattern validatePreset parses, so their stored modifiedDate is not
            // used.
            if (isCustomPreset) {
                modificationDate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            }

            // tempo and SyncInterval are optional; when absent, bpm and syncInterval keep their
            // current values (0 on a new object). getInt throws for non-numeric values, which the
            // catch below turns into a failed load.
            if (jsonObject.has("tempo")) {
                bpm = jsonObject.getInt("tempo");
            }

            if (jsonObject.has("SyncInterval")) {
                syncInterval = jsonObject.getInt("SyncInterval");
            }

            isSponsored = getStringParam(jsonObject, "isSponsored").equals("1");

            // Can only turn hasPreview on; a richPreview object may already have set it.
            if (!audioPreview.equals("") || !videoId.equals("") || !paidPresetId.equals("")) {
                hasPreview = true;
            }

            coverImage = getStringParam(jsonObject, "coverImage");
            version = getStringParam(jsonObject, "version");
            // Colors are lower-cased; an absent or empty color becomes "" here, whereas
            // parseFromJSONObjectV1 uses "blue".
            color = getStringColorParam(jsonObject, "color", "");

            price = getStringParam(jsonObject, "price");
            if (VersionConfig.FREE_PRESETS) {
                price = "";
            }

            path = getStringParam(jsonObject, "path");
            // Required key: getJSONArray throws when padsInfo is missing or not an array, which
            // fails the load.
            padsInfo = jsonObject.getJSONArray("padsInfo");

            // Sidechain values stay strings defaulting to "0" and are not checked to be numeric.
            sidechainLevel = getStringIntParam(jsonObject, "sidechainLevel");
            sidechainAttack = getStringIntParam(jsonObject, "sidechainAttack");
            sidechainRelease = getStringIntParam(jsonObject, "sidechainRelease");

            extras = getStringParam(jsonObject, "extras");

            JSONObject richPreviewObject;
            if (jsonObject.has("richPreview")) {
                richPreviewObject = jsonObject.getJSONObject("richPreview");

                richPreviewProfileImage = getStringParam(richPreviewObject, "profileImage");
                // A button is kept only when its name is non-empty; its link is stored even if
                // empty, so names and links keep matching indexes. Example: names "" and "Shop"
                // give one button, "Shop", at index 0.
                String addNotes1 = getStringParam(richPreviewObject, "extraButton1Name");
                String addNotes2 = getStringParam(richPreviewObject, "extraButton2Name");
                String addLink1 = getStringParam(richPreviewObject, "extraButton1Link");
                String addLink2 = getStringParam(richPreviewObject, "extraButton2Link");

                if (!addNotes1.equals("")) {
                    richButtonNames.add(addNotes1);
                    richButtonLinks.add(addLink1);
                }
                if (!addNotes2.equals("")) {
                    richButtonNames.add(addNotes2);
                    richButtonLinks.add(addLink2);
                }
            }
            else {
                richPreviewProfileImage = "";
            }

            hasRichPreview = jsonObject.has("richPreview");

            // Validation runs last so it sees the final isCustomPreset value and the generated
            // modification date.
            if (!validatePreset())
            {
                mIsLoadedSuccessfully = false;
            }
        } catch (Exception e) {
            mIsLoadedSuccessfully = false;
            MiscUtils.log("Preset " + name + " validation failed: " + e.toString(), true);
        }
    }

    /**
     * Non-custom presets always pass. Custom presets need both date strings to parse with
     * yyyyMMdd_HHmmss and a PresetConfig built from this object to report isValid; the first
     * failing check is logged.
     */
    private boolean validatePreset() {
        boolean result = false;

        if (!isPresetCustom()) {
            result = true;
        }
        else
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            // parse with a ParsePosition returns null on failure instead of throwing, and it need
            // not consume the whole string, so text after a matching date is accepted. A missing
            // createdDate is read as "" and fails below.
            Date dateModifation = format.parse(getModificationDateString(), new ParsePosition(0));
            if (dateModifation == null) {
                MiscUtils.log("Preset " + name + " validation failed: " + "modification date string has wrong format",true);
                return false;
            }
            Date dateCreation = format.parse(getCreationDateString(), new ParsePosition(0));
            if (dateCreation == null) {
                MiscUtils.log("Preset " + name + " validation failed: " + "creation date string has wrong format",true);
                return false;
            }
            if (!new PresetConfig(this).isValid()) {
                MiscUtils.log("Preset " + name + " has invalid config",true);
                return false;
            }
            else
            {
                //Preset config is valid
                result = true;
            }
        }

        return result;
    }

    /**
     * Variant of parseFromJSONObject with no try block, so JSONException and NumberFormatException
     * reach the caller. It skips the custom-preset source check, free-build blanking, popular,
     * deepLink, dates, tempo, extras and validation, and never changes the loaded flag;
     * descriptionMap is null when the config has no description.
     */
    public void parseFromJSONObjectV1(JSONObject jsonObject) throws JSONException {
        hasPreview = false;
        hasRichPreview = false;

        id = getStringParam(jsonObject,"id");
        paidPresetId = getStringParam(jsonObject, "paidPresetId");
        name = getStringParam(jsonObject,"name");
        orderBy = Integer.parseInt(getStringParam(jsonObject,"orderBy"));

        descriptionMap = getDescription(jsonObject);

        richDescriptionMap = getRichDescription(jsonObject);
        createdBy = getStringParam(jsonObject,"createdBy");
        tags = getStringParam(jsonObject,"tags");
        audioPreview = getStringParam(jsonObject, "audioPreview");
        videoId = getStringParam(jsonObject, "videoPreview");

        if (!audioPreview.equals("") || !videoId.equals("") || !paidPresetId.equals("")) {
            hasPreview = true;
        }

        coverImage = getStringParam(jsonObject, "coverImage");
        version = getStringParam(jsonObject, "version");
        color = this.getStringColorParam(jsonObject, "color", "blue");
        price = getStringParam(jsonObject, "price");
        path = getStringParam(jsonObject, "path");

        padsInfo = jsonObject.getJSONArray("padsInfo");

        sidechainLevel = getStringIntParam(jsonObject,"sidechainLevel");
        sidechainAttack = getStringIntParam(jsonObject,"sidechainAttack");
        sidechainRelease = getStringIntParam(jsonObject,"sidechainRelease");

        JSONObject richPreviewObject;
        if (jsonObject.has("richPreview")) {
            richPreviewObject = jsonObject.getJSONObject("richPreview");

            richPreviewProfileImage = getStringParam(richPreviewObject, "profileImage");
            String addNotes1 = getStringParam(richPreviewObject, "extraButton1Name");
            String addNotes2 = getStringParam(richPreviewObject, "extraButton2Name");
            String addLink1 = getStringParam(richPreviewObject, "extraButton1Link");
            String addLink2 = getStringParam(richPreviewObject, "extraButton2Link");

            if (!addNotes1.equals("")) {
                richButtonNames.add(addNotes1);
                richButtonLinks.add(addLink1);
            }
            if (!addNotes2.equals("")) {
                richButtonNames.add(addNotes2);
                richButtonLinks.add(addLink2);
            }
        }
        else {
            richPreviewProfileImage = "";
        }

        hasRichPreview = jsonObject.has("richPreview");
    }

	/**
	 * Missing keys give "" so callers can compare with equals("") without a null check.
	 */
	private String getStringParam(JSONObject jsonObject, String key) throws JSONException {
        String result;
        if (!jsonObject.has(key)) {
            result = "";
        }
        else {
            result = jsonObject.getString(key);
        }

        return result;
    }

    /**
     * Returns "0" when missing, so the popular value can go straight to Integer.parseInt.
     */
    private String getStringBooleanIntParam(JSONObject jsonObject, String key) throws JSONException {
        String result;
        if (!jsonObject.has(key)) {
            result = "0";
        }
        else {
            result = jsonObject.getString(key);
        }

        return result;
    }

    /**
     * Returns defaultColor when the key is missing or its value is empty, else the value
     * lower-cased; for example "Blue" gives "blue".
     */
    private String getStringColorParam(JSONObject jsonObject, String key, String defaultColor) throws JSONException {
        String result;
        if (!jsonObject.has(key)) {
            result = defaultColor;
        }
        else {
            if (jsonObject.getString(key).equals("")) {
                result = defaultColor;
            }
            else {
                result = jsonObject.getString(key).toLowerCase();
            }
        }

        return result;
    }

    private String getStringIntParam(JSONObject jsonObject, String key) throws JSONException {
        String result;
        if (!jsonObject.has(key)) {
            result = "0";
        }
        else {
            result = jsonObject.getString(key);
        }

        return result;
    }

	/**
	 * null when there is no description key; parseFromJSONObject calls this only when the key
	 * exists.
	 */
	private HashMap<String, String> getDescription(JSONObject jsonObject) throws JSONException {
        return jsonObject.has("description") ? getDescriptionMap(jsonObject.getJSONObject("description")) : null;
    }

    /**
     * Returns null without richPreview. When present, it sets hasPreview as a side effect and
     * requires richPreview.description to be an object of locale to text, or getJSONObject throws.
     */
    private HashMap<String, String> getRichDescription(JSONObject jsonObject) throws JSONException {
        HashMap<String, String> richDescriptionMap = null;
        if (jsonObject.has("richPreview")) {
            hasPreview = true;
            JSONObject richPreviewObject = jsonObject.getJSONObject("richPreview");
            JSONObject descriptionObject = richPreviewObject.getJSONObject("description");
            richDescriptionMap = getDescriptionMap(descriptionObject);
        }

        return richDescriptionMap;
    }

    /**
     * Copies every key as a locale mapped to its string value; for example
     * {"en":"Hi","de":"Hallo"} gives two entries.
     */
    private HashMap<String, String> getDescriptionMap(JSONObject jsonObject) throws JSONException {
        HashMap<String, String> map = new HashMap<>();

        Iterator<String> it = jsonObject.keys();
        while (it.hasNext())
        {
            String locale = it.next();
            String description = jsonObject.getString(locale);
            map.put(locale, description);
        }

        return map;
    }

	public boolean hasRichPreview()
	{
        return hasRichPreview;
    }

    public String getId()
    {
        return id;
    }

    public String getPaidPresetId() {
        return paidPresetId;
    }

    public int getOrderBy()
    {
        return orderBy;
    }

    public HashMap<String, String> getDescription()
    {
        return descriptionMap;
    }

    public HashMap<String, String> getRichDescription()
    {
        return richDescriptionMap;
    }

    public String getCreatedBy()
    {
        return createdBy;
    }

    public void setCreatedBy(String createdBy)
    {
        this.createdBy = createdBy;
    }

    /**
     * Replaces all localized text with one "en" entry. descriptionMap must be non-null, which
     * holds after parseFromJSONObject but not on an unparsed object or after parseFromJSONObjectV1
     * on a config without description.
     */
    public void formatAndSetDescription(String description)
    {
        descriptionMap.clear();
        descriptionMap.put("en", description);
    }

    /**
     * Writes customVideoPreivew, not videoId, so getVideoId still returns the parsed value.
     */
    public void setVideoPreview(String videoPreview)
    {
        customVideoPreivew = videoPreview;
    }

    /**
     * Writes customAudioPreview, not audioPreview, so getAudioPreview still returns the parsed
     * value.
     */
    public void setAudioPreview(String audioPreview)
    {
        customAudioPreview = audioPreview;
    }

    public String getTags()
    {
        return tags;
    }

    public String getAudioPreview()
    {
        return audioPreview;
    }

    public String getVideoId()
    {
        return videoId;
    }

    public String getCoverImage()
    {
        return coverImage;
    }

    public String getVersion()
    {
        return version;
    }

    public String getColor()
    {
        return color;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice()
    {
        return price;
    }

    public String getPath()
    {
        return path;
    }

    public int getTop()
    {
        return top;
    }

    public boolean hasPreview()
    {
        return hasPreview;
    }

    public JSONArray getPadsInfo() {
        return padsInfo;
    }

    public String getSidechainLevel()
    {
        return sidechainLevel;
    }

    public String getSidechainAttack()
    {
        return sidechainAttack;
    }

    public String getSidechainRelease()
    {
        return sidechainRelease;
    }

    public String getRichPreviewProfileImage() {
        return richPreviewProfileImage;
    }

    public String getCreationDateString() {
        return creationDate;
    }

    public void setCreationDateString(String dateString) {
        creationDate = dateString;
    }

    public String getModificationDateString() {
        return modificationDate;
    }

    /**
     * Overwrites the parsed preview URLs and profile image directly; hasPreview and hasRichPreview
     * keep their values.
     */
    public void setParamsForDebug(String audioUrl, String videoUrl, String profileImageUrl) {
        audioPreview = audioUrl;
        videoId = videoUrl;
        richPreviewProfileImage = profileImageUrl;
    }

    public int getRichButtonCount() {
        return richButtonNames.size();
    }

    /**
     * index must be below getRichButtonCount; the same index selects the matching link in
     * getRichButtonLink.
     */
    public String getRichButtonName(int index) {
        return richButtonNames.get(index);
    }

    public String getRichButtonLink(int index) {
        return richButtonLinks.get(index);
    }

    public boolean isSponsored() {
        return isSponsored;
    }

    public int getBpm() {
        return bpm;
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public void setHasChanges(boolean hasChanges) {
        this.mHasChanges = hasChanges;
    }

    public boolean hasChanges() {
        return mHasChanges;
    }

    public boolean isPresetCustom() {
        return isCustomPreset;
    }

    public boolean isLoadedSuccessfully() {
        return mIsLoadedSuccessfully;
    }

    public String getBasePresetId() {
        return basePresetId;
    }

    public void setCustomPresetName(String name) {
        this.name = name;
    }

    public void setIsPublic(boolean isPublic) {
        this.customIsPublic = isPublic;
    }

    /**
     * Parses extras on every call; returns null for an empty string or text that is not a JSON
     * array.
     */
    public JSONArray getExtrasJSON() {
        if (extras.equals("")) {
            return null;
        }

        try {
            return new JSONArray(extras);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Joins name, tags and author with single spaces into one string for text search.
     */
    public String getContentForSearch() {
        return name + " " + tags + " " + createdBy;
    }
}
