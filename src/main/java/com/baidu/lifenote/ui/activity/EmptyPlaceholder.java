/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.baidu.lifenote.ui.activity;

class EmptyPlaceholder {
}
