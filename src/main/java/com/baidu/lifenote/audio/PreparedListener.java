package com.baidu.lifenote.audio;

import android.media.MediaPlayer;

class PreparedListener implements MediaPlayer.OnPreparedListener {
	final AudioPlayer owner;

	PreparedListener(AudioPlayer player) {
		owner = player;
	}

	@Override
	public void onPrepared(MediaPlayer arg0) {
		if (owner.mediaPlayer != null) {
			owner.mediaPlayer.start();
			owner.setState(AudioPlayer.PlayState.PLAYING);
			// 准备完成，开始播放
			owner.fireStartedEvent();
			// A pending seek is applied only after start and only for positions above zero; the
			// flag is cleared either way.
			if (owner.seekPending) {
				owner.seekPending = false;
				if (owner.seekPosition > 0) {
					owner.mediaPlayer.seekTo(owner.seekPosition);
				}
			}
		}
	}
}
