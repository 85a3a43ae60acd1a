/*
 * Starts the guide activity's pattern lock step, through launchPatternLock, when the attached view
 * is clicked.
 */
package com.baidu.lifenote.ui.activity;

import android.view.View;

class GuideStartClickListener implements View.OnClickListener {
    final GuideActivity activity;
    
    GuideStartClickListener(GuideActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View v) {
        activity.launchPatternLock();
    }
}
