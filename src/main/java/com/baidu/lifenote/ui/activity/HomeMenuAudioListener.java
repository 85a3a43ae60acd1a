/*
 * Stops playback on the application-wide AudioPlayer each time the sliding side menu begins to
 * open. The instance is obtained through the application context of the held HomeActivity.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.lifenote.audio.AudioPlayer;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * 侧边菜单使用的音频管理器监听回调
 */
class HomeMenuAudioListener implements SlidingMenu.OnOpenListener {

	/**
	 * 持有者的引用
	 */
	final HomeActivity activity;

	/**
	 * 构造一个侧边栏菜单的音频管理器监听器
	 * <p>
	 * 参数不能空
	 * 
	 * @param activity
	 *            HomeActivity
	 */
	HomeMenuAudioListener(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onOpen() {
		AudioPlayer.getInstance(activity.getApplicationContext()).stop();
	}

}
