/*
 * Click handler that flips whether the surface view shows its rectangle on each click, and does
 * nothing while surfaceView is null.
 */
package com.baidu.lifenote.ui.activity;

import android.view.View;

class ToggleRectClickListener implements View.OnClickListener {

    private final PicBroadcastActivity activity;

    ToggleRectClickListener(PicBroadcastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.surfaceView != null) {
            activity.surfaceView.setShowRect(!activity.surfaceView.isShowRect());
        }
    }

}
