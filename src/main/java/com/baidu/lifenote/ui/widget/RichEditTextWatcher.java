/*
 * Feeds editor text changes into the undo manager's pending EditHistoryRecord. beforeTextChanged
 * records the start, the removed count and the inserted count, and afterTextChanged closes that
 * batch, so each recordChange is matched by an endBatch. Nothing is recorded while isApplying() is
 * true, so text swapped in by undo or redo does not become a new edit. All three callbacks also
 * log when Config.enabled is set.
 */
package com.baidu.lifenote.ui.widget;

import android.text.Editable;
import android.text.TextWatcher;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

class RichEditTextWatcher implements TextWatcher {

    final RichEditView view;

    RichEditTextWatcher(RichEditView view) {
        this.view = view;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (Config.enabled) {
            NoteLog.debug("RichEditView", "beforeTextChanged: " +
                    s + " | " + start + " | " + count + " | " + after);
        }
        // The pending operation is cast, so it must be an EditHistoryRecord.
        if (view.undoManager != null && !view.undoManager.isApplying() &&
                view.undoManager.getPendingOperation() != null) {
            ((EditHistoryRecord) view.undoManager.getPendingOperation()).
                    recordChange(start, count, after);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (Config.enabled) {
            NoteLog.debug("RichEditView", "onTextChanged: " +
                    s + " | " + start + " | " + before + " | " + count);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (Config.enabled) {
            NoteLog.debug("RichEditView", "afterTextChanged: " + s);
        }
        if (view.undoManager != null && !view.undoManager.isApplying() &&
                view.undoManager.getPendingOperation() != null) {
            ((EditHistoryRecord) view.undoManager.getPendingOperation()).endBatch();
        }
    }
}
