/*
 * Posted runnable that dismisses the given banner type on its FloatingBanner, passing true as the
 * second argument.
 */
package com.baidu.lifenote.ui.widget;

class BannerDismissTask implements Runnable {
    final FloatingBanner owner;
    FloatingBanner.BannerType type;

    BannerDismissTask(FloatingBanner banner, FloatingBanner.BannerType type) {
        owner = banner;
        this.type = type;
    }

    @Override
    public void run() {
        owner.dismiss(type, true);
    }
}
