/*
 * Once both the panel and its out-animation exist and the state is 0, this sets the state to 2,
 * plays the animation and requests a redraw. In any other state it does nothing.
 */
package com.baidu.lifenote.ui.widget;

class PinnedHeaderShowTask implements Runnable {
    final ExtendedListView owner;

    PinnedHeaderShowTask(ExtendedListView listView) {
        owner = listView;
    }

    @Override
    public void run() {
        if (owner.outAnimation != null && owner.scrollBarPanel != null &&
                owner.scrollBarState == 0) {
            owner.scrollBarState = 2;
            owner.scrollBarPanel.startAnimation(owner.outAnimation);
            owner.postInvalidate();
            // Drops further posts of this same task, so the animation does not start twice.
            owner.handler2.removeCallbacks(this);
        }
    }
}
