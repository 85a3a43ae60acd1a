/*
 * Shows the image-editing hint looping up to six times, then stores in preferences that it has
 * been shown.
 */
package com.baidu.lifenote.template.ui;

import android.view.View;

import com.baidu.lifenote.ui.widget.SplashHintView;
import com.baidu.lifenote.util.PreferenceStore;

class ShowHintRunnable implements Runnable {

    final ImagePanelAdapter adapter;

    final SplashHintView hintView;

    ShowHintRunnable(ImagePanelAdapter adapter, SplashHintView hintView) {
        this.adapter = adapter;
        this.hintView = hintView;
    }

    @Override
    public void run() {
        hintView.setVisibility(View.VISIBLE);
        hintView.setMaxLoopCount(6);
        hintView.showHint();

        // Writing false to image_edit_guide is what stops ImagePanelAdapter.getView from
        // scheduling the hint again.
        PreferenceStore prefStore = PreferenceStore.getInstance(adapter.context);
        prefStore.putBoolean("image_edit_guide", false);
    }

}
