/*
 * Moves a collapsible header between full height and navigation-bar height in response to scroll
 * callbacks, and scales an avatar along with it. onScrolled resizes the header directly and
 * records the direction in expanded. onScrollStart picks expand or collapse when the header is
 * partly open. onScrollEnd and onScrollCancel animate to collapsed or full height through
 * CollapseListener and ExpandListener, which call back into setHeaderHeight. While locked, every
 * callback returns early.
 */
package com.baidu.lifenote.ui.helper;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.ValueAnimator;
import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.widget.ScrollCallbacks;

public class HeaderBarController implements ScrollCallbacks {

	private View header;
	private ImageView avatar;
	private int headerBarHeight;
	private int navBarHeight;
	private int avatarWidth;
	private int avatarMarginLeftBase;
	private int avatarMarginLeftOver;

	/**
	 * Direction of the last resize in onScrolled: true when growing, false when shrinking.
	 */
	private boolean expanded;

	/**
	 * 有时候需要临时锁定Header展开，防止发生动画
	 */
	private boolean locked;

	public HeaderBarController(final View header, final ImageView avatar) {

		this.header = header;
		this.avatar = avatar;

		final Resources res = header.getResources();
		headerBarHeight = res
				.getDimensionPixelSize(R.dimen.home_header_bar_height);
		navBarHeight = res.getDimensionPixelSize(R.dimen.navigation_bar_height);
		avatarWidth = res
				.getDimensionPixelSize(R.dimen.home_header_avatar_btn_width);
		avatarMarginLeftBase = res
				.getDimensionPixelSize(R.dimen.home_header_avatar_btn_margin_left_base);
		avatarMarginLeftOver = res
				.getDimensionPixelSize(R.dimen.home_header_avatar_btn_margin_left_over);
	}

	@Override
	public void onScrolled(float diff) {
		if (locked) {
			return;
		}

		// The header moves 30% of the scroll distance, rounded; for example, diff 20 gives 6 px. A
		// positive move grows the header up to headerBarHeight, and a negative move shrinks it to
		// no less than navBarHeight.
		int move = Math.round((float) 0.3 * diff);
		int height = header.getMeasuredHeight();

		int futureHeight = -1;

		if (move > 0) {
			if (height < headerBarHeight) {
				futureHeight = height + move;
				if (futureHeight > headerBarHeight) {
					futureHeight = headerBarHeight;
				}
				expanded = true;
			}
		} else if (move < 0) {
			if (height > navBarHeight) {
				futureHeight = height + move;
				if (futureHeight < navBarHeight) {
					futureHeight = navBarHeight;
				}
				expanded = false;
			}
		}

		// futureHeight stays -1 when the header is already at the limit in that direction or move
		// is 0, so nothing is resized.
		if (futureHeight > 0 && futureHeight != height) {
			setHeaderHeight(futureHeight);
		}
	}

	@Override
	public void onScrollStart() {
		if (locked) {
			return;
		}

		int height = header.getMeasuredHeight();
		if (height >= headerBarHeight || height <= navBarHeight) {
			return;
		}

		// 按滑动方向和是否过半决定展开或收起
		if (expanded) {
			// The shift binds more loosely than minus, so this is nav height plus half the range;
			// for example, 200 and 100 give 150. After growing, a height above 150 expands and
			// anything else collapses. After shrinking, a height below 150 collapses and anything
			// else expands.
			if (height > navBarHeight + (headerBarHeight - navBarHeight >> 1)) {
				onScrollCancel();
			} else {
				onScrollEnd();
			}
		} else {
			if (height < headerBarHeight
					- (headerBarHeight - navBarHeight >> 1)) {
				onScrollEnd();
			} else {
				onScrollCancel();
			}
		}
	}

	@Override
	public void onScrollEnd() {
		if (locked) {
			return;
		}

		int height = header.getMeasuredHeight();
		if (height > navBarHeight) {
			ValueAnimator animator = ValueAnimator.ofInt(new int[] { height, navBarHeight });
			// Duration is proportional to the distance left, with 300 ms for the full range; for
			// example, height 150 in a 100..200 range collapses in (150 - 100) * 300 / 100 = 150
			// ms.
			animator.setDuration((long) ((height - navBarHeight) * 300 / (headerBarHeight - navBarHeight)));
			animator.addUpdateListener(new CollapseListener(this));
			animator.start();
		}
	}

	@Override
	public void onScrollCancel() {
		if (locked) {
			return;
		}

		int height = header.getMeasuredHeight();
		if (height < headerBarHeight) {
			ValueAnimator animator = ValueAnimator.ofInt(new int[] { height,
					headerBarHeight });
			animator.setDuration((long) ((headerBarHeight - height) * 300 / (headerBarHeight - navBarHeight)));
			animator.addUpdateListener(new ExpandListener(this));
			animator.start();
		}
	}

	@SuppressLint("NewApi")
	public void setHeaderHeight(int height) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) header
				.getLayoutParams();
		params.height = height;
		header.setLayoutParams(params);

		// ratio runs from 0 at nav height to 1 at full height. The avatar's width, height and left
		// margin scale with it; at half height the avatar is half of avatarWidth and the margin is
		// base plus half of the extra.
		final float ratio = (float) (height - navBarHeight)
				/ (float) (headerBarHeight - navBarHeight);

		params = (RelativeLayout.LayoutParams) avatar.getLayoutParams();
		params.width = (int) (avatarWidth * ratio);
		params.height = params.width;
		params.leftMargin = (int) (avatarMarginLeftBase + (ratio * avatarMarginLeftOver));
		avatar.setLayoutParams(params);
	}

	public void setLocked(final boolean locked) {
		this.locked = locked;

		// Locking snaps a partly collapsed header back to full height. A height of 0 means the
		// header is not laid out yet, and it is left alone.
		if (locked) {
			int height = header.getHeight();
			if (height > 0 && height < headerBarHeight) {
				setHeaderHeight(headerBarHeight);
			}
		}
	}
}
