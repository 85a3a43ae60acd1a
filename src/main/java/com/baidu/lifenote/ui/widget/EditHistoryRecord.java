/*
 * Holds one undoable text edit of a RichEditView. It snapshots the whole text when created and
 * widens a changed region as contiguous edits arrive through recordChange. On apply it cuts the
 * snapshot down to the region's old content. The region is stored as a start offset plus a count
 * of unchanged trailing characters, so it stays valid as the text length changes. undo and redo
 * each swap the region's current content with savedText, so the two calls must alternate.
 */
package com.baidu.lifenote.ui.widget;

import android.text.SpannableString;

import com.baidu.lifenote.ui.helper.Operation;

/**
 * Edit history record
 */
class EditHistoryRecord implements Operation {

    private int changeStart;

    /**
     * Count of unchanged characters after the region; the region ends at the text length minus
     * this.
     */
    private int changeTailLength;

    private CharSequence savedText;

    private int selectionBefore;

    private int selectionAfter;

    /**
     * Open recordChange calls not yet matched by endBatch; a change that arrives while this is
     * above zero is nested and only counted.
     */
    private int batchDepth;

    /**
     * 0 until the first change, then 1 for insert, 2 for delete or 3 for replace.
     */
    private int editType;

    private RichEditView editor;


    EditHistoryRecord(RichEditView editor) {
        this.editor = editor;
        this.savedText = new SpannableString(editor.getText());
    }

    @Override
    public void apply() {
        // Example: with snapshot "abc", inserting "XY" at 3 gives start 3 and tail 0, so savedText
        // becomes the empty old region.
        savedText = savedText.subSequence(changeStart,
                savedText.length() - changeTailLength);
        selectionAfter = editor.getSelectionEnd();
    }

    @Override
    public void undo() {
        int start = changeStart;
        int end = editor.getText().length() - changeTailLength;
        CharSequence oldText = editor.getText().subSequence(start, end);
        editor.getText().replace(start, end, savedText);
        editor.setSelection(selectionBefore);
        savedText = oldText;
    }

    @Override
    public void redo() {
        int start = changeStart;
        int end = editor.getText().length() - changeTailLength;
        CharSequence oldText = editor.getText().subSequence(start, end);
        editor.getText().replace(start, end, savedText);
        editor.setSelection(selectionAfter);
        savedText = oldText;
    }

    public void recordChange(int start, int before, int after) {
        if (batchDepth == 0) {
            int type = before <= 0 ? 1 : (after <= 0 ? 2 : 3);
            if (editType == 0) {
                // 第一次更改
                changeStart = start;
                // Example: deleting one character at 3 in a 5-character text leaves a tail of 1.
                changeTailLength = editor.getText().length() - start - before;
                selectionBefore = start + before;
                editType = type;
            } else {
                // Try to merge the current and previous edit
                // A new operation starts on a type change, any replace, an insert not at the
                // region's end, or a delete not ending at it.
                if (editType != type || type == 3
                        || type == 1
                        && changeTailLength != (editor.length()
                        - start) ||
                        type == 2 && changeTailLength != (editor.
                        length() - start - before)) {
                    // Not contiguous, not the same type or a replacement:
                    // store the previous edit and record this one anew
                    editor.undoManager.flushPending();
                    ((EditHistoryRecord) editor.undoManager.getPendingOperation())
                            .recordChange(start, before, after);
                    // There is no batchDepth++ here because the new record counted this change,
                    // and the watcher's endBatch goes to that record.
                    return;
                }
                changeStart = Math.min(start, changeStart);
                changeTailLength = Math.min(
                        editor.getText().length() - start - before, changeTailLength);
            }
        }

        batchDepth++;
    }

    public void endBatch() {
        batchDepth--;
    }

    @Override
    public boolean isChanged() {
        return editType != 0;
    }
}
