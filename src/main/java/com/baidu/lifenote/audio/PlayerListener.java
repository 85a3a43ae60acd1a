package com.baidu.lifenote.audio;

/**
 * @category 播放监听接口能做的操作有：开始播放，播放完毕，播放缓冲进度，播放停止，播放错误
 */
public interface PlayerListener {
	/**
	 * Called when play begins opening a source, before preparation; the other callbacks come after
	 * it.
	 */
	void onOpening();
	/**
	 * 开始播放
	 */
	void onStarted();

	/**
	 * 播放完毕
	 */
	void onFinished();

	/**
	 * 播放缓冲进度
	 * 
	 * @param percent
	 */
	void onBuffering(int percent);

	/**
	 * 停止播放
	 */
	void onStopped();

	/**
	 * 播放出错
	 * 
	 * @param errorCode
	 */
	void onErrorOccured(int errorCode);
}
