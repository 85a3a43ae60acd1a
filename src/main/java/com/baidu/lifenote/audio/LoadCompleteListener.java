package com.baidu.lifenote.audio;

import android.media.SoundPool;

import com.baidu.lifenote.common.NoteLog;

class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {
	final SoundLoader loader;

	LoadCompleteListener(SoundLoader soundLoader) {
		loader = soundLoader;
	}

	@Override
	public void onLoadComplete(SoundPool pool, int id, int status) {
		NoteLog.debug(SoundEffectPlayer.TAG, "id: " + id + ", load result: " + (status == 0));
		loader.owner.loaded.put(id, status == 0);
		// ready follows only the load result for key 1's sound; status 0 means success, so a
		// failed load keeps ready false.
		loader.owner.ready = loader.owner.loaded.get(loader.owner.soundIds.get(1));
	}
}
