/*
 * Maps NotebookEditActivity.Action ordinals to case numbers, EDIT 1 and DELETE 2, built once at
 * class load; other actions map to 0.
 */
package com.baidu.lifenote.ui.activity;

class NotebookEditActionSwitchMap {

    static final int $SwitchMap$com$baidu$lifenote$ui$activity$NotebookEditActivity$Action[];

    static {
        $SwitchMap$com$baidu$lifenote$ui$activity$NotebookEditActivity$Action = new int[NotebookEditActivity.Action.values().length];
        // Each entry is guarded separately against NoSuchFieldError.
        try {
            $SwitchMap$com$baidu$lifenote$ui$activity$NotebookEditActivity$Action[NotebookEditActivity.Action.EDIT.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$baidu$lifenote$ui$activity$NotebookEditActivity$Action[NotebookEditActivity.Action.DELETE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
    }
}
