/*
 * Handles the confirmation dialog for deleting a notebook category in NotebookEditActivity.
 */
package com.baidu.lifenote.ui.activity;

import android.content.DialogInterface;

/**
 * @ClassName NotebookDeleteDialogListener
 * @Description 删除分类对话框监听器
 */
class NotebookDeleteDialogListener implements DialogInterface.OnClickListener {
    final NotebookEditActivity activity;

    NotebookDeleteDialogListener(NotebookEditActivity notebookEditActivity) {
        activity = notebookEditActivity;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int which) {
        switch (which) {
            // -1 is DialogInterface.BUTTON_POSITIVE; any other button only closes the dialog.
            case -1:
                activity.submit(true, NotebookEditActivity.Action.DELETE);
                break;
            default:
                break;
        }
        dialoginterface.dismiss();
    }

}
