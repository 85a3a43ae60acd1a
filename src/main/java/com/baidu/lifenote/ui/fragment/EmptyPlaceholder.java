package com.baidu.lifenote.ui.fragment;

/**
 * Placeholder.
 */
class EmptyPlaceholder {
}
