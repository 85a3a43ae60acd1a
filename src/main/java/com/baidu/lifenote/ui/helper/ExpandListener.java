/*
 * Animator listener that applies each animated int as the header height, driving the expansion
 * started in onScrollCancel.
 */
package com.baidu.lifenote.ui.helper;

import com.nineoldandroids.animation.ValueAnimator;

/*package*/class ExpandListener implements ValueAnimator.AnimatorUpdateListener {

	private final HeaderBarController owner;

	/*package*/ExpandListener(final HeaderBarController owner) {
		this.owner = owner;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animator) {
		int height = (Integer) animator.getAnimatedValue();
		owner.setHeaderHeight(height);
	}

}
