/*
 * Posted runnable that shows a stored BannerMessage's type and text on the banner.
 */
package com.baidu.lifenote.ui.widget;

class BannerShowTask implements Runnable {
    final FloatingBanner owner;
    BannerMessage pending;

    BannerShowTask(FloatingBanner banner, BannerMessage message) {
        owner = banner;
        pending = message;
    }

    @Override
    public void run() {
        owner.show(pending.type, pending.text);
    }
}
