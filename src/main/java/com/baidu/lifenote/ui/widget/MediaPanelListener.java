/*
 * Media panel callbacks: close the view, change music state, or stop moving.
 */
package com.baidu.lifenote.ui.widget;

public interface MediaPanelListener {
	// 关闭view
	void closeView(boolean close);
	// 操作音乐播放
	void musicState(boolean push);

	void moveStop();
}
