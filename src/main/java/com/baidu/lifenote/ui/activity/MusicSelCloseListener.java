/*
 * Closes MusicSelActivity when its view is clicked; it keeps no state of its own.
 */
package com.baidu.lifenote.ui.activity;

import android.view.View;

class MusicSelCloseListener implements View.OnClickListener {
    final MusicSelActivity activity;

    MusicSelCloseListener(MusicSelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
