/*
 * Paints an extra drawable over a RelativeLayout's children, drawing it after them in
 * dispatchDraw. The drawable comes from the first attribute of R.styleable.foregroundLayout or
 * from setForeground. Its bounds fill the view, or are inset by the background's nine-patch
 * padding when that padding was found at construction; setForeground and onSizeChanged both apply
 * this rule. The state and invalidation overrides tie the drawable to this view.
 */
package com.baidu.lifenote.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.baidu.lifenote.R;

public class ForegroundRelativeLayout extends RelativeLayout {
	
	private Drawable foreground;
	/**
	 * True only when the background was a NinePatchDrawable whose getPadding reported padding;
	 * padding is then non-null.
	 */
	private boolean hasPadding = false;
	private Rect padding;

	public ForegroundRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ForegroundRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The first entry of R.styleable.foregroundLayout is read as the foreground drawable; the
		// TypedArray must be recycled once read.
		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.foregroundLayout, defStyle, 0);
		Drawable d = arr.getDrawable(0);
		if (d != null) {
			setForeground(d);
		}
		arr.recycle();
		// Padding is read after the attribute foreground is set, so that first setBounds uses the
		// unpadded branch; onSizeChanged applies the padding once a size is known.
		if (getBackground() instanceof NinePatchDrawable) {
			NinePatchDrawable ninePatch = (NinePatchDrawable) getBackground();
			if (ninePatch != null) {
				padding = new Rect();
				if (ninePatch.getPadding(padding)) {
					hasPadding = true;
				}
			}
		}
	}

	public ForegroundRelativeLayout(Context context) {
		this(context, null);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (foreground != null && foreground.isStateful()) {
			foreground.setState(getDrawableState());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int old_w, int old_h) {
		super.onSizeChanged(w, h, old_w, old_h);
		if (foreground != null) {
			if (hasPadding) {
				// For a 100x50 view with 4 px padding on every side the bounds are (4, 4, 96, 46).
				foreground.setBounds(padding.left, padding.top, w - padding.right,
									h - padding.bottom);
			} else {
				foreground.setBounds(0, 0, w, h);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (foreground != null) {
			foreground.draw(canvas);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepting the foreground here lets its invalidateSelf and scheduling calls reach this
		// view.
		return super.verifyDrawable(who) || (who == foreground);
	}

	@SuppressLint("NewApi")
	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (foreground != null) {
			foreground.jumpToCurrentState();
		}
	}

	@Override
	public void setForeground(Drawable drawable) {
		if (foreground != drawable) {
			if (foreground != null) {
				// Detaching the old drawable stops it from invalidating or scheduling work on this
				// view.
				foreground.setCallback(null);
				unscheduleDrawable(foreground);
			}
			foreground = drawable;
			if (drawable != null) {
				setWillNotDraw(false);
				drawable.setCallback(this);
				if (drawable.isStateful()) {
					drawable.setState(getDrawableState());
				}
				if (hasPadding) {
					drawable.setBounds(padding.left, padding.top, getWidth() - padding.right,
										getHeight() - padding.bottom);
				} else {
					// Before the first layout the size is 0, giving empty bounds until
					// onSizeChanged runs.
					drawable.setBounds(0, 0, getWidth(), getHeight());
				}
			} else {
				setWillNotDraw(true);
			}
			requestLayout();
			invalidate();
		}
	}
}
