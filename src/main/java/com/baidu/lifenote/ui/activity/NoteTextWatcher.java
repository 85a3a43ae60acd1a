/*
 * Watches the note editor's text. It hides the guide layout once text appears, caps the note at
 * 1000 characters, copies the text into the draft and warns when text was cut.
 */
package com.baidu.lifenote.ui.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import com.baidu.lifenote.R;

/**
 * @ClassName NoteTextWatcher
 * @Description 日记编辑页面的文本监听器
 */
class NoteTextWatcher implements TextWatcher {

    final NoteEditActivity activity;

    NoteTextWatcher(NoteEditActivity noteeditactivity) {
        activity = noteeditactivity;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        int i;
        boolean flag;
        // The listener is detached while it edits the Editable; otherwise each delete would call
        // afterTextChanged again. It is re-attached after the draft update.
        activity.editText.removeTextChangedListener(this);
        i = editable.toString().length();
        flag = false;
        if (activity.guideLayout != null && i > 0) {
            activity.guideLayout.setVisibility(View.GONE);
            // Cleared so that the guide is hidden and the hint replaced only once.
            activity.guideLayout = null;
            activity.editText.setHint(R.string.templet_text_hint);
        }

        // Truncate to 1000 characters, dropping a larger tail at once when far over the limit
        while (i > 1000) {
            flag = true;
            // Example: 1010 characters drop to 1004 in one delete, then lose one character per
            // pass down to 1000; 1003 characters lose one per pass.
            if (i - 1000 > 4) {
                editable.delete(1004, i);
            } else {
                editable.delete(i - 1, i);
            }

            i = editable.toString().length();
        }


        if (activity.draft != null) {
            activity.draft.setContent(editable.toString());
        }
        activity.editText.addTextChangedListener(this);

        if (flag) {
            activity.showToast(String.format(activity.getString(R.string.note_truncate_warning), Integer.valueOf(1000)), Toast.LENGTH_SHORT);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
