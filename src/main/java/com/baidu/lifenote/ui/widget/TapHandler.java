/*
 * Interface with a single boolean method, consumeTap, which takes no arguments.
 */
package com.baidu.lifenote.ui.widget;

public interface TapHandler {

    /**
     * 消耗点击事件
     *
     * @return 若事件被消耗返回<code>true</code>，否则返回<code>false</code>
     */
    boolean consumeTap();
}
