/*
 * Draws a row of count icons in which the one at the selection index uses the selected drawable
 * and size and the rest use the normal ones, separated by spacing. The row is centred horizontally
 * and each icon is centred vertically. setHint supplies the drawables and sizes and must come
 * before measuring or drawing gives real sizes. setCount re-measures and redraws, while
 * setSelection only redraws.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public final class HintSelectionView extends View {
	private int count = 0;
	private int spacing;
	private int selection = 0;
	private Drawable selectedIcon;
	private Drawable normalIcon;
	private Rect selectedBounds = new Rect();
	private Rect normalBounds = new Rect();
	private Rect drawingBounds = new Rect();

	public HintSelectionView(Context context) {
		super(context);
	}

	public HintSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHint(Drawable selectDrawable, Drawable normalDrawable, Rect selectedRect,
			Rect normalRect, int space) {
		selectedIcon = selectDrawable;
		normalIcon = normalDrawable;
		// Only the sizes are kept, at origin 0, because onDraw moves these rects into place on
		// every pass.
		selectedBounds.set(0, 0, selectedRect.width(), selectedRect.height());
		normalBounds.set(0, 0, normalRect.width(), normalRect.height());
		spacing = space;
	}

	public void setCount(int n) {
		count = n;
		requestLayout();
		postInvalidate();
	}

	public void setSelection(int index) {
		selection = index;
		postInvalidate();
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With a 20 px selected icon, 10 px normal icons, 5 px spacing and count 4 this gives 20 +
		// 30 + 15 = 65; the formula counts one selected icon, so it assumes count is at least 1.
		int totalWidth = selectedBounds.width() + normalBounds.width() * (count - 1) + spacing
				* (count - 1);
		int maxHeight = selectedBounds.height() > normalBounds.height() ? selectedBounds.height()
				: normalBounds.height();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// Only UNSPECIFIED uses the content size; AT_MOST and EXACTLY both take the parent's size
		// as given.
		int measuredWidth = (widthMode == MeasureSpec.UNSPECIFIED) ? totalWidth : widthSize;
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int measuredHeight = (heightMode == MeasureSpec.UNSPECIFIED) ? maxHeight : heightSize;
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		getDrawingRect(drawingBounds);
		int totalWidth = selectedBounds.width() + normalBounds.width() * (count - 1) + spacing
				* (count - 1);
		// A 100 px wide view with a 65 px row starts at dx = 17.
		int dx = (drawingBounds.width() - totalWidth) / 2;
		for (int i = 0; i < count; ++i) {
			// The two shared rects are moved in place with offsetTo, so each icon's bounds are set
			// on its drawable before the next icon moves the same rect.
			Rect r = (i == selection) ? selectedBounds : normalBounds;
			Drawable d = (i == selection) ? selectedIcon : normalIcon;
			int height = (drawingBounds.height() - r.height()) / 2;
			r.offsetTo(dx, height);
			if (d != null) {
				d.setBounds(r);
				d.draw(canvas);
			}
			dx += r.width() + spacing;
		}
	}
}
