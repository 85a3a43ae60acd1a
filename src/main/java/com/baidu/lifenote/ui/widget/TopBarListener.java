/*
 * Interface whose two methods match the calls made by the top bar's return and function click
 * handlers.
 */
package com.baidu.lifenote.ui.widget;

public interface TopBarListener {

    void onReturnPressedListener();

    void onFunctionPressedListener();
}
