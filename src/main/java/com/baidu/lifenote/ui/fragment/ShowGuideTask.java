/*
 * Delayed task posted by CreateNoteBar that starts the drawer's guide animation when run.
 */
package com.baidu.lifenote.ui.fragment;

class ShowGuideTask implements Runnable {

    final CreateNoteBar bar;

    ShowGuideTask(CreateNoteBar bar) {
        this.bar = bar;
    }

    @Override
    public void run() {
        bar.moreDrawer.guideAnim();
    }

}
