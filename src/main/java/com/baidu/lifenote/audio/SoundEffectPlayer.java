package com.baidu.lifenote.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

public class SoundEffectPlayer {

	static final String TAG = SoundEffectPlayer.class.getSimpleName();
	private static SoundEffectPlayer instance = null;

	/**
	 * Allows only one stream at a time.
	 */
	SoundPool soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	SparseIntArray soundIds = new SparseIntArray();
	SparseBooleanArray loaded = new SparseBooleanArray();
	boolean ready = false;
	Context context;

	/**
	 * Returns null for a null context; otherwise the single instance, built from the application
	 * context.
	 */
	public static synchronized SoundEffectPlayer getInstance(Context context) {
		if (context != null) {
			if (instance == null) {
				instance = new SoundEffectPlayer(context.getApplicationContext());
			}
			return instance;
		}
		return null;
	}

	private SoundEffectPlayer(Context context) {
		ready = false;
		this.context = context;
		loadSounds();
	}

	/**
	 * 加载音频
	 */
	public void loadSounds() {
		// Loading runs on a SoundLoader thread; ready becomes true only in the load-complete
		// callback.
		if (!ready && context != null) {
			new SoundLoader(this).start();
		}
	}

	/**
	 * Does nothing until the sound has loaded. Volume follows the music stream, e.g. 6 of 15 gives
	 * 0.4; repeatCount is SoundPool's loop count, where 0 plays once and -1 loops forever.
	 */
	public void playSound(int key, int repeatCount) {
		if (soundPool != null && ready) {
			AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// 得到目前的音量：streamVolumCurrent
			float streamVolumCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

			// 得到最大的音量：streamVolumMax
			float streamVolumMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

			// 计算音量的百分比
			float volumnRatio = streamVolumCurrent / streamVolumMax;

			int soundId = soundIds.get(key);
			soundPool.play(soundId, volumnRatio, volumnRatio, 1, repeatCount, 1f);
		}
	}

}
