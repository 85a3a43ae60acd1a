package com.baidu.lifenote.audio;

import android.media.MediaPlayer;

class InfoListener implements MediaPlayer.OnInfoListener {
	final AudioPlayer owner;

	InfoListener(AudioPlayer player) {
		owner = player;
	}

	@Override
	public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
		// Returning false tells MediaPlayer the info was not handled.
		return false;
	}
}
