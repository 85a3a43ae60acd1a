/*
 * Callbacks for a fold: start, progress as a ratio, and end.
 */
package com.baidu.lifenote.ui.helper;

public interface FoldListener {

    public void onFolding(float ratio);

    public void onFoldStart();

    public void onFoldEnd();
}
