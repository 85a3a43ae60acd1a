/*
 * Reports the pinned element's new position as a float.
 */
package com.baidu.lifenote.ui.widget;

public interface OnPinnedPositionChangeListener {
    void OnPinnedPositionChange(float position);
}
