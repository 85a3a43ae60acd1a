package com.baidu.lifenote.audio;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
	final AudioPlayer owner;

	CompletionListener(AudioPlayer player) {
		owner = player;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// State is reset before the listener hears of completion.
		owner.setState(AudioPlayer.PlayState.READY);
		// 播放完成
		owner.fireFinished();
	}
}
