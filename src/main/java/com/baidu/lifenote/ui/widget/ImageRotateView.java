/*
 * Shows one bitmap rotated by a multiple of 90 degrees, shrunk to fit the view and centred. On
 * every draw, computeFitSize works out the on-screen size of the rotated image and calls
 * updateMatrix, which builds a scale-rotate-translate matrix for drawBitmap. rotateDegrees is the
 * shared state: rotateBitmap, setOrientation and setRotateDegress change it and post a redraw.
 * release recycles the bitmap and resets the rotation and fitted size.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

public final class ImageRotateView extends View {
	private Bitmap image;
	private Matrix matrix;
	private int fitHeight = 0;
	private int fitWidth = 0;
	private int rotateDegrees = 0;

	public ImageRotateView(Context context) {
		super(context, null);
	}

	public ImageRotateView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ImageRotateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		matrix = new Matrix();
	}

	public final void setImageBitmap(Bitmap bitmap) {
		image = bitmap;
		// A null bitmap is stored but does not trigger a redraw.
		if (image != null) {
			postInvalidate();
		}
	}

	/**
	 * When either argument is null the view's current size is used; onDraw always passes nulls.
	 */
	private void computeFitSize(Integer w, Integer h) {
		if (image != null) {
			int owidth, oheight;
			if (w != null && h != null) {
				owidth = w.intValue();
				oheight = h.intValue();
			} else {
				owidth = getWidth();
				oheight = getHeight();
			}
			int width, height;
			// At 90 or 270 degrees the image's sides swap, so its height becomes the horizontal
			// extent.
			if ((rotateDegrees % 180) == 0) {
				width = image.getWidth();
				height = image.getHeight();
			} else {
				width = image.getHeight();
				height = image.getWidth();
			}
			// Only images larger than the view are scaled; smaller ones keep their natural size. A
			// 400x300 image in a 200x300 view gives ratio 1.33 against 0.67, so it becomes
			// 200x150.
			if (width > owidth || height > oheight) {
				float ratio = (float) width / (float) height;
				float oratio = (float) owidth / oheight;
				if (oratio < ratio) {
					int fitted = (int) (owidth / ratio);
					// If the fitted side truncates to 0, that side is set to 1 and the other takes
					// the image's rounded aspect ratio instead.
					if (fitted >= 1) {
						height = fitted;
						width = owidth;
					} else {
						width = Math.round((float) width / height);
						height = 1;
					}
				} else {
					int fitted = (int) (oheight * ratio);
					if (fitted >= 1) {
						width = fitted;
						height = oheight;
					} else {
						height = Math.round((float) height / width);
						width = 1;
					}
				}
			}
			fitWidth = width;
			fitHeight = height;
			updateMatrix(owidth, oheight);
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		if (image != null) {
			computeFitSize(null, null);
			canvas.drawBitmap(image, matrix, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		postInvalidate();
	}

	private void updateMatrix(int w, int h) {
		matrix = new Matrix();
		// dim is the image side that lies horizontally after rotation, so fitWidth / dim is the
		// uniform scale.
		int dim = (rotateDegrees % 180) == 0 ? image.getWidth() : image.getHeight();
		float ratio = (float) fitWidth / (float) dim;
		matrix.postScale(ratio, ratio);
		// Rotation about the origin moves the image out of the positive quadrant; each case
		// translates it back and centres it. At 90 degrees the image spans x from -fitWidth to 0,
		// so adding w/2 + fitWidth/2 centres it.
		matrix.postRotate((float) rotateDegrees);
		// Angles other than these four leave the image rotated but untranslated.
		switch (rotateDegrees) {
		case 0:
			matrix.postTranslate((float) (w / 2 - fitWidth / 2), (float) (h / 2 - fitHeight / 2));
			break;
		case 90:
			matrix.postTranslate((float) (w / 2 + fitWidth / 2), (float) (h / 2 - fitHeight / 2));
			break;
		case 180:
			matrix.postTranslate((float) (w / 2 + fitWidth / 2), (float) (h / 2 + fitHeight / 2));
			break;
		case 270:
			matrix.postTranslate((float) (w / 2 - fitWidth / 2), (float) (h / 2 + fitHeight / 2));
			break;
		}
	}

	public int getRotateDegrees() {
		return rotateDegrees;
	}

	public Orientation getOrientation() {
		Orientation o = null;
		switch (rotateDegrees) {
		case 90:
			o = Orientation.ORIENTATION_90;
			break;
		case 180:
			o = Orientation.ORIENTATION_180;
			break;
		case 270:
			o = Orientation.ORIENTATION_270;
			break;
		// Any angle not listed, including 0, reports ORIENTATION_0.
		default:
			o = Orientation.ORIENTATION_0;
			break;
		}
		return o;
	}

	public void rotateBitmap() {
		if (image != null) {
			rotateDegrees += 90;
			// Cycles 0, 90, 180, 270 and back to 0; nothing happens without a bitmap.
			rotateDegrees %= 360;
			postInvalidate();
		}
	}

	public void setOrientation(Orientation orientation) {
		int degress = 0;
		switch (orientation) {
		case ORIENTATION_90:
			degress = 90;
			break;
		case ORIENTATION_180:
			degress = 180;
			break;
		case ORIENTATION_270:
			degress = 270;
			break;
		default:
			degress = 0;
			break;
		}
		if (degress != rotateDegrees) {
			rotateDegrees = degress;
			postInvalidate();
		}
	}

	public void setRotateDegress(int degress) {
		if (degress != this.rotateDegrees) {
			rotateDegrees = degress;
			postInvalidate();
		}
	}

	/**
	 * After this, a new bitmap must be given through setImageBitmap before anything is shown
	 * again.
	 */
	public void release() {
		rotateDegrees = 0;
		fitHeight = 0;
		fitWidth = 0;
		if (image != null) {
			if (!image.isRecycled()) {
				image.recycle();
				image = null;
			}
		}
		postInvalidate();
	}

	public enum Orientation {
		ORIENTATION_0,
		ORIENTATION_90,
		ORIENTATION_180,
		ORIENTATION_270
	}
}
