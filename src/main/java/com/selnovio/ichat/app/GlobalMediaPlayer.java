package com.selnovio.ichat.app;

import android.media.MediaPlayer;

/**
 * Plays the app's short sounds (res/raw), one at a time.
 */
public class GlobalMediaPlayer {

	private static GlobalMediaPlayer player;

	private MediaPlayer mediaPlayer;

	public static GlobalMediaPlayer getPlayer() {
		if (player == null) {
			player = new GlobalMediaPlayer();
		}
		return player;
	}

	/** Stops the sound playing, if any, and plays the raw resource. */
	public void start(int rawId) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		// create gives null for a resource it cannot play
		mediaPlayer = MediaPlayer.create(MChatApplication.getInstance(), rawId);
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}
}
