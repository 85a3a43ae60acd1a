package com.baidu.lifenote.ui.widget;

/**
 * UNKNOWN means no banner is showing; any other value makes show queue messages.
 */
public enum FloatingBanner$BannerType {
    UNKNOWN, // banner未展现或已消失
    USER_LOGIN, // 用于登录banner展现
    SILENT_LOGIN,
    WEB_PUBLISH,
}
