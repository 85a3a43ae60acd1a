/*
 * Click handler that calls the top bar listener's onReturnPressedListener, and does nothing when
 * no listener is set.
 */
package com.baidu.lifenote.ui.widget;

import android.view.View;

class ReturnClickListener implements View.OnClickListener {

    final TopBarRelativelayout topBar;

    ReturnClickListener(TopBarRelativelayout topBar) {
        this.topBar = topBar;
    }

    @Override
    public void onClick(View v) {
        if (topBar.topBarListener != null) {
            topBar.topBarListener.onReturnPressedListener();
        }
    }
}
