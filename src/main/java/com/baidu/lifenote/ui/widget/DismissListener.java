/*
 * Single callback fired when something is dismissed.
 */
package com.baidu.lifenote.ui.widget;

public interface DismissListener {
    void onDismiss();
}
