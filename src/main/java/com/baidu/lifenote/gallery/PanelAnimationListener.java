/*
 * Sets the selector activity's animating flag while the folder panel animates. Only when the
 * animation ends does it attach the activity as the folder content's click listener.
 */
package com.baidu.lifenote.gallery;

import android.view.animation.Animation;

class PanelAnimationListener implements Animation.AnimationListener {

	final ImageSelectorActivity activity;

	PanelAnimationListener(ImageSelectorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.animating = false;
		activity.folderContent.setOnClickListener(activity);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {
		activity.animating = true;
	}

}
