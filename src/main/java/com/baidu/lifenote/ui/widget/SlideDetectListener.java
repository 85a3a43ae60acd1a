/*
 * Callback interface with one no-argument method, onSlideDetect.
 */
package com.baidu.lifenote.ui.widget;

public interface SlideDetectListener {

    void onSlideDetect();
}
