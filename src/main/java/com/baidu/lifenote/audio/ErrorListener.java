package com.baidu.lifenote.audio;

import android.media.MediaPlayer;

import com.baidu.lifenote.common.Config;

class ErrorListener implements MediaPlayer.OnErrorListener {
	final AudioPlayer owner;

	ErrorListener(AudioPlayer player) {
		owner = player;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Codes sent to listeners: 8 for unknown errors, 9 after the media server died, 11 for
		// anything else.
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			owner.stop();
			owner.fireError(8);
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			// After server death the player is rebuilt in place, after a 300 ms pause on the
			// callback thread.
			owner.mediaPlayer.release();
			try {
				Thread.sleep(300);
			} catch (Exception ex) {
				if (Config.enabled)
					ex.printStackTrace();
			}
			owner.mediaPlayer = new MediaPlayer();
			owner.initPlayer();
			owner.fireError(9);
			break;
		default:
			owner.fireError(11);
			break;
		}
		// Returning true marks the error handled, so MediaPlayer does not also call the completion
		// listener.
		return true;
	}
}
