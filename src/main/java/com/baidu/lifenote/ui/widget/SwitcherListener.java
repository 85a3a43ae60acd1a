/*
 * Callback that receives the Switcher whose state changed and its new switched value.
 */
package com.baidu.lifenote.ui.widget;

public interface SwitcherListener {

    void onSwitchChanged(Switcher switcher, boolean switched);

}
