/*
 * Handles the folder-list hide animation on the selector activity. While it runs, the activity's
 * animating flag is true; when it ends, the folder list is removed from layout, and the arrow icon
 * and folder name text go back to their normal look.
 */
package com.baidu.lifenote.gallery;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;

import com.baidu.lifenote.R;

class ArrowAnimationListener implements Animation.AnimationListener {
	
	final ImageSelectorActivity activity;
	
	ArrowAnimationListener(ImageSelectorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.animating = false;
		activity.folderListView.setVisibility(View.GONE);
		activity.folderArrow.setImageResource(R.drawable.gallery_myphoto_arrow_normal);
		activity.folderNameText.setTextColor(Color.WHITE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {
		activity.animating = true;
	}

}
