/*
 * Tracks ViewPager scrolling in NoteShowActivity. It fades a mask layer over the note while a page
 * is dragged and refreshes the note once the pager settles on a new page. onPageScrolled stores
 * the latest page position and sets the mask alpha. On reaching idle, onPageScrollStateChanged
 * adopts that position as currentIndex, stops audio, shows the note and fades the mask in. Each
 * selected page is added to viewedNotes.
 */
package com.baidu.lifenote.ui.activity;

import android.support.v4.view.ViewPager;
import android.view.animation.AlphaAnimation;

import com.baidu.lifenote.audio.AudioPlayer;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.ui.adapter.NoteViewPagerAdapter;

import java.lang.ref.WeakReference;

/**
 * @ClassName NoteShowPageChangeListener
 * @Description 日记浏览页面的页面切换监听器
 *
 */
class NoteShowPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

    final NoteShowActivity activity;
    /**
     * The same activity, held weakly; the UI updates below are skipped once it has been collected.
     */
    private WeakReference activityRef;
    private int scrollState;
    private int position;

    public NoteShowPageChangeListener(NoteShowActivity noteShowActivity, NoteShowActivity noteShowActivity1) {
        scrollState = 0;
        activity = noteShowActivity;
        activityRef = new WeakReference(noteShowActivity1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (Config.enabled) {
            NoteLog.info(NoteShowActivity.TAG, "onPageScrollStateChanged " + state);
        }
        super.onPageScrollStateChanged(state);
        scrollState = state;
        // State 0 is ViewPager.SCROLL_STATE_IDLE. The last scrolled position is then the page the
        // pager rested on, and work is done only if it differs from currentIndex.
        if (scrollState == 0 && activity.currentIndex != position) {
            activity.currentIndex = position;
            NoteShowActivity activity = (NoteShowActivity) activityRef.get();
            if (activity != null) {
                AudioPlayer.getInstance(activity).stop();
                NoteViewPagerAdapter adapter = (NoteViewPagerAdapter) activity.pager.getAdapter();
                if (adapter != null) {
                    adapter.showNote(activity, this.activity.currentIndex);
                }
                // The mask is set fully opaque, then a 300 ms AlphaAnimation from 0 to 1 fades it
                // in over the new note.
                AlphaAnimation animation = new AlphaAnimation(0.0F, 1.0F);
                animation.setDuration(300L);
                activity.maskLayer.setAlpha(255);
                activity.maskLayer.startAnimation(animation);
            }
        }
    }

    @Override
    public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {
        if (Config.enabled) {
            NoteLog.debug(NoteShowActivity.TAG,
                    (new StringBuilder()).append("onPageScrolled position = ").append
                            (pos).append(" | positionOffset = ").append
                            (positionOffset).append(" | positionOffsetPixels = ")
                            .append(positionOffsetPixels).toString());
        }
        super.onPageScrolled(pos, positionOffset, positionOffsetPixels);
        position = pos;
        // Only while dragging or settling; at idle the mask is left to the animation above.
        if (scrollState != 0) {
            // When the reported page is not the current one (moving back), the offset is flipped
            // so it measures distance from the current page. For example, with current 3, pos 2
            // and offset 0.9, the offset becomes 0.1.
            if (position != activity.currentIndex) {
                positionOffset = 1.0F - positionOffset;
            }
            NoteShowActivity activity = (NoteShowActivity) activityRef.get();
            if (activity != null) {
                // Alpha falls linearly and is clamped to 0..255: offset 0.1 gives 255 * 0.6 = 153,
                // and any offset of 0.25 or more gives 0.
                int alpha = Math.min(255, Math.max(0, (int) (255F * (1.0F - 4F * positionOffset))));
                activity.maskLayer.clearAnimation();
                activity.maskLayer.setAlpha(alpha);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (Config.enabled) {
            NoteLog.warn(NoteShowActivity.TAG,
                    "onPageSelected " + position);
        }
        if (activity.viewedNotes != null) {
            activity.viewedNotes.add(position);
        }
    }
}
