/*
 * Connects the home list's pull-to-refresh widget to HomeActivity. getMode decides whether a pull
 * shows a tip or syncs. setRefreshing stops audio playback and then starts a local or a remote
 * refresh. resetState posts a message to the activity's handler, and completeRefresh does nothing.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.lifenote.R;
import com.baidu.lifenote.audio.AudioPlayer;
import com.baidu.lifenote.ui.widget.PullToRefreshListView.Mode;
import com.baidu.lifenote.ui.widget.RefreshController;
import com.baidu.lifenote.util.AccountUtil;

class HomePullRefreshListener implements RefreshController {
    final HomeActivity activity;
    
    HomePullRefreshListener(HomeActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void setRefreshing(boolean local) {
        AudioPlayer.getInstance(activity.getApplicationContext()).stop();
        if (local) {
            activity.authorizationExpired(false);
            // Message 0 goes to the activity's handler one second after
            // authorizationExpired(false) is called.
            activity.handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            activity.onPullRefresh();
        }
    }

    @Override
    public void completeRefresh() {
    }

    @Override
    public void resetState() {
        // Posts what 2 with arg1 4 and arg2 0; the activity's handler gives these values their
        // meaning.
        activity.handler.obtainMessage(2, 4, 0).sendToTarget();
    }

    @Override
    public boolean canRefresh() {
        return false;
    }

    @Override
    public Mode getMode() {
        final int webPublishContentShowCount = activity.prefs
                .getIntOrDefault("web_publish_content_show_count", -1);
        final String webPublishContent = activity.prefs
                .getString("web_publish_content", null);

        final Mode mode;
        // The published tip is shown for at most five pulls. A stored count of 0 to 4 is increased
        // by one, and when it reaches 5 the stored text is cleared. For example, a count of 4
        // becomes 5, and this pull still shows the text read above. A missing count reads as -1
        // and skips the tip.
        if (webPublishContentShowCount >= 0
                && webPublishContentShowCount < 5) {
            activity.prefs.putInt("web_publish_content_show_count",
                    webPublishContentShowCount + 1);
            if (webPublishContentShowCount + 1 == 5) {
                activity.prefs.putString("web_publish_content", null);
            }
            activity.noteListView.setPullDownTip(webPublishContent);
            mode = Mode.TIP;
        } else {
            // Otherwise logged-out users get the standard pull-down tip, and only logged-in users
            // get REFRESH.
            if (AccountUtil.isUnlogin(activity)) {
                activity.noteListView.setPullDownTip(activity
                        .getString(R.string.ptr_pull_down_tip));
                mode = Mode.TIP;
            } else {
                mode = Mode.REFRESH;
            }
        }

        return mode;
    }
}
