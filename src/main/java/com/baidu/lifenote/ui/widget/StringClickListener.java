/*
 * Callback interface whose onClick receives a String, such as an item description.
 */
package com.baidu.lifenote.ui.widget;

public interface StringClickListener {

    void onClick(String text);

}
