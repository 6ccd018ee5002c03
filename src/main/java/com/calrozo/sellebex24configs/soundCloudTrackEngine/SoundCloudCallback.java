/*
 * Receives a loaded playlist as a single JSONObject.
 */
package com.calrozo.sellebex24configs.soundCloudTrackEngine;

import org.json.JSONObject;

public interface SoundCloudCallback
{
	public void onPlaylistLoaded(JSONObject result);
}
