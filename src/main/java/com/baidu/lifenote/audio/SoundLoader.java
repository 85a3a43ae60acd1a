package com.baidu.lifenote.audio;

import com.baidu.lifenote.R;

class SoundLoader extends Thread {
	final SoundEffectPlayer owner;

	SoundLoader(SoundEffectPlayer player) {
		owner = player;
	}

	@Override
	public void run() {
		owner.soundIds.clear();
		owner.loaded.clear();

		// The listener is set before load so this sound's completion is not missed.
		owner.soundPool.setOnLoadCompleteListener(new LoadCompleteListener(this));

		// Key 1 is the only sound loaded; play it with playSound(1, ...).
		owner.soundIds.put(1, owner.soundPool.load(owner.context, R.raw.sound_wheel_changed, 1));

		// 加载声音文件该方法是异步的
	}
}
