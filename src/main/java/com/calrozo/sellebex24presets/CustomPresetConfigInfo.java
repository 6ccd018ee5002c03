/*
 * Keeps a per-pad overlay of user edits on top of a base preset, and loads and saves that overlay
 * as a JSON config file. The edits are play mode, loop, pitch, group, colour, sample file name and
 * a custom-sample flag. Setters write one slot and raise the change flag, while pad swaps are only
 * queued and take effect inside saveToJSON. On save, each queued swap is replayed on a copy of the
 * preset and on the overlay arrays. Each unset slot is then filled from the preset, written to
 * JSON and stored back into the overlay. Unset integer slots hold -100 and unset string slots hold
 * null.
 */
package com.calrozo.sellebex24presets;

import android.app.Activity;
import android.graphics.Point;
import android.util.Log;
import android.widget.Toast;

import com.calrozo.sellebex24constants.Constants;
import com.calrozo.myutillibrary.otherUtils.MiscUtils;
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

/**
 * This class holds and processes information about project configuration.
 * Is used when user saves project.
 */
public class CustomPresetConfigInfo {

    /**
     * JSON keys shared by saveToJSON and parseJson; other keys such as "id", "padsInfo",
     * "playFully", "loop", "pitchValue" and "group" are written as literals in those methods.
     */
    public static final String JSON_PROJECT_NAME = "name";
    public static final String JSON_CREATED_BY = "createdBy";
    public static final String JSON_PATH = "path";
    public static final String JSON_AUDIO_PREVIEW = "audioPreview";
    public static final String JSON_COLOR = "color";
    public static final String JSON_VIDEO_PREVIEW = "videoPreview";
    public static final String JSON_PROFILE_IMAGE = "profileImage";
    public static final String JSON_IS_CUSTOM_PRESET = "isCustomPreset";
    public static final String JSON_VERSION = "version";
    public static final String JSON_CREATION_DATE = "createdDate";
    public static final String JSON_MODIFICATION_DATE = "modifiedDate";
    public static final String JSON_BASE_PRESET_ID = "basePresetId";
    public static final String JSON_IS_CUSTOM_SAMPLE = "isCustomSample";
    public static final String JSON_PRESET_ID_SOURCE = "presetIdSource";
    public static final String JSON_IS_CUSTOM_PRESET_NAME_SOURCE = "customPresetNameSource";

    public static final String JSON_CREATED_BY_CONST_NAME = "Super Beatmaker";

    /**
     * Produces a 15-character stamp: eight date digits, an underscore, then six time digits, so
     * stamps sort in time order as plain strings.
     */
    public static final String PROJECT_DATE_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * Values stored in mLoopModes and written under the "loop" key.
     */
    public static final int PROJECT_CONFIG_NO_LOOP = 0;
    public static final int PROJECT_CONFIG_LOOP = 1;

    /**
     * Values stored in mPlayModes and written under the "playFully" key.
     */
    public static final int PROJECT_CONFIG_PLAY_BY_TOUCH = 0;
    public static final int PROJECT_CONFIG_PLAY_FULLY = 1;

    /**
     * Marks an integer slot as not overridden; saveToJSON and duplicatePad replace such slots with
     * the preset's value (duplicatePad compares against the literal -100, which is the same
     * number).
     */
    public static final int PROJECT_CONFIG_DEFAULT_VALUE = -100;

    public String mProjectName;

    /**
     * Must be a decimal integer string, because saveToJSON passes it to Integer.parseInt;
     * parseJson builds it from an int.
     */
    String mBasePresetId;

    /**
     * Override arrays of length LDP_NUM_SAMPLES, indexed by zero-based pad index.
     */
    private Integer[] mPlayModes;
    private Integer[] mLoopModes;
    private Integer[] mPitches;
    private Integer[] mGroups;
    private String[] mColors;

    private String[] mSamplePaths;
    private Boolean[] mIsCustomSample;

    /**
     * Queued swaps, each point holding two pad indices; saveToJSON applies them in insertion order
     * and then empties the list.
     */
    ArrayList<Point> mPadSwitches;

    /**
     * Raised by every per-pad setter and by addPadSwitch; only setHasChanges lowers it.
     */
    private boolean mHasChanges;

    private boolean mIsLoadedSuccessfully = false;

    /**
     * Creation stamp comes from construction time or from the loaded file; the modification stamp
     * is only ever set by parseJson.
     */
    private String mCreationDate = null;
    private String mModificationDate = null;

    /**
     * Starts a fresh project on the given preset with every slot unset and a placeholder project
     * name.
     */
    public CustomPresetConfigInfo(String presetId){

        mHasChanges = false;

        SimpleDateFormat s = new SimpleDateFormat(PROJECT_DATE_FORMAT);
        mCreationDate =  s.format(new Date());

        initProjectConfig(presetId);

        mProjectName = "current_project";

    }

    /**
     * Allocates and resets every overlay array, discarding any earlier overrides, so parseJson
     * must call it after reading the header and before applying pad entries.
     */
    private void initProjectConfig(String presetId){
        mPlayModes = new Integer[Constants.LDP_NUM_SAMPLES];
        mLoopModes = new Integer[Constants.LDP_NUM_SAMPLES];
        mPitches = new Integer[Constants.LDP_NUM_SAMPLES];
        mGroups = new Integer[Constants.LDP_NUM_SAMPLES];
        mColors = new String[Constants.LDP_NUM_SAMPLES];
        mSamplePaths = new String[Constants.LDP_NUM_SAMPLES];
        mIsCustomSample = new Boolean[Constants.LDP_NUM_SAMPLES];
        mPadSwitches = new ArrayList<>();

        Arrays.fill(mPlayModes, PROJECT_CONFIG_DEFAULT_VALUE);
        Arrays.fill(mLoopModes, PROJECT_CONFIG_DEFAULT_VALUE);
        Arrays.fill(mColors, null);
        Arrays.fill(mGroups, PROJECT_CONFIG_DEFAULT_VALUE);
        Arrays.fill(mPitches, PROJECT_CONFIG_DEFAULT_VALUE);
        Arrays.fill(mSamplePaths, null);
        // The flags must start as false rather than null, because saveToJSON and swapPadParams
        // unbox them into primitives.
        Arrays.fill(mIsCustomSample, false);

        this.mBasePresetId =  presetId;
        this.mHasChanges = false;
        // Marks success, so the preset-id constructor always reports a successful load.
        this.mIsLoadedSuccessfully = true;
    }

    /**
     * Parses project info json file in this dir.
     * @param dir - dir where file is located
     */
    @SuppressWarnings("ConstantConditions")
    public CustomPresetConfigInfo(Activity activity, File dir, boolean silently){
        // Starts as true; each failure branch below clears it.
        mIsLoadedSuccessfully = true;
        File f = new File(dir, Constants.LDP_CUSTOM_PRESET_CONFIG_INFO_FILENAME);

        // On this early return the overlay arrays stay unallocated and the getters return null, so
        // callers must check isLoadedSuccessfully before reading them.
        if(!f.exists() || !f.canRead()){
            if(!silently){
                ToastFactory.makeText(activity, "I/O error while parsing " + Constants.LDP_CUSTOM_PRESET_CONFIG_INFO_FILENAME + " file!",
                        Toast.LENGTH_LONG).show();
            } else {
                Log.e("DP24","I/O error while parsing " + Constants.LDP_CUSTOM_PRESET_CONFIG_INFO_FILENAME + " file: it doesn't exist or can't be read");
            }
            mIsLoadedSuccessfully = false;
            return;
        }


        BufferedReader in = null;

        try{
            // Throws JSONException on malformed text or when basePresetId, name or createdDate is
            // missing; parseJson opens and closes its own reader.
            parseJson(in, f);
        } catch (IOException | JSONException e){
            if(!silently){
                ToastFactory.makeText(activity, "I/O error while parsing"+
                        Constants.LDP_CUSTOM_PRESET_CONFIG_INFO_FILENAME + " file!", Toast.LENGTH_LONG).show();
            } else {
                Log.e("DP24","I/O error while parsing " + Constants.LDP_CUSTOM_PRESET_CONFIG_INFO_FILENAME + " file!");
            }
            e.printStackTrace();
            mIsLoadedSuccessfully = false;
        } finally {
            try {
                if(in != null){
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if(!silently){
                    ToastFactory.makeText(activity, "I/O error while parsing "
                            + Constants.LDP_CUSTOM_PRESET_CONFIG_INFO_FILENAME + " file!", Toast.LENGTH_LONG).show();
                } else {
                    MiscUtils.log("I/O error while parsing "
                            + Constants.LDP_CUSTOM_PRESET_CONFIG_INFO_FILENAME + " file! (in.close)", true);
                }
                mIsLoadedSuccessfully = false;
            }
        }
    }


    /**
     * The id is a zero-based pad index with no bounds check, so an index outside
     * 0..LDP_NUM_SAMPLES-1 throws ArrayIndexOutOfBoundsException.
     */
    public void setPlayMode(int id, int flag){
        mPlayModes[id] = flag;
        mHasChanges = true;
    }


    public void setLoopMode(int id, int flag){
        mLoopModes[id] = flag;
        mHasChanges = true;
    }

    public void setPitch(int id, int pitch){
        mPitches[id] = pitch;
        mHasChanges = true;
    }

    /**
     * Records a switch of info between two pads; it is applied when saving.
     * @param padA - first pad id
     * @param padB - second pad id
     */
    public void addPadSwitch(int padA, int padB){
        // Only records the swap; no pad data moves until saveToJSON replays the queue.
        mPadSwitches.add(new Point(padA, padB));
        mHasChanges = true;
    }

    /**
     * Sets custom sample path for pad id.
     * @param id - pad id
     * @param path - path to sample
     */
    public void setSamplePath(int id, String path){
        // Only the last path segment is kept: "/a/b/kick.wav" is stored as "kick.wav".
        File f = new File(path);
        mSamplePaths[id] = f.getName();
        mIsCustomSample[id] = true;
        mHasChanges = true;
    }

    /**
     * Set pad color.
     * @param id - pad id
     * @param color - pad color name
     */
    public void setColor(int id, String color){
        mColors[id] = color;
        mHasChanges = true;
    }

    /**
     * Sets group (tag number) for pad.
     * @param id - pad id
     * @param group - group id
     */
    public void setGroup(int id, int group){
        mGroups[id] = group;
        mHasChanges = true;
    }

    /**
     * Lets a caller clear the flag after persisting, since saveToJSON itself leaves the flag
     * unchanged.
     */
    public void setHasChanges(boolean hasChanges){
        mHasChanges = hasChanges;
    }

    /**
     * Same effect as setProjectName; neither touches mHasChanges.
     */
    public void saveProjectNameForCurrentSession(String projectName){
        mProjectName = projectName;
    }

    /**
     * Saves current project to Json file.
     * @param file - file to be saved to
     * @param projectName - name of the project
     * @param presetConfig - info of the preset the project is based on
     * @return <code>true</code> if saving was successful, <code>false</code> otherwise
     */
    @SuppressWarnings("ConstantConditions")
    public boolean saveToJSON(File file, String projectName, PresetConfigInfo presetConfig){
        BufferedWriter out = null;
        // Stays true unless a JSON or I/O exception is caught, including a failure in the final
        // close.
        boolean result = true;

        try {


            JSONObject json = new JSONObject();
            JSONArray jsonArray = null;
            JSONObject objNameDescription = null;
            JSONObject jsonPadInfo = null;


            // The base preset id is written under both basePresetId and id; parseJson reads it
            // back from basePresetId.
            json.put(JSON_BASE_PRESET_ID, Integer.parseInt(mBasePresetId));
            json.put("id", Integer.parseInt(mBasePresetId));
            json.put(JSON_PROJECT_NAME, projectName);
            json.put(JSON_IS_CUSTOM_PRESET, 1);
            SimpleDateFormat s = new SimpleDateFormat(PROJECT_DATE_FORMAT);
            String currentDateandTime = s.format(new Date());
            // Keeps the original creation stamp while the modification stamp is always the moment
            // of saving.
            json.put(JSON_CREATION_DATE, mCreationDate);
            json.put(JSON_MODIFICATION_DATE, currentDateandTime);
            json.put(JSON_CREATED_BY, JSON_CREATED_BY_CONST_NAME);
            json.put(JSON_VERSION, 1);
            json.put(JSON_AUDIO_PREVIEW, "");
            json.put(JSON_VIDEO_PREVIEW, "");
            json.put(JSON_COLOR, "");
            json.put(JSON_PATH, "");
            json.put(JSON_PROFILE_IMAGE, "");
            json.put("orderBy", presetConfig.getOrderBy());

            objNameDescription = new JSONObject();
            objNameDescription.put("en", "User preset based on " + presetConfig.getName());
            objNameDescription.put("ru", "User preset based on " + presetConfig.getName());
            json.put("description", objNameDescription);

            // The preset's sidechain values are strings and must parse as integers here.
            json.put("sidechainAttack", Integer.parseInt(presetConfig.getSidechainAttack()));
            json.put("sidechainRelease", Integer.parseInt(presetConfig.getSidechainRelease()));
            json.put("sidechainLevel", Integer.parseInt(presetConfig.getSidechainLevel()));


            json.put("tags", presetConfig.getTags());
            json.put("coverImage", presetConfig.getCoverImage());

            // The swaps run on a copy so the caller's preset keeps its pad order.
            PresetConfig presetConfigCopy = new PresetConfig(presetConfig);

            // Each swap is applied to the preset copy and the overlay, then remapped into the
            // remaining queue entries. Example with queue (0,1),(1,2): after the first swap the
            // second entry becomes (0,2), so the second pass swaps pads 0 and 2.
            for(int i = 0; i < mPadSwitches.size(); i++){
                Point point = mPadSwitches.get(i);
                presetConfigCopy.swapPadInfoArray(point.x, point.y);
                swapPadParams(point.x, point.y);
                swapCoordsInArray(point.x, point.y);
            }

            // Cleared because the overlay arrays have already been swapped, so replaying the queue
            // on a later save would swap them again.
            mPadSwitches.clear();

            jsonArray = new JSONArray();
            // For each pad, an override wins; otherwise the preset value is written and also
            // stored in the overlay, so after a save every integer slot is set. Pitch is the
            // exception: an unset pitch falls back to 0 rather than to a preset value.
            for(int i = 0; i < Constants.LDP_NUM_SAMPLES; i++){
                PadInfo curPadInfo = presetConfigCopy.getPadsInfoArray()[i];
                jsonPadInfo = new JSONObject();
                jsonPadInfo.put("id", i + 1);
                jsonPadInfo.put(JSON_IS_CUSTOM_PRESET_NAME_SOURCE, "");
                jsonPadInfo.put(JSON_PRESET_ID_SOURCE, 0);
                // Replaces the i + 1 written above, so the saved id is the preset pad's own id;
                // parseJson treats that id minus one as the array index.
                jsonPadInfo.put("id", curPadInfo.mId);
                jsonPadInfo.put(JSON_IS_CUSTOM_SAMPLE,  mIsCustomSample[i] ? 1 : 0);
                if(mPlayModes[i] != PROJECT_CONFIG_DEFAULT_VALUE){
                    jsonPadInfo.put("playFully", mPlayModes[i]);
                } else {
                    jsonPadInfo.put("playFully", curPadInfo.mPlayFully?1:0);
                    mPlayModes[i] = curPadInfo.mPlayFully?1:0;
                }
                if(mLoopModes[i] != PROJECT_CONFIG_DEFAULT_VALUE){
                    jsonPadInfo.put("loop", mLoopModes[i]);
                } else {
                    jsonPadInfo.put("loop", curPadInfo.mLoop ? 1 : 0);
                    mLoopModes[i] = curPadInfo.mLoop?1:0;
                }
                if(mPitches[i] != PROJECT_CONFIG_DEFAULT_VALUE){
                    jsonPadInfo.put("pitchValue", mPitches[i]);
                } else {
                    jsonPadInfo.put("pitchValue", 0);
                    mPitches[i] = 0;
                }
                if(mGroups[i] != PROJECT_CONFIG_DEFAULT_VALUE){
                    jsonPadInfo.put("group", mGroups[i]);
                } else {
                    jsonPadInfo.put("group", curPadInfo.mGroup);
                    mGroups[i] = curPadInfo.mGroup;
                }
                if(mColors[i] != null){
                    jsonPadInfo.put(JSON_COLOR, mColors[i]);
                } else {
                    jsonPadInfo.put(JSON_COLOR, curPadInfo.mColor);
                    mColors[i] = curPadInfo.mColor;
                }
                if(mSamplePaths[i] != null){
                    jsonPadInfo.put(JSON_PATH, mSamplePaths[i]);
                } else {
                    jsonPadInfo.put(JSON_PATH, curPadInfo.getFileName());
                    mSamplePaths[i] = curPadInfo.getFileName();
                }

                jsonArray.put(jsonPadInfo);
            }

            // The array is non-null here and holds one entry per pad, so "padsInfo" is written
            // whenever LDP_NUM_SAMPLES is positive.
            if(jsonArray != null && jsonArray.length() > 0){
                json.put("padsInfo", jsonArray);
            }

            //Actually saving it here
            out = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(
                                    file)));
            // FileOutputStream truncates the target, so the file is fully replaced; text uses the
            // platform default charset.
            String jsonString = json.toString();
            out.write(jsonString);
            // The finally block closes the writer again, which BufferedWriter ignores once it is
            // already closed.
            out.close();
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Starts at index 1 and rewrites every later entry, swapping each occurrence of padA with padB
     * and padB with padA. Entries still to be replayed then name the positions the pads have moved
     * to.
     */
    private void swapCoordsInArray(int padA, int padB){
            for(int i = 1; i < mPadSwitches.size(); i++){
                Point curPoint = mPadSwitches.get(i);
                if(curPoint.x == padA){
                    curPoint.x = padB;
                } else if(curPoint.x == padB){
                    curPoint.x = padA;
                }
                if(curPoint.y == padA){
                    curPoint.y = padB;
                } else if(curPoint.y == padB){
                    curPoint.y = padA;
                }
            }

    }

    /**
     * Relies on initProjectConfig having filled the Integer and Boolean arrays with non-null
     * values, because they are unboxed into primitive temporaries here.
     */
    private void swapPadParams(int padA, int padB){

        int temp = mPlayModes[padA];
        mPlayModes[padA] = mPlayModes[padB];
        mPlayModes[padB] = temp;

        temp = mLoopModes[padA];
        mLoopModes[padA] = mLoopModes[padB];
        mLoopModes[padB] = temp;

        temp = mPitches[padA];
        mPitches[padA] = mPitches[padB];
        mPitches[padB] = temp;

        temp = mGroups[padA];
        mGroups[padA] = mGroups[padB];
        mGroups[padB] = temp;

        String tempS = mColors[padA];
        mColors[padA] = mColors[padB];
        mColors[padB] = tempS;

        tempS = mSamplePaths[padA];
        mSamplePaths[padA] = mSamplePaths[padB];
        mSamplePaths[padB] = tempS;

        boolean tempB = mIsCustomSample[padA];
        mIsCustomSample[padA] = mIsCustomSample[padB];
        mIsCustomSample[padB] = tempB;
    }

    public boolean hasChanges(){
        return mHasChanges;
    }

    /**
     * Lines are joined without separators, which is harmless for JSON because readLine only drops
     * line terminators.
     */
    private void parseJson(BufferedReader in, File file) throws IOException, JSONException{
        in = new BufferedReader(new InputStreamReader(new FileInputStream(
                file.getAbsolutePath())));

        StringBuilder b = new StringBuilder();
        while (in.ready()) {
            b.append(in.readLine());
        }
        in.close();

        JSONObject json = new JSONObject(b.toString());
        // The stored int becomes a string, so 12 becomes "12".
        mBasePresetId = "" + json.getInt(JSON_BASE_PRESET_ID);
        mProjectName = json.getString(JSON_PROJECT_NAME);
        mCreationDate = json.getString(JSON_CREATION_DATE);
        // Older files without a modification stamp leave it null.
        if(json.has(JSON_MODIFICATION_DATE)){
            mModificationDate = json.getString(JSON_MODIFICATION_DATE);
        }

        // The header fields are read first so that this reset keeps the parsed base preset id.
        initProjectConfig(mBasePresetId);

        if(json.has("padsInfo")){
            JSONArray array = json.getJSONArray("padsInfo");
            for(int i = 0; i < array.length(); i++){
                JSONObject jsonPadInfo = array.getJSONObject(i);
                // Ids in the file are 1-based, so id 1 fills slot 0; keys missing from an entry
                // leave that slot at its unset value.
                int id = jsonPadInfo.getInt("id") - 1;
                if(jsonPadInfo.has("playFully")){
                    mPlayModes[id] = jsonPadInfo.getInt("playFully");
                }
                if(jsonPadInfo.has("loop")){
                    mLoopModes[id] = jsonPadInfo.getInt("loop");
                }
                if(jsonPadInfo.has("pitchValue")){
                    mPitches[id] = jsonPadInfo.getInt("pitchValue");
                }
                if(jsonPadInfo.has("group")){
                    mGroups[id] = jsonPadInfo.getInt("group");
                }
                if(jsonPadInfo.has(JSON_COLOR)){
                    mColors[id] = jsonPadInfo.getString(JSON_COLOR);
                }
                if(jsonPadInfo.has(JSON_PATH)){
                    mSamplePaths[id] = jsonPadInfo.getString(JSON_PATH);
                }
                if(jsonPadInfo.has(JSON_IS_CUSTOM_SAMPLE)){
                    // Only the exact value 1 marks a custom sample; any other number reads as
                    // false.
                    mIsCustomSample[id] = jsonPadInfo.getInt(JSON_IS_CUSTOM_SAMPLE) == 1;
                }
            }
        }
    }

    /**
     * Returns base preset id for current project.
     * @return - base preset id
     */
    public String getBasePresetId(){
        return mBasePresetId;
    }

    /**
     * These getters return the live arrays, so writes through them change the overlay without
     * raising mHasChanges.
     */
    public Integer[] getPlayModes(){
        return  mPlayModes;
    }

    public Integer[] getLoopModes(){
        return  mLoopModes;
    }

    public Integer[] getPitches(){
        return  mPitches;
    }

    public  String[] getColors(){
        return mColors;
    }

    public Integer[] getGroups(){
        return mGroups;
    }

    public String getProjectName(){
        return mProjectName;
    }

    public void setProjectName(String name){
        mProjectName = name;
    }

    /**
     * Returns if configuration was parsed without errors.
     * @return - true if everything is ok, otherwise - false
     */
    public boolean isLoadedSuccessfully(){
        return mIsLoadedSuccessfully;
    }

    /**
     * Returns array with sample file names.
     * @return - array with one entry per pad (index is padID, null if not set)
     */
    public String[] getSamplePaths(){
        return mSamplePaths;
    }

    /**
     * Returns array holding flags indicating if pad sample is custom.
     * @return - array
     */
    public Boolean[] getAreSamplesCustom(){
        return mIsCustomSample;
    }

    /**
     * Copies every override from one pad slot to another. Unset play mode, loop, colour and group
     * are filled from padInfo. Sample path, pitch and custom flag are copied as they stand, even
     * when unset. Does not raise mHasChanges.
     */
    public void duplicatePad(int from, int to, String fileName, PadInfo padInfo){

        mPlayModes[to] = mPlayModes[from];
        if(mPlayModes[to] == -100){
            mPlayModes[to] = padInfo.getPlayFully() ? 1 : 0;
        }

        mLoopModes[to] = mLoopModes[from];
        if(mLoopModes[to] == -100){
            mLoopModes[to] = padInfo.getLoop() ? 1 : 0;
        }

        mSamplePaths[to] = mSamplePaths[from];

        mPitches[to] = mPitches[from];

        mColors[to] = mColors[from];
        if(mColors[to] == null){
            String color = null;
            // Colour codes 1 to 5 map to blue, green, orange, purple and red; any other code
            // leaves the colour null.
            switch (padInfo.getPadColor()) {
                case 1:
                    color = "blue";
                    break;
                case 2:
                    color = "green";
                    break;
                case 3:
                    color = "orange";
                    break;
                case 4:
                    color = "purple";
                    break;
                case 5:
                    color = "red";
                    break;
            }
            mColors[to] = color;
        }

        mGroups[to] = mGroups[from];
        if(mGroups[to] == -100){
            mGroups[to] = padInfo.getGroup();
        }

        mIsCustomSample[to] = mIsCustomSample[from];

    }

    /**
     * Null unless the project was loaded from a file containing modifiedDate.
     */
    public String getModificationDate(){
        return mModificationDate;
    }

}
