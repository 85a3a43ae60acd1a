/*
 * Operation factory whose create() builds a new EditHistoryRecord for the given editor; each
 * record snapshots the editor's text when it is created.
 */
package com.baidu.lifenote.ui.widget;

import com.baidu.lifenote.ui.helper.Operation;
import com.baidu.lifenote.ui.helper.OperationFactory;

class EditHistoryFactory implements OperationFactory {

    final RichEditView view;

    EditHistoryFactory(RichEditView view) {
        this.view = view;
    }


    @Override
    public Operation create() {
        return new EditHistoryRecord(view);
    }
}
