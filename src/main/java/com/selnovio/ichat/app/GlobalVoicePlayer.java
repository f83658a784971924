package com.selnovio.ichat.app;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Plays voice message files, one at a time.
 */
public class GlobalVoicePlayer {

	private static GlobalVoicePlayer player;

	private MediaPlayer mediaPlayer;

	public static GlobalVoicePlayer getPlayer() {
		if (player == null) {
			player = new GlobalVoicePlayer();
		}
		return player;
	}

	/** Stops the voice playing, if any, and plays the file; a file it cannot play is skipped. */
	public void play(String path) {
		stop();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			stop();
		}
	}

	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
