/*
 * Scroll lifecycle callbacks: start, progress by offset, end, and cancel.
 */
package com.baidu.lifenote.ui.widget;

public interface ScrollCallbacks {
    void onScrollStart();

    void onScrolled(float offset);

    void onScrollEnd();

    void onScrollCancel();
}
