package com.baidu.lifenote.ui.helper;

/**
 * 定义执行、撤销和重做操作。
 */
public interface Operation {

    /**
     * 返回操作是否有改动。
     *
     * @return 有改动返回{@code true}，否则返回{@code false}
     */
    boolean isChanged();

    /**
     * 执行操作。
     */
    void apply();

    /**
     * 撤销操作。
     */
    void undo();

    /**
     * 重做操作。
     */
    void redo();
}
