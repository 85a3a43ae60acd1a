/*
 * Reports the new and old scroll coordinates.
 */
package com.baidu.lifenote.ui.widget;

public interface ScrollChangeListener {
    void onScrollChanged(int x, int y, int oldX, int oldY);
}
