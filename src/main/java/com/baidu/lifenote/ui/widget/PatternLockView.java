/*
 * Pattern-lock grid on which the user drags across dots to enter a sequence of cells, either to
 * set a new pattern, entered twice, or to check one. Touch moves add the cell under the finger,
 * plus any skipped cells on a straight line, to pattern and notify the ListProcessor callback.
 * Lifting the finger ends the attempt in onPatternComplete, which asks the callback for a state
 * index and applies it to the selected dots. onSizeChanged builds the dot grid; onDraw paints the
 * dots, the lines between chosen cells and a line to the finger.
 */
package com.baidu.lifenote.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.helper.DotsDrawable;
import com.baidu.lifenote.ui.helper.GeometryUtil;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PatternLockView extends View{
	/**
	 * Chosen cells in order, as Points holding column and row indices into cells.
	 */
	private List pattern;
	/**
	 * First valid entry while setting a pattern; the next entry must equal it.
	 */
	private List savedPattern;
	private int gridSize;
	private int minNodes;
	private int maxNodes;
	private ListProcessor patternCallback;
	private int hitRadius;
	/**
	 * Reused on every move, so checkHit copies it before storing it in pattern.
	 */
	private Point hoveredCell;
	private Point touchPoint;
	private boolean touching;
	private int cellSize;
	private int viewSize = 100;
	private Paint linePaint;
	private boolean tactileFeedback;
	private boolean checkMode = false;
	private Vibrator vibrator;
	boolean patternFinished;
	DotsDrawable[][] cells = new DotsDrawable[0][0];

	public PatternLockView(Context context) {
		this(context, null);
	}

	public PatternLockView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PatternLockView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		pattern = new ArrayList();
		touchPoint = new Point(-1, -1);
		hoveredCell = new Point(-1, -1);
		touching = false;
		patternFinished = false;
		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

		// Reads attribute indices 0, 1, 2, 4 and 7 of R.styleable.Styleable. The defaults give a 3x3
		// grid, no minimum, and a maximum of every cell.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Styleable);
		gridSize = a.getInt(0, 3);
		minNodes = a.getInt(1, 0);
		maxNodes = a.getInt(2, gridSize * gridSize);
		int color = a.getColor(7, 0xFFEE4939);
		// unselectedColors is reached through the class, so this color applies to all DotsDrawable
		// dots, not only this view's.
		DotsDrawable.unselectedColors[1] = color;
		DotsDrawable.unselectedColors[2] = color;
		DotsDrawable.unselectedColors[3] = color;
		tactileFeedback = a.getBoolean(4, false);
		a.recycle();

		linePaint = new Paint();
		linePaint.setColor(color);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}

	public void setCheckMode(boolean checkMode) {
		this.checkMode = checkMode;
		if (this.checkMode) {
			reset();
		}
	}

	public boolean getCheckMode() {
		return this.checkMode;
	}

	public void setPatternLockCallback(ListProcessor callback) {
		this.patternCallback = callback;
	}

	public void setMinNodes(int minNodes) {
		this.minNodes = minNodes;
	}

	public int getMinNodes() {
		return minNodes;
	}

	public void setMaxNodes(int maxNodes) {
		this.maxNodes = maxNodes;
	}

	public int getMaxNodes() {
		return maxNodes;
	}

	public void setLengthNodes(int lengthNodes) {
		gridSize = lengthNodes;
		savedPattern = null;
		initCells();
	}

	public void setTactileFeedback(boolean tactileFeedback) {
		this.tactileFeedback = tactileFeedback;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A finished pattern stays shown until the next touch-down clears it; no cell is
			// picked on the down itself, only on a move.
			if (patternFinished) {
				this.reset();
			}
			touching = true;
			break;

		case MotionEvent.ACTION_UP:
			touching = false;
			onPatternComplete();
			break;

		case MotionEvent.ACTION_MOVE:
			float x = motionEvent.getX();
			float y = motionEvent.getY();
			touchPoint.x = (int) x;
			touchPoint.y = (int) y;
			hoveredCell.x = (int) (x / cellSize);
			hoveredCell.y = (int) (y / cellSize);
			// Outside the grid no cell is tested, but the view still redraws so the trailing line
			// follows the finger.
			if (hoveredCell.x < 0 || hoveredCell.x >= gridSize || hoveredCell.y < 0 || hoveredCell.y >= gridSize) {
				break;
			}
			checkHit(x, y);
			break;

		default:
			return super.onTouchEvent(motionEvent);
		}

		invalidate();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		// Always a square: 100 by 100 with both sides unconstrained, the height's size when only
		// width is unspecified, the width when only height is, else the smaller side; e.g. width
		// 480 exactly and height 800 at most give 480 by 480.
		if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
			width = 100;
			height = 100;
			setMeasuredDimension(width, height);
		} else if (widthMode == MeasureSpec.UNSPECIFIED) {

		} else if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = width;
		} else {
			height = Math.min(width, height);
		}

		setMeasuredDimension(height, height);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		viewSize = Math.min(width, height);
		initCells();
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		int i, j;
		for (i = 0; i < gridSize; ++i) {
			for (j = 0; j < gridSize; ++j) {
				cells[i][j].draw(canvas);
			}
		}

		PatternCellIterator iterator = new PatternCellIterator(this, pattern.iterator());
		Point a, b;
		if (iterator.hasNext()) {
			a = iterator.nextCell();
			while (iterator.hasNext()) {
				b = iterator.nextCell();
				canvas.drawLine((float) a.x, (float) a.y, (float) b.x, (float) b.y, linePaint);
				a = b;
			}
			if (touching)
				canvas.drawLine((float) a.x, (float) a.y, (float) touchPoint.x, (float) touchPoint.y, linePaint);
		}
	}
	
	final void reset() {
		// Cells are reset before the list is cleared, because resetCells walks pattern to find
		// them.
		resetCells(pattern);
		pattern.clear();
		patternFinished = false;
		invalidate();
	}

	private void initCells() {
		cells = new DotsDrawable[gridSize][gridSize];
		// E.g. viewSize 480 and gridSize 3 give cellSize 160, dotRadius 84.8, hitRadius (84.8 +
		// 16) / 2 = 50, stroke about 4.24 and centres at 80, 240, 400; cells is indexed
		// [column][row].
		cellSize = viewSize / gridSize;
		float dotRadius = cellSize * 0.53f;
		hitRadius = (int) ((dotRadius + cellSize * 0.1f) / 2f);
		linePaint.setStrokeWidth(0.05f * dotRadius);

		int cellSize_2 = cellSize / 2;
		Point cell;
		for (int i = 0; i < gridSize; ++i) {
			for (int j = 0; j < gridSize; ++j) {
				cell = new Point(i * cellSize + cellSize_2, j * cellSize + cellSize_2);
				cells[i][j] = new DotsDrawable(cell, dotRadius);
			}
		}
	}

	private void addNode(List pattern, Point cell) {
		// Marks the dot with selected index 1 and passes the live list to updateItems after each
		// addition.
		cells[cell.x][cell.y].setSelectedIndex(1);
		pattern.add(cell);
		if (patternCallback != null){
			patternCallback.updateItems(pattern);
		}
	}

	private void setCellState(List pattern, int c) {
		Point cell;
		for (int i = 0; i < pattern.size(); ++i) {
			cell = (Point) pattern.get(i);
			cells[cell.x][cell.y].setSelectedIndex(c);
		}
	}

	private void resetCells(List pattern) {
		Point cell;
		for (Iterator iterator = pattern.iterator(); iterator.hasNext(); cells[cell.x][cell.y].setSelectedIndex(0)) {
			cell = (Point) iterator.next();
		}
	}

	private void checkHit(float x, float y) {
		Point center = cells[hoveredCell.x][hoveredCell.y].getCenter();
		double distance = Math.sqrt(Math.pow(x - center.x, 2) + Math.pow(y - center.y, 2));
		// The finger must be within hitRadius of the dot centre; Point equality compares x and y,
		// so a cell already chosen is never added twice.
		if ((int) distance < hitRadius && !pattern.contains(hoveredCell)) {
			if (tactileFeedback) {
				vibrator.vibrate(35L);
			}
			Point selectedPoint = new Point(hoveredCell);
			int patternSize = pattern.size();
			if (patternSize > 0) {
				Point lastPoint = (Point) pattern.get(patternSize - 1);
				Point relativePoint = new Point(selectedPoint.x - lastPoint.x, selectedPoint.y - lastPoint.y);
				// For a step count n above 1, cells lastPoint + relativePoint / n * i for i from 0
				// to n - 1 are added if absent; i = 0 is lastPoint itself and is skipped. E.g.
				// from (0,0) to (2,2) with n = 2, (1,1) is added before (2,2).
				int xSign = Math.abs(GeometryUtil.gcd(relativePoint.x, relativePoint.y));
				Point midPoint;
				if (xSign > 1) {
					for (int i = 0; i < xSign; ++i) {
						midPoint = new Point(lastPoint.x + relativePoint.x / xSign * i, lastPoint.y + relativePoint.y / xSign * i);
						if (!pattern.contains(midPoint)) {
							addNode(pattern, midPoint);
						}
					}
				}
			}
			addNode(pattern, selectedPoint);
		}
	}

	private void onPatternComplete() {
		patternFinished = true;
		// The callback must be set before a gesture ends. In check mode the entry goes to
		// findIndex(0, pattern). Otherwise a match with the saved entry calls findIndex(0,
		// pattern) and clears it, while a mismatch calls findIndex(3, null) and keeps it. With
		// nothing saved, too few nodes give 2 and too many give 1; a valid length is saved and
		// reported with 0.
		int flag;
		if (checkMode) {
			flag = patternCallback.findIndex(0, pattern);
		} else {
			if (savedPattern != null) {
				if (pattern.equals(savedPattern)) {
					flag = patternCallback.findIndex(0, pattern);
					savedPattern = null;
				} else {
					flag = patternCallback.findIndex(3, null);
				}
			} else if (pattern.size() < minNodes) {
				flag = patternCallback.findIndex(2, null);
			} else if (pattern.size() > maxNodes) {
				flag = patternCallback.findIndex(1, null);
			} else {
				savedPattern = new ArrayList(pattern);
				flag = patternCallback.findIndex(0, null);
			}
		}
		// The returned index becomes each chosen dot's selected state; the PatternLockUpdater
		// posted 100 ms later receives this view.
		setCellState(pattern, flag);
		postDelayed(new PatternLockUpdater(this), 100L);
	}
}
