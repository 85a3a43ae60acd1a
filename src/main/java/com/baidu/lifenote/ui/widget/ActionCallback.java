/*
 * Callback contract for cancel, an indexed action and a plain action.
 */
package com.baidu.lifenote.ui.widget;

public interface ActionCallback {
    void onCancel();

    void onActionAt(int index);

    void onAction();
}
