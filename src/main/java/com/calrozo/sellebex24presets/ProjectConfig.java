/*
 * Holds a user project's per-pad overrides on top of a base preset and moves them to and from a
 * projectConfig.json file. A project either starts empty from a preset id or is loaded from a
 * folder, where parseJson reads the header and then applies the pad entries to arrays reset by
 * initProjectConfig. Setters record overrides and raise the change flag, but pad swaps are only
 * queued. saveToJSON replays the queued swaps on both the preset's pad data and these arrays. It
 * then writes each pad, using the override where one exists and the preset value otherwise, and
 * stores that resolved value back into the arrays.
 */
package com.calrozo.sellebex24presets;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.widget.Toast;

import com.calrozo.sellebex24constants.Constants;
import com.calrozo.myutillibrary.otherUtils.ToastFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectConfig {
    /**
     * Sentinel in the integer arrays meaning no override: the preset's own value is used when
     * saving.
     */
    public static final int PROJECT_CONFIG_DEFAULT_VALUE = -100;
    public static final int PROJECT_CONFIG_NO_LOOP = 0;
    public static final int PROJECT_CONFIG_LOOP = 1;
    public static final int PROJECT_CONFIG_PLAY_BY_TOUCH = 0;
    public static final int PROJECT_CONFIG_PLAY_FULLY = 1;
    public static final String PROJECT_DATE_FORMAT = "yyyyMMdd_HHmmss";

    public static final String JSON_BASE_PRESET_ID = "basePresetId";
    public static final String JSON_PROJECT_NAME = "name";
    public static final String JSON_CREATION_DATE = "createdDate";
    public static final String JSON_MODIFICATION_DATE = "modifiedDate";
    public static final String JSON_CREATED_BY = "createdBy";
    public static final String JSON_VERSION = "version";
    public static final String JSON_AUDIO_PREVIEW = "audioPreview";
    public static final String JSON_VIDEO_PREVIEW = "videoPreview";
    public static final String JSON_COLOR = "color";
    public static final String JSON_PROFILE_IMAGE = "profileImage";
    public static final String JSON_IS_CUSTOM_PRESET = "isCustomPreset";
    public static final String JSON_IS_CUSTOM_SAMPLE = "isCustomSample";
    public static final String JSON_CREATED_BY_CONST_NAME = "Super Beatmaker";
    public static final String JSON_IS_CUSTOM_PRESET_NAME_SOURCE = "customPresetNameSource";
    public static final String JSON_PRESET_ID_SOURCE = "presetIdSource";
    public static final String JSON_PATH = "path";

    /**
     * Read through isLoadedSuccessfully to tell whether the JSON file was found and parsed.
     */
    private boolean  mIsLoadedSuccessfully = false;

    /**
     * Kept as a string but parsed as an integer when saving, so it must hold a decimal number.
     */
    String mBasePresetId;
    /**
     * Queued pad swaps as (a, b) index pairs, applied and cleared only by saveToJSON.
     */
    ArrayList<Point> mPadSwitches;

    /**
     * Each per-pad array has Constants.LDP_NUM_SAMPLES slots indexed from zero; integer slots hold
     * PROJECT_CONFIG_DEFAULT_VALUE and string slots hold null until a value is set.
     */
    private Integer[] mPlayModes;
    private Integer[] mLoopModes;
    private Integer[] mPitches;
    private String[]  mColors;
    private Integer[]  mGroups;
    /**
     * Holds file names only, not full paths.
     */
    private String[]  mSamplePaths;
    private Boolean[]  mIsCustomSample;

    private boolean mHasChanges = false;

    private String mCreationDate = null;
    private String mModificationDate = null;

    public String mProjectName;

    /**
     * Fresh project: the creation date is now, in yyyyMMdd_HHmmss form, every pad is unset, and
     * the name is a fixed placeholder.
     */
    public ProjectConfig(String presetId)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(PROJECT_DATE_FORMAT);
        mCreationDate = sdf.format(new Date());
        initProjectConfig(presetId);
        mProjectName = "current_project";
    }

    /**
     * Loads from projectConfig.json in the given folder. A failure shows a toast, or only logs
     * when miniPresetActivity is true, and leaves isLoadedSuccessfully false.
     */
    public ProjectConfig(Activity activity, File projectFolder, boolean miniPresetActivity)
    {
        mIsLoadedSuccessfully = true;

        File jsonFile = new File(projectFolder, "projectConfig.json");

        // A missing or unreadable file skips parsing entirely, so the arrays and the switch list
        // stay null and the array getters return null.
        if (!jsonFile.exists() || !jsonFile.canRead()) {
            if (!miniPresetActivity) {
                ToastFactory.makeText(activity, "I/O error while parsing projectConfig.json file!", Toast.LENGTH_LONG)
                        .show();
            } else {
                Log.e("DP24", "I/O error while parsing projectConfig.json file: !jsonFile.exists() || !jsonFile.canRead()");
            }

            mIsLoadedSuccessfully = false;
        }
        else {
            BufferedReader in = null;
            try {
                parseJson(in, jsonFile);
                mIsLoadedSuccessfully = true;
            } catch (IOException | JSONException e) {
                if (!miniPresetActivity) {
                    ToastFactory.makeText(activity, "I/O error while parsing projectConfig.json file!", Toast.LENGTH_LONG)
                            .show();
                } else {
                    Log.e("DP24", "I/O error while parsing projectConfig.json file!");
                }
                e.printStackTrace();

                // Depending on where parsing threw, the arrays may still be null or may already
                // hold some pad values from the file.
                mIsLoadedSuccessfully = false;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();

                        if (!miniPresetActivity) {
                            ToastFactory.makeText(activity, "I/O error while parsing projectConfig.json file!", Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Log.e("DP24", "I/O error while parsing projectConfig.json file! (in.close)");
                        }

                        mIsLoadedSuccessfully = false;
                    }
                }
            }
        }
    }

    /**
     * Allocates and resets every per-pad array and clears the queued switches and the change flag.
     * parseJson calls it after reading the header, and running it after pads have been read would
     * discard them.
     */
    private void initProjectConfig(String presetId)
    {
        mPlayModes = new Integer[Constants.LDP_NUM_SAMPLES];
        mLoopModes = new Integer[Constants.LDP_NUM_SAMPLES];
        mPitches   = new Integer[Constants.LDP_NUM_SAMPLES];
        mGroups   = new Integer[Constants.LDP_NUM_SAMPLES];
        mColors    = new String[Constants.LDP_NUM_SAMPLES];
        mSamplePaths = new String[Constants.LDP_NUM_SAMPLES];
        mIsCustomSample = new Boolean[Constants.LDP_NUM_SAMPLES];

        mPadSwitches = new ArrayList<Point>();

        Arrays.fill(mPlayModes, PROJECT_CONFIG_DEFAULT_VALUE);
        Arrays.fill(mLoopModes, PROJECT_CONFIG_DEFAULT_VALUE);
        Arrays.fill(mColors, null);
        Arrays.fill(mGroups, PROJECT_CONFIG_DEFAULT_VALUE);
        Arrays.fill(mPitches, PROJECT_CONFIG_DEFAULT_VALUE);
        Arrays.fill(mSamplePaths, null);
        // Pads start as preset samples; only setSamplePath marks a pad as custom.
        Arrays.fill(mIsCustomSample, false);

        mBasePresetId = presetId;
        mHasChanges = false;
        mIsLoadedSuccessfully = true;
    }

    public void setPlayMode(int sampleId, int value)
    {
        // sampleId is a zero-based pad index; any value outside 0 to LDP_NUM_SAMPLES-1 throws
        // ArrayIndexOutOfBoundsException, and the same holds for the other per-pad setters.
        mPlayModes[sampleId] = value;
        mHasChanges = true;
    }

    public void setLoopMode(int sampleId, int value)
    {
        mLoopModes[sampleId] = value;
        mHasChanges = true;
    }

    public void setPitch(int sampleId, int value)
    {
        mPitches[sampleId] = value;
        mHasChanges = true;
    }

    /**
     * Only queues the swap; the arrays are swapped when saveToJSON runs, so the getters show
     * pre-swap values until then.
     */
    public void addPadSwitch(int aPadID, int bPadID)
    {
        mPadSwitches.add(new Point(aPadID, bPadID));
        mHasChanges = true;
    }

    /**
     * Keeps only the last path element, e.g. /sdcard/samples/kick.wav becomes kick.wav, and flags
     * the pad as a custom sample.
     */
    public void setSamplePath(int sampleId, String samplePath)
    {
        File padSampleFile = new File(samplePath);
        mSamplePaths[sampleId] = padSampleFile.getName();
        mIsCustomSample[sampleId] = true;

        mHasChanges = true;
    }

    public void setColor(int sampleId, String color)
    {

        mColors[sampleId] = color;
        mHasChanges = true;
    }

    public void setGroup(int sampleId, int group)
    {
        mGroups[sampleId] = group;
        mHasChanges = true;
    }

    /**
     * Apart from initProjectConfig, this is the only way to clear the flag; saveToJSON leaves it
     * as it is.
     */
    public void setHasChanges(boolean doHas)
    {
        mHasChanges = doHas;
    }

    /**
     * Same effect as setProjectName; saveToJSON does not write this name and takes nameBaseOnTag
     * instead.
     */
    public void saveProjectNameForCurrentSession(String projectName)
    {
        mProjectName = projectName;
    }

    /**
     * Returns false on I/O or JSON errors. A base preset id or sidechain value that is not an
     * integer string throws NumberFormatException, which is not caught here.
     */
    public boolean saveToJSON(File projectJSONfile, String nameBaseOnTag, PresetConfigInfo presetConfigInformation)
    {
        BufferedWriter out = null;

        try {
            JSONObject jRoot = new JSONObject();
            jRoot.put(JSON_BASE_PRESET_ID, Integer.parseInt(mBasePresetId));
            // base preset id is also written as the preset id
            jRoot.put("id", Integer.parseInt(mBasePresetId));
            jRoot.put(JSON_PROJECT_NAME, nameBaseOnTag);
            jRoot.put(JSON_IS_CUSTOM_PRESET, 1);  /*true*/

            SimpleDateFormat sdf = new SimpleDateFormat(PROJECT_DATE_FORMAT);

            String currentDate = sdf.format(new Date());
            jRoot.put(JSON_CREATION_DATE, mCreationDate);
            jRoot.put(JSON_MODIFICATION_DATE, currentDate);
            jRoot.put(JSON_CREATED_BY, JSON_CREATED_BY_CONST_NAME);
            jRoot.put(JSON_VERSION, 1);
            jRoot.put(JSON_AUDIO_PREVIEW, "");
            jRoot.put(JSON_VIDEO_PREVIEW, "");
            jRoot.put(JSON_COLOR, "");
            jRoot.put(JSON_PATH, "");
            jRoot.put(JSON_PROFILE_IMAGE, "");
            jRoot.put("orderBy", presetConfigInformation.getOrderBy());

            JSONObject jDescriptionObject = new JSONObject();
            jDescriptionObject.put("en", "User preset based on " + presetConfigInformation.getName());
            jDescriptionObject.put("ru", "User preset based on " + presetConfigInformation.getName());
            jRoot.put("description", jDescriptionObject);

            jRoot.put("sidechainAttack", Integer.parseInt(presetConfigInformation.getSidechainAttack()));
            jRoot.put("sidechainRelease", Integer.parseInt(presetConfigInformation.getSidechainRelease()));
            jRoot.put("sidechainLevel", Integer.parseInt(presetConfigInformation.getSidechainLevel()));

            jRoot.put("tags", presetConfigInformation.getTags());

            jRoot.put("coverImage", presetConfigInformation.getCoverImage());

            // perform pad switches
            PresetConfig presetConfig = new PresetConfig(presetConfigInformation);
            // Each queued pair swaps the preset's pad data and this project's overrides together,
            // so an override moves with its pad.
            for (int i = 0; i < mPadSwitches.size(); i++)
            {
                Point sampleIDs = mPadSwitches.get(i);
                presetConfig.swapPadInfoArray(sampleIDs.x, sampleIDs.y);
                swapPadParams(sampleIDs.x, sampleIDs.y);
                swapCoordsInArray(sampleIDs.x, sampleIDs.y);
            }
            // Clearing keeps a second save from replaying the same swaps on arrays that are
            // already swapped.
            mPadSwitches.clear();

            JSONArray jPadsInfoArray = new JSONArray();

            // fill pad info array
            for (int s = 0; s < Constants.LDP_NUM_SAMPLES; s++)
            {
                // presetConfig is rebuilt from presetConfigInformation on each save, so its pad
                // order reflects only the swaps replayed in this call.
                PadInfo padInfo = presetConfig.getPadsInfoArray()[s];

                JSONObject jPadInfo = new JSONObject();

                // the sequential "id" is overwritten below by the pad's own id
                jPadInfo.put("id", s+1);
                jPadInfo.put(JSON_IS_CUSTOM_PRESET_NAME_SOURCE, "");
                jPadInfo.put(JSON_PRESET_ID_SOURCE, 0);
                jPadInfo.put("id", padInfo.mId);
                jPadInfo.put(JSON_IS_CUSTOM_SAMPLE, mIsCustomSample[s]?1:0);

                // Each setting below follows one pattern: an override is written as it is;
                // otherwise the preset's value is written and copied into the array, so later
                // saves and getters see resolved values instead of the sentinel.
                if (mPlayModes[s]!=PROJECT_CONFIG_DEFAULT_VALUE)
                    jPadInfo.put("playFully", mPlayModes[s]);
                else  {
                    // Preset booleans are stored as 1 or 0; for play mode, 1 equals
                    // PROJECT_CONFIG_PLAY_FULLY.
                    jPadInfo.put("playFully", padInfo.mPlayFully ? 1 : 0);
                    mPlayModes[s] = padInfo.mPlayFully ? 1 : 0;
                }

                if (mLoopModes[s]!=PROJECT_CONFIG_DEFAULT_VALUE)
                    jPadInfo.put("loop", mLoopModes[s]);
                else  {
                    jPadInfo.put("loop", padInfo.mLoop ? 1 : 0);
                    mLoopModes[s] = padInfo.mLoop ? 1 : 0;
                }

                if (mPitches[s]!=PROJECT_CONFIG_DEFAULT_VALUE)
                    jPadInfo.put("pitchValue", mPitches[s]);
                else  {
                    // No preset pitch is used, so an unset pitch is saved as 0.
                    jPadInfo.put("pitchValue", 0);
                    mPitches[s] = 0;
                }

                if (mGroups[s]!=PROJECT_CONFIG_DEFAULT_VALUE)
                    jPadInfo.put("group", mGroups[s]);
                else  {
                    jPadInfo.put("group", padInfo.mGroup);
                    mGroups[s] = padInfo.mGroup;
                }

                if (mColors[s]!=null)
                    jPadInfo.put("color", mColors[s]);
                else  {
                    jPadInfo.put("color", padInfo.mColor);
                    mColors[s] = padInfo.mColor;
                }

                if (mSamplePaths[s]!=null)
                    jPadInfo.put("path", mSamplePaths[s]);
                else {
                    jPadInfo.put("path", padInfo.getFileName());
                    mSamplePaths[s] = padInfo.getFileName();
                }

                jPadsInfoArray.put(jPadInfo);
            }

            if (jPadsInfoArray.length()>0)
                jRoot.put("padsInfo", jPadsInfoArray);

            // write string to JSON file
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(projectJSONfile)));

            out.write(jRoot.toString());
            // Closed and nulled on success, so the finally block does not close it a second time.
            out.close();
            out = null;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (JSONException e)
        {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Exchanges aPadID and bPadID in the queued pairs from index 1 on, so a later switch follows
     * the content it named. For example, after swapping 2 and 5, a queued (5, 7) becomes (2, 7).
     */
    private void swapCoordsInArray(int aPadID, int bPadID) {
        for (int i=1; i<mPadSwitches.size(); i++)
        {
            Point p = mPadSwitches.get(i);
            if (p.x == aPadID)
                p.x = bPadID;
            else if (p.x == bPadID)
                p.x = aPadID;

            if (p.y == aPadID)
                p.y = bPadID;
            else if (p.y == bPadID)
                p.y = aPadID;
        }
    }

    /**
     * Swaps every per-pad value between the two indices, unset sentinels included, matching the
     * swapPadInfoArray call made just before it.
     */
    private void swapPadParams(int aPadID, int bPadID) {

        // play modes
        int buf = mPlayModes[aPadID];
        mPlayModes[aPadID] = mPlayModes[bPadID];
        mPlayModes[bPadID] = buf;

        // loop modes
        buf = mLoopModes[aPadID];
        mLoopModes[aPadID] = mLoopModes[bPadID];
        mLoopModes[bPadID] = buf;

        // pitches
        buf = mPitches[aPadID];
        mPitches[aPadID] = mPitches[bPadID];
        mPitches[bPadID] = buf;

        // groups
        buf = mGroups[aPadID];
        mGroups[aPadID] = mGroups[bPadID];
        mGroups[bPadID] = buf;

        // colors
        String bufS = mColors[aPadID];
        mColors[aPadID] = mColors[bPadID];
        mColors[bPadID] = bufS;

        // sample paths
        bufS = mSamplePaths[aPadID];
        mSamplePaths[aPadID] = mSamplePaths[bPadID];
        mSamplePaths[bPadID] = bufS;

        boolean padVal = mIsCustomSample[aPadID];
        mIsCustomSample[aPadID] = mIsCustomSample[bPadID];
        mIsCustomSample[bPadID] = padVal;
    }

    public boolean hasChanges()
    {
        return mHasChanges;
    }

    /**
     * Reads the whole file into one string, joining lines without separators; JSON tolerates this
     * because line breaks between tokens are only whitespace.
     */
    private void parseJson(BufferedReader in, File projectJSONfile) throws IOException, JSONException {
        in = new BufferedReader(new InputStreamReader(new FileInputStream(projectJSONfile.getCanonicalPath())));
        StringBuilder sb = new StringBuilder();
        while (in.ready()) {
            sb.append(in.readLine());
        }
        in.close();

        JSONObject jRoot = new JSONObject(sb.toString());

        // basePresetId, name and createdDate are required: a missing key throws JSONException
        // before any array is allocated, while modifiedDate is optional.
        mBasePresetId = "" + jRoot.getInt(JSON_BASE_PRESET_ID);
        mProjectName = jRoot.getString(JSON_PROJECT_NAME);
        mCreationDate = jRoot.getString(JSON_CREATION_DATE);
        if (jRoot.has(JSON_MODIFICATION_DATE))
            mModificationDate = jRoot.getString(JSON_MODIFICATION_DATE);

        // Resets the arrays before the pad entries are applied, so any pad or key not listed in
        // the file stays unset.
        initProjectConfig(mBasePresetId);

        if (jRoot.has("padsInfo"))
        {
            JSONArray jPadsArray = jRoot.getJSONArray("padsInfo");

            for (int i=0; i<jPadsArray.length(); i++)
            {
                JSONObject jObj = jPadsArray.getJSONObject(i);
                int padID = jObj.getInt("id");
                // Stored ids are one-based, e.g. id 1 fills index 0; an id of 0 or above
                // LDP_NUM_SAMPLES throws ArrayIndexOutOfBoundsException.
                padID--;

                if (jObj.has("playFully"))
                    mPlayModes[padID] = jObj.getInt("playFully");

                if (jObj.has("loop"))
                    mLoopModes[padID] = jObj.getInt("loop");

                if (jObj.has("pitchValue"))
                    mPitches[padID] = jObj.getInt("pitchValue");

                if (jObj.has("group"))
                    mGroups[padID] = jObj.getInt("group");

                if (jObj.has("color"))
                    mColors[padID] = jObj.getString("color");

                if (jObj.has("path"))
                    mSamplePaths[padID] = jObj.getString("path");

                if (jObj.has(JSON_IS_CUSTOM_SAMPLE))
                    mIsCustomSample[padID] = jObj.getInt(JSON_IS_CUSTOM_SAMPLE)==1;
            }
        }
    }

    public String getBasePresetId()
    {
        return mBasePresetId;
    }

    /**
     * The getters return the live arrays, so changes made through them do not raise the change
     * flag.
     */
    public Integer[] getPlayModes()
    {
        return mPlayModes;
    }

    public Integer[] getLoopModes()
    {
        return mLoopModes;
    }

    public Integer[] getPitches()
    {
        return mPitches;
    }

    public String[] getColors()
    {
        return mColors;
    }

    public Integer[] getGroups()
    {
        return mGroups;
    }

    public String getProjectName() {
        return mProjectName;
    }

    public void setProjectName(String projectName) {
        this.mProjectName = projectName;
    }

    public boolean isLoadedSuccessfully() {
        return mIsLoadedSuccessfully;
    }

    public String[] getSamplePaths() {
        return mSamplePaths;
    }

    public Boolean[] getAreSamplesCustom() {
        return mIsCustomSample;
    }

    /**
     * Copies padFrom's values to padTo. Play mode, loop, color and group fall back to padInfo when
     * padFrom is unset, while path and pitch are copied even when unset; the change flag is not
     * touched.
     */
    public void duplicatePad(int padFrom, int padTo, String sampleLink, PadInfo padInfo) {

        // play modes
        mPlayModes[padTo] = mPlayModes[padFrom];
        if (mPlayModes[padTo] == PROJECT_CONFIG_DEFAULT_VALUE)
            mPlayModes[padTo] = padInfo.getPlayFully() ? 1 : 0;

        // loop modes
        mLoopModes[padTo] = mLoopModes[padFrom];
        if (mLoopModes[padTo] == PROJECT_CONFIG_DEFAULT_VALUE)
            mLoopModes[padTo] = padInfo.getLoop() ? 1 : 0;

        // sample paths
        mSamplePaths[padTo] = mSamplePaths[padFrom];

        // pitches
        mPitches[padTo] = mPitches[padFrom];

        // colors
        mColors[padTo] = mColors[padFrom];
        if (mColors[padTo] == null) {
            String cName = null;
            // Maps the preset's numeric color to a name, e.g. 3 gives orange; any value other than
            // 1 to 5 leaves the color null.
            switch (padInfo.getPadColor()) {
                case 1:
                    cName = "blue";
                    break;
                case 2:
                    cName = "green";
                    break;
                case 3:
                    cName = "orange";
                    break;
                case 4:
                    cName = "purple";
                    break;
                case 5:
                    cName = "red";
                    break;
            }
            mColors[padTo] = cName;
        }

        // groups
        mGroups[padTo] = mGroups[padFrom];
        if (mGroups[padTo] == PROJECT_CONFIG_DEFAULT_VALUE) {
            mGroups[padTo] = padInfo.getGroup();

        }

        mIsCustomSample[padTo] = mIsCustomSample[padFrom];
    }

    /**
     * Null for new projects and for files without modifiedDate; saving does not update it.
     */
    public String getModificationDate() {
        return mModificationDate;
    }
}
