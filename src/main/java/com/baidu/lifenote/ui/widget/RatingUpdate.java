/*
 * One queued star change: which star, its level, and whether to animate it.
 */
package com.baidu.lifenote.ui.widget;

public class RatingUpdate {
    public int starIndex;
    public int level;
    public boolean animated;

    /**
     * Factory that fills all three fields, used for queueing before a flush.
     */
    public static RatingUpdate create(int starIndex, int level, boolean animated) {
        RatingUpdate update = new RatingUpdate();
        update.starIndex = starIndex;
        update.level = level;
        update.animated = animated;
        return update;
    }
}
