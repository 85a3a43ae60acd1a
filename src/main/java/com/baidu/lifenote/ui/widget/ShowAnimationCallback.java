/*
 * Callback interface with closeShow, scrollTo taking a position, and animationOver.
 */
package com.baidu.lifenote.ui.widget;

public interface ShowAnimationCallback {

    void closeShow();

    void scrollTo(int position);

    void animationOver();
}
