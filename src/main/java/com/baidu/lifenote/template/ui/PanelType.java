package com.baidu.lifenote.template.ui;

/**
 * Panel kinds. PanelProxy.showChild replaces its child only when these differ.
 */
public enum PanelType {
    /** 无效面板 */
    INVALID,

    /** 语音面板 */
    VOICE,

    /** 图片面板 */
    IMAGE,

    /** 标签面板 */
    TAG,

    /** 时间面板 */
    DATE,

    /** 位置面板 */
    LOCATION,

    /** 表情面板 */
    EMOTION,

    /** 事件面板 */
    LOVE_EVENT,

    /** 微减事件面板 */
    SLIM_ACTION,

    /** 微减体重面板 */
    SLIM_WEIGHT,

    DUREX_LOCATION,

    DUREX_SOMEONE,

    DUREX_ACTION,

    /** 取消 */
    CANCEL,

    /** 保存 */
    SAVE,

    /** 笔记类型面板 */
    NOTE_TYPE
}
