/*
 * One queued banner request: its type and the text to show.
 */
package com.baidu.lifenote.ui.widget;

public class BannerMessage {
    FloatingBanner.BannerType type;
    String text;

    public BannerMessage(FloatingBanner.BannerType type, String text) {
        super();
        this.type = type;
        this.text = text;
    }
}
