/*
 * MediaPlayer subclass that adds no members; it behaves as MediaPlayer.
 */
package com.sellebex;

import android.media.MediaPlayer;

public class MediaPlayerOpt extends MediaPlayer{
}
