/*
 * Runs on the layout's handler thread. It adds one view to the layout, then slides the view up
 * into place. The slide moves from one full height of the view below to its final spot over 300
 * ms.
 */
package com.baidu.lifenote.ui.widget;

import android.view.View;
import android.view.animation.TranslateAnimation;

import com.baidu.lifenote.R;

class ViewSlideAnimator implements Runnable {
    View target;

    final CustomLinearLayout owner;

    public ViewSlideAnimator(CustomLinearLayout owner, View target) {
        this.owner = owner;
        this.target = null;
        this.target = target;
    }

    @Override
    public void run() {
        if(this.target != null) {
            // Type 1 is Animation.RELATIVE_TO_SELF, so Y runs from 1× the view's own height down
            // to 0.
            TranslateAnimation animation = new TranslateAnimation(1, 0f, 1, 0f, 1, 1f, 1, 0f);
            animation.setDuration(300);
            // Keeps the view at its end position after the slide.
            animation.setFillAfter(true);
            Integer flag = ((Integer)this.target.getTag(R.id.tag_view_flag));
            if(flag != null) {
                // Bit 4 of the tag picks the second argument: flag 5 passes true and flag 3 passes
                // false. A missing tag passes false.
                this.owner.addViewInternal(this.target, (((flag.intValue() & 4)) != 0));
            }
            else {
                this.owner.addViewInternal(this.target, false);
            }

            this.target.startAnimation(animation);
        }
    }
}
