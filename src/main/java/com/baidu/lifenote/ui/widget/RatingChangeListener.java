/*
 * Reports a new rating and whether the user made the change.
 */
package com.baidu.lifenote.ui.widget;

public interface RatingChangeListener {
    void onRatingChanged(DIYRatingBar ratingBar, float rating, boolean fromUser);
}
