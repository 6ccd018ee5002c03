package com.calrozo.sellebex24configs;

/**
 * Callback telling whether a playlist update succeeded, plus optional extra values.
 */
public interface ArtistPlaylistsUpdateListener {
    public void onPlaylistUpdated(boolean success, Object... params);
}
