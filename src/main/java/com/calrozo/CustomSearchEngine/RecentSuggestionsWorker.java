/*
 * Keeps a list of recent search queries in SharedPreferences as one JSON object whose array holds
 * elements with a date and a value, and hands them out newest first. New queries are appended at
 * the end of the array, so storage order is oldest to newest, and loadSuggestions reverses it for
 * display. The first loadSuggestions call on a store with no flag seeds a default list and sets
 * the flag. JSON errors are printed and swallowed, leaving the stored text unchanged or the
 * returned list partial.
 */
package com.calrozo.CustomSearchEngine;

import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentSuggestionsWorker {
    private static final boolean DEBUG = true;
    /**
     * Cap on stored entries: once the array holds 25, the next new query makes it 26 and the
     * oldest element at index 0 is dropped.
     */
    private static final int MAX_RECENTS = 25;

    // preferences for storing last used recents
    private static final String HAS_RECENTS_STORED = "RecentSuggestionsWorker_HAS_RECENTS_STORED";
    private static final String STORED_RECENTS_JSON = "RecentSuggestionsWorker_STORED_RECENTS_JSON";

    private static final String RECENTS_ARRAY = "recents_array";
    private static final String RECENTS_DATE = "recents_date";
    private static final String RECENTS_VALUE = "recents_value";

    /**
     * Load recents from preferences
     * @param sharedPreferences where to load recents from
     * @return result list of recent search suggestions to display by a search view
     */
    public ArrayList<String> loadSuggestions(SharedPreferences sharedPreferences) {
        // The flag is written in the same editor call as the seeded JSON, so seeding happens at
        // most once per store.
        boolean hasRecentsStored = sharedPreferences.getBoolean(HAS_RECENTS_STORED, false);
        if (!hasRecentsStored) {
            fillWithInitialRecents(sharedPreferences);
        }

        ArrayList<String> unsortedList = new ArrayList<>();

        try {
            // If the stored text does not parse or lacks the array, the catch below ends reading
            // and the list built so far is still returned.
            String savedJsonStr = sharedPreferences.getString(STORED_RECENTS_JSON, "");
            JSONObject savedJson = new JSONObject(savedJsonStr);

            JSONArray recentsArray = savedJson.getJSONArray(RECENTS_ARRAY);
            for (int i = 0; i < recentsArray.length(); i++) {
                JSONObject element = recentsArray.getJSONObject(i);
                String value = element.getString(RECENTS_VALUE);

                unsortedList.add(value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<String> revertedList = new ArrayList<>();

        // Reverses storage order so the newest appears first, e.g. stored [a, b, c] is returned as
        // [c, b, a].
        for (int i = 0; i < unsortedList.size(); i++) {
            revertedList.add(unsortedList.get(unsortedList.size() - i - 1));
        }

        return revertedList;
    }

    /**
     * Add a new recent query to preferences unless it is already stored
     * @param preference where to store recents
     */
    public void addNewRecent(String query, SharedPreferences preference) {
        // Trimming before the comparison makes " EDM " match a stored "EDM"; the comparison itself
        // is case-sensitive.
        query = query.trim();

        JSONObject savedJson;
        try {
            String savedJsonStr = preference.getString(STORED_RECENTS_JSON, "");
            savedJson = new JSONObject(savedJsonStr);

            JSONArray recentsArray = savedJson.getJSONArray(RECENTS_ARRAY);
            int indexOfExisting = -1;
            for (int i = 0; i < recentsArray.length(); i++) {
                JSONObject element = (JSONObject)recentsArray.get(i);
                String value = element.getString(RECENTS_VALUE);

                if (value.equals(query)) {
                    indexOfExisting = i;
                    break;
                }
            }

            // A query already stored keeps its original position and date; it is not moved to the
            // newest end.
            if (indexOfExisting >= 0) {
                return;
            }

            JSONObject newElement = new JSONObject();
            // The date is stored as a number here but as a string by the seeding code; only the
            // value is ever read back.
            newElement.put(RECENTS_DATE, System.currentTimeMillis());
            newElement.put(RECENTS_VALUE, query);
            recentsArray.put(newElement);

            // Skipping index 0 drops the oldest element; one element is appended per call, so one
            // removal brings the length back to the cap.
            if (recentsArray.length() > MAX_RECENTS) {
                JSONArray newRecentsArray = new JSONArray();
                for (int i = 1; i < recentsArray.length(); i++) {
                    newRecentsArray.put(recentsArray.get(i));
                }

                // Only the trimmed copy needs to be put back: below the cap, the append above
                // already changed the array object held inside savedJson.
                savedJson.remove(RECENTS_ARRAY);
                savedJson.put(RECENTS_ARRAY, newRecentsArray);
            }

            SharedPreferences.Editor editor = preference.edit();
            editor.putString(STORED_RECENTS_JSON, savedJson.toString());
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First time the app launches inner json should be initialized with initial items
     * Otherwise nothing will appear in recents when user opens search for the first time
     * after fresh install
     */
    private void fillWithInitialRecents(SharedPreferences preference) {
        // Listed in display order; the loop stores them reversed, so after loadSuggestions
        // reverses again the first listed item appears first.
        final String[] recentsToStartWith = {
                "Trap", "House", "Dubstep",
                "Bass", "EDM", "DnB",
                "Vocal", "Brass", "Drop",
                "Bounce", "Chill", "Disco",
                "Dance", "Future", "Crunk",
                "Guitar", "Ragga", "Acoustic",
                "Brass", "HipHop", "Club",
                "Ethnic", "Electro", "Experimental"};

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray recentsArray = new JSONArray();

            // Every seeded element gets the same timestamp.
            String dateString = System.currentTimeMillis() + "";

            for (int i = 0; i < recentsToStartWith.length; i ++) {
                JSONObject newArrayElement = new JSONObject();
                newArrayElement.put(RECENTS_DATE, dateString);
                newArrayElement.put(RECENTS_VALUE, recentsToStartWith[recentsToStartWith.length - i - 1]);

                recentsArray.put(newArrayElement);
            }

            jsonObject.put(RECENTS_ARRAY, recentsArray);

            SharedPreferences.Editor editor = preference.edit();
            editor.putString(STORED_RECENTS_JSON, jsonObject.toString());
            editor.putBoolean(HAS_RECENTS_STORED, true);
            editor.apply();

        } catch (JSONException e)  {
            e.printStackTrace();
        }

    }
}
