/*
 * Scrolls ShowActivity's scroll view to its saved position and then starts the path view's action
 * from the offset actually reached.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.lifenote.ui.widget.ShowTemplatePathView;

class ShowScrollRunnable implements Runnable {
    final ShowActivity activity;
    final ShowTemplatePathView view;
    
    ShowScrollRunnable(ShowActivity activity, ShowTemplatePathView view) {
        this.activity = activity;
        this.view = view;
    }
    
    public void run() {
        activity.scrollView.scrollTo(0, activity.scrollPosition);
        // Reads the offset back because ScrollView clamps scrollTo to its content, so the result
        // may differ from scrollPosition.
        int scrollViewY = activity.scrollView.getScrollY();
        view.startAction(scrollViewY);
    }
}
