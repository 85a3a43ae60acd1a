package com.baidu.lifenote.ui.helper;

/**
 * 定义创建操作的接口。
 */
public interface OperationFactory {

    /**
     * 创建操作。
     *
     * @return {@link Operation}
     */
    Operation create();
}
