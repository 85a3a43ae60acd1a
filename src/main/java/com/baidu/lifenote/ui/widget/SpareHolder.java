/*
 * Empty class with no fields or methods, so it carries no state.
 */
package com.baidu.lifenote.ui.widget;

class SpareHolder {
}
