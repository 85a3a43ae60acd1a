/*
 * Listens to the expand animation of a note list row. When the animation starts, it scrolls the
 * list so the row's grown bottom edge stays above the list's bottom padding and the adapter's
 * footer margin. When it ends, it reveals the edit, delete and share icons with staggered
 * slide-down animations. The icons were set INVISIBLE by ItemAnimator.expand before the height
 * animation began.
 */
package com.baidu.lifenote.ui.adapter;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;

class ExpandAnimListener extends AnimatorListenerAdapter {
    final ItemAnimator owner;
    final AbsListView listView;
    final View listItem;
    /**
     * Full height of the expanded section, as measured by ItemAnimator.expand before animating.
     */
    final int measuredHeight;
    final int duration;
    final ImageView editIcon;
    final ImageView deleteIcon;
    final ImageView shareIcon;

    ExpandAnimListener(ItemAnimator owner, AbsListView listView, View listItem,
                       int height, int duration,
                       ImageView editView, ImageView delView, ImageView shareView) {
        this.owner = owner;
        this.listView = listView;
        this.listItem = listItem;
        this.measuredHeight = height;
        this.duration = duration;
        editIcon = editView;
        deleteIcon = delView;
        shareIcon = shareView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        int visibilityHeight = listView.getHeight();
        // paddingTop holds the list's bottom padding, which is subtracted from the visible height
        // along with footerMargin.
        int paddingTop = listView.getPaddingBottom();
        // Predicts where the row's bottom will be once the section has grown by its measured
        // height.
        int itemExpandEndLine = listItem.getBottom() + measuredHeight;
        // Example: list height 1000, padding 20 and footerMargin 80 give a limit of 900. A row
        // bottom of 850 plus 150 gives 1000, so the list scrolls by 100.
        if (itemExpandEndLine > visibilityHeight - paddingTop - owner.adapter.footerMargin) {
            int expandBottomPostion = itemExpandEndLine - visibilityHeight
                    + paddingTop + owner.adapter.footerMargin;
            // The scroll lasts twice as long as the expansion.
            listView.smoothScrollBy(expandBottomPostion, duration * 2);
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Each icon is null-checked because expand passes whatever findViewById returned.
        if (editIcon != null) {
            editIcon.setVisibility(View.VISIBLE);
            // Slides the icon from one of its own heights above down to its place, using an
            // overshoot tension of 1.2.
            TranslateAnimation a = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF,
                    0.0f);
            OvershootInterpolator interpolator = new OvershootInterpolator(1.2f);
            a.setDuration(300);
            a.setInterpolator(interpolator);
            editIcon.startAnimation(a);
        }

        if (deleteIcon != null) {
            deleteIcon.setVisibility(View.VISIBLE);
            TranslateAnimation a = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF,
                    0.0f);
            OvershootInterpolator interpolator = new OvershootInterpolator(1.2f);
            // Offsets of 0, 100 and 200 ms stagger the three 300 ms slides, so the icons land one
            // after another.
            a.setStartOffset(100);
            a.setInterpolator(interpolator);

            a.setDuration(300);
            deleteIcon.startAnimation(a);
        }

        if (shareIcon != null) {
            shareIcon.setVisibility(View.VISIBLE);
            TranslateAnimation a = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_SELF,
                    0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF,
                    0.0f);
            OvershootInterpolator interpolator = new OvershootInterpolator(1.2f);
            a.setStartOffset(200);
            a.setInterpolator(interpolator);

            a.setDuration(300);
            shareIcon.startAnimation(a);
        }
    }

}
