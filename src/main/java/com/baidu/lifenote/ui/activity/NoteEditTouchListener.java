/*
 * On a touch of its view, removes the editor's guide layout, drops the activity's reference to it
 * and sets the template text hint. It returns false, so the touch still goes on to the view's
 * normal handling.
 */
package com.baidu.lifenote.ui.activity;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.lifenote.R;

class NoteEditTouchListener implements View.OnTouchListener {
    final NoteEditActivity activity;

    NoteEditTouchListener(NoteEditActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        activity.guideLayout.setVisibility(View.GONE);
        activity.guideLayout = null;
        activity.editText.setHint(R.string.templet_text_hint);
        return false;
    }
}
