/*
 * Image view that draws through its own matrix and schedules a matrix update when a resource or
 * bitmap is set or a layout changes the width. computeMatrix stretches the drawable to fill the
 * view in each axis independently and stores the result in imageMatrix; the posted
 * ImageFitRunnable receives this view.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NoteImageBGView extends ImageView {
	Matrix imageMatrix = new Matrix();
	private int lastWidth;
	int maxImageHeight;

	public NoteImageBGView(Context context) {
		this(context, null);
	}

	public NoteImageBGView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
    }

	public NoteImageBGView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}
	
	public void setMaxImageHeight(int height) {
		this.maxImageHeight = height;
	}
	
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		updateMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		updateMatrix();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final int width = right - left;
		// Height-only changes trigger no update; lastWidth starts at 0, so the first non-zero
		// laid-out width does.
		if (changed && lastWidth != width) {
			lastWidth = width;
			updateMatrix();
		}
	}

	private void updateMatrix() {
		post(new ImageFitRunnable(this));
	}

	final void computeMatrix(int dwidth, int dheight, int vwidth, int vheight) {
		final float scaleX = vwidth / (float)dwidth;
		final float scaleY = vheight / (float)dheight;
		float scale = scaleX;
		imageMatrix.setScale(scaleX, scaleY);
		
		// Since scale equals scaleX, dwidth * scale is vwidth up to rounding, so dx comes out as
		// (int) 0.5 = 0; e.g. dwidth 200 and vwidth 400 give scaleX 2 and dx 0. dy works the same
		// way. dwidth and dheight must be non-zero.
		int dx = (int) ((vwidth - dwidth * scale) * 0.5f + 0.5f);
		int dy = (int) ((vheight - dheight * scaleY) * 0.5f + 0.5f);
		
		imageMatrix.postTranslate(dx, dy);
	}
}
