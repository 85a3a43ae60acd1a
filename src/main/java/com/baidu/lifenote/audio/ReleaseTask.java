package com.baidu.lifenote.audio;

import android.media.MediaPlayer;

import com.baidu.lifenote.common.Config;

class ReleaseTask implements Runnable {
	final AudioPlayer owner;
	final MediaPlayer player;

	ReleaseTask(AudioPlayer owner, MediaPlayer player) {
		this.owner = owner;
		this.player = player;
	}

	@Override
	public void run() {
		// Runs on its own thread; a null player is skipped and release failures are only printed.
		try {
			if (player != null)
				player.release();
		} catch (Exception e) {
			if (Config.enabled)
				e.printStackTrace();
		}
	}
}
