package com.baidu.lifenote.audio;

import android.media.MediaPlayer;

class BufferingListener implements MediaPlayer.OnBufferingUpdateListener {
	final AudioPlayer owner;

	BufferingListener(AudioPlayer player) {
		owner = player;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Forwards percent unchanged to the current key's listener.
		owner.fireBuffering(percent);
	}
}
