/*
 * Fetches a SoundCloud playlist as JSON on a new background thread and hands the parsed object to
 * a callback. loadPlaylistAsync stores the playlist id and callback in fields and starts a thread
 * running mPlaylistLoader. That thread builds the API URL from those fields and the client id,
 * reads the body through sendHttpGet, parses it and invokes the callback on the same background
 * thread. recycle sets a flag that sendHttpGet checks between lines, so the read stops early.
 */
package com.calrozo.sellebex24configs.soundCloudTrackEngine;

import com.calrozo.myutillibrary.otherUtils.MiscUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudWorker{

    private String mClientId;

    /**
     * Written by recycle from the caller's thread and read by the loop in sendHttpGet on the
     * loader thread; nothing here resets it to false.
     */
    private boolean mIsFinished = false;

    private String mPlaylistId;
    private SoundCloudCallback mOnPlaylistLoadedCallback;

    private Thread mCurrentThread;

    public SoundCloudWorker(String clientId) {
        mClientId = clientId;
    }

    /**
     * The id and callback go into shared fields rather than into the Runnable, so the loader
     * thread reads whatever values the fields hold when it runs.
     */
    public void loadPlaylistAsync(SoundCloudCallback onPlaylistLoadedCallback, String playlistId) {
        mPlaylistId = playlistId;
        mOnPlaylistLoadedCallback = onPlaylistLoadedCallback;
        mCurrentThread = new Thread(mPlaylistLoader);
        mCurrentThread.start();
    }

    /**
     * Loads the playlist on a background thread and passes the parsed result (or null) to the callback
     */
    private Runnable mPlaylistLoader = new Runnable() {
        @Override
        public void run() {
            JSONObject playlistObject = null;
            try {
                // sendHttpGet returns an empty string on a non-200 response or an exception, and a
                // read cut short by recycle yields incomplete JSON; in these cases the JSONObject
                // constructor throws, so playlistObject stays null.
                playlistObject = new JSONObject(sendHttpGet("https://api.soundcloud.com/playlists/" + mPlaylistId + "?client_id=" + mClientId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The callback runs on the worker thread, not the main thread, and receives null
            // whenever parsing failed.
            mOnPlaylistLoadedCallback.onPlaylistLoaded(playlistObject);
        }
    };

    /**
     * Returns the response body with a newline after every line, or an empty string on a non-200
     * status or any exception; failures are logged and never thrown to the caller.
     */
    private String sendHttpGet(String url) {
        String contentString = "";
            BufferedReader rd = null;
            try {
                final URL getUrl = new URL(url);
                final HttpURLConnection getConnection = (HttpURLConnection) getUrl.openConnection();
                getConnection.setRequestMethod("GET");
                final int responseCode = getConnection.getResponseCode();
                // check response code.
                if (responseCode == 200) {
                    rd = new BufferedReader(new InputStreamReader(getConnection.getInputStream()));
                    String line;
                    final StringBuilder content = new StringBuilder();
                    // readLine runs before the flag check, so once recycle is called one more line
                    // is read and then dropped.
                    while ((line = rd.readLine()) != null && !mIsFinished) {
                        content.append(line).append("\n");
                    }
                    contentString = content.toString();

                } else {
                    MiscUtils.log("Server response code is : " + responseCode, true);
                }
            } catch (final Exception e) {
                MiscUtils.log("Exception: " + e.getMessage(), true);
                e.printStackTrace();
            } finally {
                if (rd != null) {
                    try {
                        rd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return contentString;
    }

    /**
     * Stops reading the http response on the loader thread
     */
    public void recycle() {
        mIsFinished = true;
    }

}
