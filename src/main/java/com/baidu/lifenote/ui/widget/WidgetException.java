/*
 * Checked exception for widget code; it declares no members of its own.
 */
package com.baidu.lifenote.ui.widget;

@SuppressWarnings("serial")
public class WidgetException extends Exception {

}
