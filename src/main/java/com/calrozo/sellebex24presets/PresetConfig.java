/*
 * Holds one preset's sidechain settings, tempo and per-pad settings as an array of PadInfo, built
 * either from the pads JSON of a PresetConfigInfo or as blank pads. Editors change pads through
 * the position-based setters, which also flag the optional PresetConfigInfo as changed, and queue
 * pad swaps with addPadSwitch. prepareJsonObject applies and clears the queued swaps before
 * serializing, so those swaps only reach mPadsInfoArray at save time; saveToJSON writes that
 * object to a file. toHttpRequestString instead builds a form-style query string from the
 * PresetConfigInfo and a fresh copy of its pads.
 */
package com.calrozo.sellebex24presets;

import android.graphics.Point;
import android.util.Log;

import com.calrozo.sellebex24constants.Constants;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetConfig {
	private String mId;
	private int mSidechainLevel;
	private int mSidechainAttack;
	private int mSidechainRelease;
	/**
	 * Starts at the library default and changes only through setBpm; neither constructor reads a
	 * tempo from PresetConfigInfo.
	 */
	private int mBpm = Constants.LDP_DEFAULT_BPM;

    /**
     * Indexed by array position; after the first constructor's sort, position i holds the pad with
     * the i-th smallest id, and the second constructor gives position i the id i + 1.
     */
    private PadInfo[] mPadsInfoArray;
    /**
     * Stays true unless the first constructor meets a pad that fails validation or an exception
     * while converting.
     */
    private boolean mIsValid = true;

    /**
     * Queued swaps, each Point holding two array positions in x and y, kept in the order added
     * until prepareJsonObject applies and clears them.
     */
    ArrayList<Point> mTempPadSwitches = new ArrayList<Point>();
    /**
     * Set by addPadSwitch and not reset when the queue is cleared, so it reports whether any swap
     * was ever queued on this instance.
     */
    private boolean mHasPadSwitches = false;

    public static final int CUSTOM_PRESET_CONFIG_DEFAULT_VALUE = -100;

    /**
     * Any exception while parsing, such as a non-numeric sidechain string in Integer.parseInt, is
     * caught and logged and leaves the config invalid rather than reaching the caller.
     */
    public PresetConfig(PresetConfigInfo presetConfigInfo){
        try {
            this.mId = presetConfigInfo.getId();
            this.mSidechainLevel = Integer.parseInt(presetConfigInfo.getSidechainLevel());
            this.mSidechainAttack = Integer.parseInt(presetConfigInfo.getSidechainAttack());
            this.mSidechainRelease = Integer.parseInt(presetConfigInfo.getSidechainRelease());

            JSONArray jsonPadsInfoArray = presetConfigInfo.getPadsInfo();

            mPadsInfoArray = new PadInfo[jsonPadsInfoArray.length()];

            for(int i = 0; i < jsonPadsInfoArray.length(); i++) {
                PadInfo padInfo = new PadInfo(jsonPadsInfoArray.getJSONObject(i));
                // On the first invalid pad the constructor stops at once, so later positions stay
                // null and the sort below is skipped.
                if(!padInfo.validatePadInfo()) {
                    mIsValid = false;
                    return;
                }
                mPadsInfoArray[i] = padInfo;
                // Pads loaded from a custom preset are all marked as custom samples.
                if (presetConfigInfo.isPresetCustom()) {
                    mPadsInfoArray[i].mIsCustomSample = true;
                }
            }

            // selection sort of pads by id
            for(int i = 0; i < jsonPadsInfoArray.length(); i++) {
                // Example with ids 3, 1, 2: pass 0 finds the minimum at position 1 and swaps,
                // giving 1, 3, 2; pass 1 swaps positions 1 and 2, giving 1, 2, 3.
                int minID = i;
                for(int j = i + 1; j < jsonPadsInfoArray.length(); j++){
                    if(mPadsInfoArray[j].mId < mPadsInfoArray[minID].mId){
                        minID=j;
                    }
                }
                PadInfo padInfo = mPadsInfoArray[i];
                mPadsInfoArray[i] = mPadsInfoArray[minID];
                mPadsInfoArray[minID] = padInfo;
            }

        } catch (Exception ex) {
            Log.e("DP24", "Error converting preset config to internal format." + ex.getMessage());
            ex.printStackTrace();
            mIsValid = false;
        }
    }

    /**
     * Builds numSamples blank pads with ids 1 to numSamples; unlike the other constructor it
     * catches nothing, so a non-numeric sidechain string throws NumberFormatException to the
     * caller.
     */
    public PresetConfig(PresetConfigInfo presetConfigInfo, int numSamples) {
        this.mId = presetConfigInfo.getId();
        this.mSidechainLevel = Integer.parseInt(presetConfigInfo.getSidechainLevel());
        this.mSidechainAttack = Integer.parseInt(presetConfigInfo.getSidechainAttack());
        this.mSidechainRelease = Integer.parseInt(presetConfigInfo.getSidechainRelease());

        mPadsInfoArray = new PadInfo[numSamples];

        for(int i = 0; i < numSamples; i++) {
            mPadsInfoArray[i] = new PadInfo(i + 1);
        }
    }

    public boolean isValid() {
        return mIsValid;
    }

    /**
     * padId is used directly as an array position, so it is zero-based here and in every per-pad
     * method below.
     */
    public int getPadColor(int padId) {
        return mPadsInfoArray[padId].getPadColor();
    }

    /**
     * Returns the live array, so changes made by the caller act on this config.
     */
    public PadInfo[] getPadsInfoArray() {
        return mPadsInfoArray;
    }

    public int getSidechainAttack() {
        return mSidechainAttack;
    }

    public int getSidechainRelease() {
        return mSidechainRelease;
    }

    public int getSidechainLevel() {
        return mSidechainLevel;
    }

    public int getBpm() {
        return mBpm;
    }

    public void setBpm(int value) {
        mBpm = value;
    }

    // swaps pad contents while each position keeps its pad id
    void swapPadInfoArray(int index1, int index2) {
        int oldPadId = mPadsInfoArray[index1].getId();
        int newPadId = mPadsInfoArray[index2].getId();
        PadInfo padInfo = mPadsInfoArray[index1];
        mPadsInfoArray[index1] = mPadsInfoArray[index2];
        mPadsInfoArray[index2] = padInfo;

        // Restoring the ids keeps each position's id fixed: with id 1 holding A at position 0 and
        // id 3 holding C at position 2, the result is C with id 1 at position 0 and A with id 3 at
        // position 2.
        mPadsInfoArray[index1].setId(oldPadId);
        mPadsInfoArray[index2].setId(newPadId);
    }

    /**
     * Returns true only when the JSON was built and written; a null object or an IOException
     * yields false. The file is overwritten, using the platform default charset since
     * OutputStreamWriter gets none.
     */
    public boolean saveToJSON(File file, String presetName, PresetConfigInfo presetConfigInfo, String createdBy) {
        boolean result = false;
        BufferedWriter out = null;
        try {
            JSONObject json = prepareJsonObject(presetName, presetConfigInfo, createdBy);
            // Building first means a JSONException leaves the file untouched rather than
            // truncated.
            if (json == null) {
                return false;
            }

            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            out.write(json.toString());
            out.close();

            result = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Closes the stream on every path, including after an exception; closing an already
            // closed BufferedWriter has no effect.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Besides building the object, this applies and clears the queued pad swaps and may set the
     * creation date on presetConfigInfo. Returns null only on JSONException; Integer.parseInt
     * failures are not caught here and propagate.
     */
    public JSONObject prepareJsonObject(String presetName, PresetConfigInfo presetConfigInfo, String createdBy) {
        try {
            JSONObject json = new JSONObject();

			// An empty id means there is no base preset, and the key is left out.
			if (!presetConfigInfo.getId().equals("")) { //this is new preset based on exsiting
				json.put("basePresetId", Integer.parseInt(presetConfigInfo.getId()));
			}

            json.put("id", Integer.parseInt(mId));
            json.put("name", presetName);
            json.put("isCustomPreset", 1);

            // The pattern yields a 15-character stamp: eight date digits, an underscore, six time
            // digits.
            String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            // The first save stamps the creation date on presetConfigInfo; later saves keep it and
            // only refresh modifiedDate.
            if (presetConfigInfo.getCreationDateString().equals("")) {
                presetConfigInfo.setCreationDateString(dateString);
            }
            json.put("createdDate", presetConfigInfo.getCreationDateString());
            json.put("modifiedDate", dateString);

            json.put("createdBy", createdBy);
            json.put("version", 1);

            json.put("tempo", presetConfigInfo.getBpm());

            json.put("deepLink", presetConfigInfo.deepLink);
            json.put("customPresetId", presetConfigInfo.customPresetId);

            json.put("audioPreview", "");
            json.put("videoPreview", "");
            json.put("color", "");
            json.put("path", "");
            json.put("profileImage", "");
            json.put("coverImage", "presetCover.png");
			json.put("orderBy", presetConfigInfo.getOrderBy());

            JSONObject jsonDescription = new JSONObject();
            // A basePresetId other than the string zero marks a derived preset, so the description
            // wraps the source name in the derived-preset wording.
            if (!presetConfigInfo.getBasePresetId().equals("0")) {
                jsonDescription.put("en","User preset based on " + presetConfigInfo.getName());
            } else {
                jsonDescription.put("en",presetConfigInfo.getName());
            }
            json.put("description", jsonDescription);

            int attack, release, level;
            attack = Integer.parseInt(presetConfigInfo.getSidechainAttack());
            release = Integer.parseInt(presetConfigInfo.getSidechainRelease());
            level = Integer.parseInt(presetConfigInfo.getSidechainLevel());
            // A stored zero is replaced by a default before writing: attack 0 becomes 100, release
            // 0 becomes 200, level 0 becomes 10; nonzero values pass through.
            if (attack == 0) {
                attack = 100;
            }
            if (release == 0) {
                release = 200;
            }
            if (level == 0) {
                level = 10;
            }

            json.put("sidechainAttack", attack);
            json.put("sidechainRelease", release);
            json.put("sidechainLevel", level);

            json.put("tags", presetConfigInfo.getTags());
            // JSONObject.put replaces an existing key, so this value overwrites the
            // presetCover.png placed earlier.
            json.put("coverImage", presetConfigInfo.getCoverImage());

            // Swaps are replayed in queue order; after each, recountPadIndices rewrites the
            // remaining entries to point at the positions where the intended pads now sit.
            for(int i = 0; i < mTempPadSwitches.size(); i++) {
                Point padSwitch = mTempPadSwitches.get(i);
                swapPadInfoArray(padSwitch.x, padSwitch.y);
                recountPadIndices(i,padSwitch.x, padSwitch.y);
            }
            // Clearing makes each swap apply once, so a second call does not repeat them.
            mTempPadSwitches.clear();

            JSONArray jsonPadsInfoArray = new JSONArray();

            // Requires at least Constants.LDP_NUM_SAMPLES entries in the array, or indexing throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            for (int i = 0; i < Constants.LDP_NUM_SAMPLES; i++) {
                PadInfo padInfo = getPadsInfoArray()[i];
                JSONObject jsonPadInfo = new JSONObject();

                jsonPadInfo.put("id",padInfo.getId());
                jsonPadInfo.put("playFully",padInfo.mPlayFully ? 1 : 0);
                jsonPadInfo.put("loop",padInfo.getLoop() ? 1 : 0);
                jsonPadInfo.put("pitchValue",padInfo.getPitch());
                jsonPadInfo.put("group",padInfo.getGroup());
                jsonPadInfo.put("color",padInfo.getPadColorString());
                jsonPadInfo.put("filename",padInfo.getFileName());

                jsonPadsInfoArray.put(jsonPadInfo);
            }

            if (jsonPadsInfoArray.length() > 0) {
                json.put("padsInfo", jsonPadsInfoArray);
            }

            return json;

        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    // remaps indices of pending switches after two pads have been swapped
    private void recountPadIndices(int padSwitchIndex, int oldPadIndex, int newPadIndex) {
        // Starting at padSwitchIndex also rewrites the swap just applied, which is not read again.
        // Example: queue (0,1),(1,2); after swapping 0 and 1, the entry (1,2) becomes (0,2)
        // because the content from position 1 now sits at 0.
        for (int i = padSwitchIndex; i < mTempPadSwitches.size(); i++) {
            Point padSwitch = mTempPadSwitches.get(i);
            // The else branch keeps a coordinate from being mapped twice in one pass.
            if (padSwitch.x == oldPadIndex) {
                padSwitch.x = newPadIndex;
            } else if (padSwitch.x == newPadIndex) {
                padSwitch.x = oldPadIndex;
            }

            if (padSwitch.y == oldPadIndex) {
                padSwitch.y = newPadIndex;
            } else if (padSwitch.y == newPadIndex) {
                padSwitch.y = oldPadIndex;
            }
            mTempPadSwitches.set(i, padSwitch);
        }
    }

    /**
     * Every pair is written with a leading "&", so the result also starts with "&". Only the name,
     * creator, description, tags and pad colors and file names are URL-encoded; other values go
     * in as given. Like
     * prepareJsonObject, this sets a missing creation date on presetConfigInfo.
     */
    public String toHttpRequestString(PresetConfigInfo presetConfigInfo){
        StringBuilder result = new StringBuilder("");
        // Taken from presetConfigInfo's id and written even when that id is empty, unlike the JSON
        // path.
        addPairToHttpString("basePresetId", presetConfigInfo.getId(), result);

        addPairToHttpString("id", mId, result);
        addPairToHttpString("name", URLEncoder.encode(presetConfigInfo.getName()), result);
        addPairToHttpString("isCustomPreset", "1", result);

        String dateString = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // Same rule as in prepareJsonObject: only a missing creation date is set.
        if (presetConfigInfo.getCreationDateString().equals("")) {
            presetConfigInfo.setCreationDateString(dateString);
        }
        addPairToHttpString("createdDate", presetConfigInfo.getCreationDateString(), result);
        addPairToHttpString("modifiedDate", dateString, result);
        addPairToHttpString("createdBy", URLEncoder.encode(presetConfigInfo.getCreatedBy()), result);
        addPairToHttpString("version", "1", result);

        addPairToHttpString("tempo", "" + presetConfigInfo.getBpm(), result);

        addPairToHttpString("audioPreview", presetConfigInfo.customAudioPreview, result);
        addPairToHttpString("videoPreview", presetConfigInfo.customVideoPreivew, result);
        addPairToHttpString("color", "", result);
        addPairToHttpString("path", "", result);
        addPairToHttpString("profileImage", "", result);
        addPairToHttpString("coverImage", "presetCover.png", result);
        addPairToHttpString("orderBy", "" + presetConfigInfo.getOrderBy(), result);

        // The description map must hold a String under en for the cast and encoding to succeed.
        String presetDescription = URLEncoder.encode((String) presetConfigInfo.getDescription().get("en"));
        addDescriptionToHttpString(presetDescription, result);
        // Unlike prepareJsonObject, the sidechain strings are sent as stored, with no defaults for
        // zero.
        addPairToHttpString("sidechainAttack", presetConfigInfo.getSidechainAttack(), result);
        addPairToHttpString("sidechainRelease", presetConfigInfo.getSidechainRelease(), result);
        addPairToHttpString("sidechainLevel", presetConfigInfo.getSidechainLevel(), result);
        addPairToHttpString("tags", URLEncoder.encode(presetConfigInfo.getTags()), result);
        addPairToHttpString("coverImage", presetConfigInfo.getCoverImage(), result);
        addPairToHttpString("isPublic", presetConfigInfo.customIsPublic ? "1" : "0", result);

        // Pad values come from a new PresetConfig parsed from presetConfigInfo's pad JSON and
        // sorted by id, not from this instance's array or its queued swaps.
        PresetConfig preset = new PresetConfig(presetConfigInfo);

        for (int i = 0; i < Constants.LDP_NUM_SAMPLES; i++) {
            PadInfo padInfo = preset.getPadsInfoArray()[i];
            // Keys use id minus one, so pad id 1 is written as padsInfo[0][...], e.g.
            // &padsInfo[0][loop]=1.
            int index = padInfo.getId() - 1;
            addPairToHttpStringPadsInfoArray("id", "" + padInfo.getId(), index, result);
            addPairToHttpStringPadsInfoArray("playFully", padInfo.mPlayFully ? "1" : "0", index, result);
            addPairToHttpStringPadsInfoArray("loop", padInfo.getLoop() ? "1" : "0", index, result);
            addPairToHttpStringPadsInfoArray("pitchValue", "" + padInfo.getPitch(), index, result);
            addPairToHttpStringPadsInfoArray("group", "" + padInfo.getGroup(), index, result);
            addPairToHttpStringPadsInfoArray("color", URLEncoder.encode(padInfo.getPadColorString()), index, result);
            addPairToHttpStringPadsInfoArray("filename", URLEncoder.encode(padInfo.getFileName()), index, result);
        }

        return result.toString();
    }

    /**
     * Produces &description[en]=text; the caller encodes the text first.
     */
    private void addDescriptionToHttpString(String description, StringBuilder result) {
        result.append("&");
        result.append("description");
        result.append("[");
        result.append("en");
        result.append("]");
        result.append("=");
        result.append(description);
    }

    /**
     * Appends &name=value with no encoding of its own, so callers encode values that may hold
     * reserved characters.
     */
    private void addPairToHttpString(String name, String value, StringBuilder result) {
        result.append("&");
        result.append(name);
        result.append("=");
        result.append(value);
    }

    /**
     * padId here is the zero-based key written between the first pair of brackets.
     */
    private void addPairToHttpStringPadsInfoArray(String name, String value, int padId, StringBuilder result) {
        result.append("&");
        result.append("padsInfo[");
        result.append(padId);
        result.append("][");
        result.append(name);
        result.append("]");
        result.append("=");
        result.append(value);
    }

    /**
     * Replacing a pad's file also marks that pad as a custom sample.
     */
    public void setPadFileName(int padId, String filepath, PresetConfigInfo additionalPresetInfo) {
        mPadsInfoArray[padId].setFileName(filepath);
        MiscUtils.log("[presetConfig] setPadFileName was called with filename: " + filepath,false);
        mPadsInfoArray[padId].mIsCustomSample = true;
        if(additionalPresetInfo != null)
            additionalPresetInfo.setHasChanges(true);
    }

    /**
     * Each setter here writes one field of the pad at the given position and, when
     * additionalPresetInfo is non-null, marks it as having changes; a null argument skips only the
     * flag.
     */
    public void setColor(int padId, String value, PresetConfigInfo additionalPresetInfo) {
        getPadsInfoArray()[padId].setPadColor(value);
        if(additionalPresetInfo != null)
            additionalPresetInfo.setHasChanges(true);
    }

    public void setGroup(int padId, int value, PresetConfigInfo additionalPresetInfo) {
        getPadsInfoArray()[padId].setGroup(value);
        if(additionalPresetInfo != null)
            additionalPresetInfo.setHasChanges(true);
    }

    public void setLoopMode(int padId, boolean value, PresetConfigInfo additionalPresetInfo) {
        getPadsInfoArray()[padId].setLoop(value);
        if(additionalPresetInfo != null)
            additionalPresetInfo.setHasChanges(true);
    }

    public void setPlayMode(int padId, boolean value, PresetConfigInfo additionalPresetInfo) {
        getPadsInfoArray()[padId].setPlayFully(value);
        if(additionalPresetInfo != null)
            additionalPresetInfo.setHasChanges(true);
    }

    public void setPitch(int padId, int value, PresetConfigInfo additionalPresetInfo) {
        getPadsInfoArray()[padId].setPitch(value);
        if(additionalPresetInfo != null)
            additionalPresetInfo.setHasChanges(true);
    }

    /**
     * Only records the swap; mPadsInfoArray is unchanged until prepareJsonObject replays the
     * queue.
     */
    public void addPadSwitch(int index1, int index2, PresetConfigInfo additionalPresetInfo) {
        mTempPadSwitches.add(new Point(index1, index2));
        if(additionalPresetInfo != null)
            additionalPresetInfo.setHasChanges(true);
        mHasPadSwitches = true;
    }

    /**
     * Stays true once any swap was queued, even after the queue has been applied.
     */
    public boolean hasPadSwitches() {
        return mHasPadSwitches;
    }

    public String getSamplePath(int padId) {
        return getPadsInfoArray()[padId].getFileName();
    }

    public boolean getIsSampleCustom(int padId){
        return getPadsInfoArray()[padId].isSampleCustom();
    }

    public void setIsSampleCustom(int padId){
        getPadsInfoArray()[padId].mIsCustomSample = true;
    }

    /**
     * Returns the live list, so callers see and can alter the pending queue.
     */
    public ArrayList<Point> getTempPadSwitches() {
        return mTempPadSwitches;
    }
}
