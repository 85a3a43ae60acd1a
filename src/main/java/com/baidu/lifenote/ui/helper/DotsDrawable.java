package com.baidu.lifenote.ui.helper;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * Draws three concentric anti-aliased circles around one centre point: a white outer disc, a grey
 * disc at 0.925 of the size, and an inner dot at 0.45 whose colour shows the selected state. The
 * dots are drawn largest first, so each smaller one covers the middle of the one before it. Alpha
 * and colour filter apply to all three.
 */
public class DotsDrawable extends Drawable {
	public DotsDrawable(final Point center, final float size) {
		this.center = center;
		this.selectedIndex = 0;

		createDots(center, size);
	}

	public Point getCenter() {
		return this.center;
	}

	/**
	 * Only the inner dot is recoloured. index must be 0 to 3, the length of unselectedColors; 0
	 * restores the grey, and 1 to 3 all give the same colour.
	 */
	public void setSelectedIndex(final int index) {
		this.selectedIndex = index;

		ShapeDrawable drawable = dots[DotsDrawable.dotIndices[2]];
		drawable.getPaint().setColor(unselectedColors[index]);
	}

	@Override
	public void draw(Canvas canvas) {
		for (int i = 0; i < 3; ++i) {
			dots[DotsDrawable.dotIndices[i]].draw(canvas);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		for (int i = 0; i < 3; ++i) {
			dots[DotsDrawable.dotIndices[i]].setAlpha(alpha);
		}
	}

	@Override
	public int getOpacity() {
		// The outer dot's opacity stands for the whole drawable.
		return dots[0].getOpacity();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		for (int i = 0; i < 3; ++i) {
			dots[DotsDrawable.dotIndices[i]].setColorFilter(cf);
		}
	}

	private void createDots(final Point center, final float size) {
		for (int i = 0; i < 3; ++i) {
			ShapeDrawable dot = new ShapeDrawable(new OvalShape());
			Paint paint = dot.getPaint();
			paint.setColor(innerColors[DotsDrawable.dotIndices[i]]);
			paint.setFlags(Paint.ANTI_ALIAS_FLAG);

			// size is the outer diameter; for example, size 40 gives radii 20, 18 (18.5 truncated)
			// and 9.
			int radius = (int) (size * DotsDrawable.dotScales[i] / 2.0f);
			dot.setBounds(new Rect(center.x - radius, center.y - radius,
					center.x + radius, center.y + radius));
			dots[DotsDrawable.dotIndices[i]] = dot;
		}
	}

	public static final int[] dotIndices = new int[] { 0, 1, 2 };

	public static int[] unselectedColors = new int[] { 0xffe7e7e7, 0xffee4939,
			0xffee4939, 0xffee4939, };

	/**
	 * Reads unselectedColors[0], so it must stay declared after unselectedColors for static
	 * initialisation order.
	 */
	public static int[] innerColors = new int[] { 0xffffffff, 0xffe7e7e7,
			DotsDrawable.unselectedColors[0] };

	public static final float[] dotScales = { 1.0f, 0.925f, 0.45f };

	private Point center;
	private int selectedIndex;
	private ShapeDrawable[] dots = new ShapeDrawable[3];
}
