/*
 * Draws a grid of gridSize by gridSize cells. A cell shows the selected drawable when its column
 * and row are in the pattern list, and the unselected one otherwise. The constructor reads grid
 * size, both drawables and spacing from styled attributes, then initDrawables sizes the cells from
 * the drawables and fills a per-cell lookup of the two states; each setter reruns it after
 * swapping a drawable. updatePattern replaces the list and asks for a redraw, and onMeasure
 * reports the grid's natural size unless it is given an exact one.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 小标识密码view
 */
public class SmallPatternView extends View {

    /**
     * 单个位置的边长
     */
    private int cellSize;
    /**
     * 单个位置之间的间距
     */
    private int spacing;
    /**
     * 每行每列单元数量
     */
    private int gridSize;

    /**
     * 密码点集合
     */
    private List<Point> pattern;

    /**
     * 选中样式
     */
    private Drawable selectedDrawable;
    /**
     * 未选中样式
     */
    private Drawable unselectedDrawable;

    /**
     * Reused in onDraw as the lookup key, so each cell's membership check allocates nothing; the
     * check relies on Point comparing equal by x and y.
     */
    private Point probe;
    /**
     * Indexed by column, row and state, with state 0 unselected and 1 selected; every cell holds
     * the same two drawables.
     */
    private Drawable[][][] stateDrawables;

    public SmallPatternView(Context context) {
        this(context, null);
    }

    public SmallPatternView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmallPatternView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The styled attributes read below replace this starting value when they are set.
        selectedDrawable = unselectedDrawable = new BitmapDrawable();
        pattern = new ArrayList<Point>();
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.Styleable);
        // Three cells per side when the attribute is absent; spacing below defaults to 4 dp.
        gridSize = ta.getInt(
                0, 3);
        Drawable d = ta
                .getDrawable(5);
        if (d != null) {
            selectedDrawable = d;
        }
        d = ta
                .getDrawable(6);
        if (d != null) {
            unselectedDrawable = d;
        }
        spacing = ta
                .getDimensionPixelSize(
                        3,
                        AppInfoUtil.dipToPx(context, 4));
        // Recycling returns the TypedArray for reuse, so no attribute may be read after this
        // point.
        ta.recycle();
        probe = new Point(-1, -1);
        initDrawables();
    }

    private void initDrawables() {
        // Each drawable's bounds start at the origin at its own size; onDraw moves the canvas
        // rather than the bounds.
        selectedDrawable.setBounds(0, 0,
                selectedDrawable.getIntrinsicWidth(),
                selectedDrawable.getIntrinsicHeight());
        unselectedDrawable.setBounds(0, 0,
                unselectedDrawable.getIntrinsicWidth(),
                unselectedDrawable.getIntrinsicHeight());
        // The largest intrinsic width or height of the two drawables, so a cell fits either: 24x30
        // and 28x20 give 30.
        cellSize = Math
                .max(Math.max(selectedDrawable.getIntrinsicWidth(),
                        unselectedDrawable.getIntrinsicWidth()),
                        Math.max(selectedDrawable.getIntrinsicHeight(),
                                unselectedDrawable.getIntrinsicHeight()));
        // Rebuilt on every call, so gridSize must be set before initDrawables runs; swapping a
        // drawable updates every cell.
        stateDrawables = new Drawable[gridSize][gridSize][2];
        for (int r = 0; r < gridSize; r++) {
            for (int c = 0; c < gridSize; c++) {
                stateDrawables[r][c][0] = unselectedDrawable;
                stateDrawables[r][c][1] = selectedDrawable;
            }
        }
    }

    /**
     * 设置选中样式
     * 
     * @param d 选中样式
     */
    public void setSelectedDrawable(Drawable d) {
        if (d == null) {
            throw new IllegalArgumentException(
                    "selectedDrawable can't be null!");
        }
        selectedDrawable = d;
        initDrawables();
    }

    /**
     * 设置未选中样式
     * 
     * @param d
     */
    public void setUnselectedDrawable(Drawable d) {
        if (d == null) {
            throw new IllegalArgumentException(
                    "unselectedDrawable can't be null!");
        }
        unselectedDrawable = d;
        initDrawables();
    }

    /**
     * 更新密码
     * 
     * @param pattern 密码点集合
     */
    public void updatePattern(List pattern) {
        // The list is stored as given, so later changes to it show at the next draw; it must not
        // be null, because onDraw calls contains on it.
        this.pattern = pattern;
        postInvalidate();
    }

    /**
     * 获取当前设置的密码
     * 
     * @return 密码点集合
     */
    public List getCurrentPattern() {
        return pattern;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int r = 0; r < gridSize; r++) {
            for (int c = 0; c < gridSize; c++) {
                // x is the column and y the row: the canvas moves r cells right and c cells down.
                // With cellSize 30 and spacing 8, cell (2,1) is drawn at (76,38).
                probe.x = r;
                probe.y = c;
                canvas.save();
                canvas.translate(r * (cellSize + spacing), c
                        * (cellSize + spacing));
                if (pattern.contains(probe)) {
                    stateDrawables[r][c][1]
                            .draw(canvas);
                } else {
                    stateDrawables[r][c][0]
                            .draw(canvas);
                }
                canvas.restore();
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wmode = MeasureSpec.getMode(widthMeasureSpec);
        int wsize = MeasureSpec.getSize(widthMeasureSpec);
        int hmode = MeasureSpec.getMode(heightMeasureSpec);
        int hsize = MeasureSpec.getSize(heightMeasureSpec);
        // Any mode other than EXACTLY gets the cells plus the gaps between them: gridSize 3,
        // cellSize 30 and spacing 8 give 3*30 + 2*8 = 106 in each direction, with no padding
        // added.
        int width = wmode == MeasureSpec.EXACTLY ? wsize : gridSize * cellSize
                + (gridSize - 1) * spacing;
        int height = hmode == MeasureSpec.EXACTLY ? hsize : gridSize * cellSize
                + (gridSize - 1) * spacing;
        setMeasuredDimension(width, height);
    }
}
