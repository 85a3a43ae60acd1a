/*
 * Callback interface with one no-argument method, onAnimatedEnd, that returns nothing.
 */
package com.baidu.lifenote.ui.widget;

public interface AnimatedEndListener {

    void onAnimatedEnd();
}
