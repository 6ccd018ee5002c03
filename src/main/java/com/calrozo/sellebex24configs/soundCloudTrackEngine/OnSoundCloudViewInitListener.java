/*
 * Callback a track view fires with itself and its bound position before creating its own player.
 */
package com.calrozo.sellebex24configs.soundCloudTrackEngine;

public interface OnSoundCloudViewInitListener {
	public void onInit(SoundCloudTrackView viewToContinueWith, int newBoundPosition);
}
