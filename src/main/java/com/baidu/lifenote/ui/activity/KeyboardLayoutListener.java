/*
 * Watches layout passes of the note editor's root view and switches panel mode when the gap
 * between the window root height and rootView's height crosses imeShowThreshold. Only a change of
 * state acts. Turning on hides the panel; turning off restores any panel held in currentPanel and
 * performs a finish deferred through finishAfterHide.
 */
package com.baidu.lifenote.ui.activity;

import android.view.View;
import android.view.ViewTreeObserver;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final NoteEditActivity activity;
    final View rootView;

    KeyboardLayoutListener(NoteEditActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public void onGlobalLayout() {
        // Example: 1920 − 1100 − an AppInfoUtil.counter of 60 gives 760, which enables panel mode
        // when imeShowThreshold is below it.
        final int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight()
                - AppInfoUtil.counter;
        if (Config.enabled) {
            NoteLog.debug(NoteEditActivity.TAG, "onGlobalLayout heightDiff = " + heightDiff);
        }

        if (activity.panelProxy != null) {
            boolean show = heightDiff > activity.imeShowThreshold;
            if (show != activity.panelModeEnabled) {
                activity.panelModeEnabled = show;
                activity.panelProxy.setPanelVisible(activity.panelModeEnabled);
                if (activity.panelModeEnabled) {
                    activity.hidePanel();
                } else {
                    if (activity.currentPanel != null) {
                        activity.panelProxy.showPanel(activity.currentPanel, false);
                        activity.currentPanel = null;
                    }
                    if (activity.finishAfterHide) {
                        activity.finish();
                        activity.finishAfterHide = false;
                    }
                }
            }
        }
    }
}
