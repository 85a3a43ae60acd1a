/*
 * Holds no state and does nothing beyond its no-argument constructor.
 */
package com.baidu.lifenote.ui.helper;

/**
 * 不做任何事情的占位助手
 */
public class EmptyHelper {

    public EmptyHelper() {
    }
}
