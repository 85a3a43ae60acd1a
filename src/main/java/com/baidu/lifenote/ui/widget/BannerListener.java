/*
 * Receives banner dismiss and click events, each tagged with the banner type.
 */
package com.baidu.lifenote.ui.widget;

public interface BannerListener {
    void onBannerDismiss(FloatingBanner.BannerType type, boolean immediate);

    void onBannerClick(FloatingBanner.BannerType type);
}
