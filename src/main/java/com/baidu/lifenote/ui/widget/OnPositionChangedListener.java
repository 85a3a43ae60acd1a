/*
 * Reports the list, the new position and the view at that position.
 */
package com.baidu.lifenote.ui.widget;

import android.view.View;

public interface OnPositionChangedListener {
    void onPositionChanged(ExtendedListView view, int position, View positionView);
}
