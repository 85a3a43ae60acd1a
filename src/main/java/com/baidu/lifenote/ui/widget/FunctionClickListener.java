/*
 * Click handler that calls the top bar listener's onFunctionPressedListener, and does nothing when
 * no listener is set.
 */
package com.baidu.lifenote.ui.widget;

import android.view.View;

class FunctionClickListener implements View.OnClickListener {

    final TopBarRelativelayout topBar;

    FunctionClickListener(TopBarRelativelayout topBar) {
        this.topBar = topBar;
    }

    @Override
    public void onClick(View v) {
        if (topBar.topBarListener != null) {
            topBar.topBarListener.onFunctionPressedListener();
        }
    }
}
