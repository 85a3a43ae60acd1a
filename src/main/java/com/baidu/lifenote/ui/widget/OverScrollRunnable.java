/*
 * Self-rescheduling step that raises an over-scroll offset toward view.maxOverScroll every 20 ms,
 * applying and reporting each value with disposed false. The run after the offset reaches the
 * maximum resets it to 0, applies it, reports disposed true and stops posting.
 */
package com.baidu.lifenote.ui.widget;

class OverScrollRunnable implements Runnable {

    final OverScrollView view;
    private int scrollOffset;

    OverScrollRunnable(OverScrollView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (scrollOffset < view.maxOverScroll) {
            // Each 20 ms tick adds maxOverScroll*20/300 (at least 1), which is about 15 ticks over
            // 300 ms. For example, 300 gives a step of 20.
            scrollOffset += Math.max(1, view.maxOverScroll * 20 / 300);
            // Clamp: with a maximum of 50 the step is 3, so 48 + 3 = 51 becomes 50.
            if (scrollOffset > view.maxOverScroll) {
                scrollOffset = view.maxOverScroll;
            }
            view.applyOverScroll(scrollOffset);
            view.handler.postDelayed(this, 20);
            if (view.overScrollListener != null) {
                view.overScrollListener.onOverScroll(scrollOffset, false);
            }
        } else {
            scrollOffset = 0;
            view.applyOverScroll(scrollOffset);
            if (view.overScrollListener != null) {
                view.overScrollListener.onOverScroll(scrollOffset, true);
            }
        }
    }
}
