/*
 * Draws a dashed, smoothed line through a column of template rows and reveals it from the top
 * down. setNeedAnimation adds one ShowPathView per TemplateItem, records each row's centre in
 * points with the row in views at the same index, and builds the curve's control points.
 * startAction then posts this Runnable: run grows the clip height by unit pixels every 20 ms,
 * starts each row's fade once the line passes its centre, and calls animationOver on the callback
 * when done. onDraw clips the dashed path to that height while animating and draws it in full
 * afterwards. A row click calls closeShow and opens NoteShowActivity.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.ui.activity.NoteShowActivity;
import com.baidu.lifenote.ui.helper.LineOutline;
import com.baidu.lifenote.ui.helper.TemplateItem;

import java.util.LinkedList;

/**
 * 推荐模板的展开动画view
 */
public class ShowTemplatePathView extends RelativeLayout implements
        StringClickListener, Runnable {

    public static final String TAG = ShowTemplatePathView.class.getSimpleName();
    /** 屏幕宽度 . 屏幕高度 **/
    private int viewWidth, viewHeight;

    /** 线条点的集合 **/
    private LinkedList points, views;

    /** 线条转角处的平滑控制点集合 **/
    private LineOutline curve;

    /** 用于绘制线条的画笔 **/
    private Paint paint;

    /** 用于记录线条的路径 **/
    private Path path;

    /** 线条动画的进度 **/
    private int progress;

    /** 剪切路径的矩形区域 **/
    private Rect clipRect;

    /** 绘制线条的handler . 是否正在播放线条动画 **/
    private Handler handler;
    /**
     * True from setNeedAnimation until run finds the reveal finished; while it is true, onDraw
     * clips the line to clipRect.
     */
    private boolean animating;

    /** 动画播放完成后的回调函数 **/
    private ShowAnimationCallback dismissListener;

    /** 内容总高度，只包含模板项的高度以及虚线的拐弯高度 **/
    private int contentHeight;

    /** 模板项的高度 **/
    private int itemHeight;

    /** 虚线拐弯的单位 **/
    private int unit;

    /** 点击的模板项对应数据库中的筛选选项 **/
    private String whereClause;

    public ShowTemplatePathView(Context context) {
        this(context, null);
    }

    public ShowTemplatePathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShowTemplatePathView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * 初始化view
     * 
     * @param context
     */
    @SuppressWarnings("deprecation")
    private void initView(Context context) {
        if (context != null) {
            // The no-argument Handler binds to the creating thread's looper, so run and each of
            // its reposts execute on that thread.
            handler = new Handler();

            paint = new Paint();
            path = new Path();
            // Dashes of 15 px drawn and 15 px gap, repeated, with the pattern shifted by a phase
            // of 1.
            DashPathEffect dash = new DashPathEffect(new float[] {
                    15, 15, 15, 15
            }, 1);
            paint.setPathEffect(dash);
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(context.getResources().getColor(R.color.white));
            paint.setStrokeWidth(5);
            progress = 0;

            // The view is sized to the whole screen; viewHeight later sets itemHeight, and
            // viewWidth sets the clip width.
            viewWidth = AppInfoUtil.getScreenWidth(context);
            viewHeight = AppInfoUtil.getScreenHeight(context);
            setMinimumWidth(viewWidth);
            setMinimumHeight(viewHeight);
            setBackgroundColor(getResources().getColor(R.color.clear));

            points = new LinkedList();
            views = new LinkedList();

            // A zero-height clip hides the whole line until run widens it.
            clipRect = new Rect(0, 0, viewWidth, 0);
            // Number of pixels the reveal advances per 20 ms tick; startAction and run convert
            // between pixels and progress with it.
            unit = AppInfoUtil.dipToPx(context, 7);
        }
    }

    public void setWhereClause(String where) {
        this.whereClause = where;
    }

    public void setDismissListener(ShowAnimationCallback dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * 设置模板项并将模板项的中心点曲线化
     */
    public void setNeedAnimation(LinkedList template, String category) {
        // A null or empty list leaves points, views and curve untouched, so contentHeight and
        // itemHeight stay 0 and a later startAction ends on its first tick.
        if (template == null || template.size() == 0) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Each row gets a seventh of the screen height, and the first row starts a third of a row
        // down. Example: viewHeight 1400 gives itemHeight 200, and with 4 items contentHeight is
        // 66 + 800 + show_height minus 15 dp.
        itemHeight = viewHeight / 7;
        contentHeight = itemHeight
                / 3
                + itemHeight
                * template.size()
                + getResources().getDimensionPixelSize(
                R.dimen.show_height)
                - AppInfoUtil.dipToPx(context, 15);
        Point[] handles = new Point[template.size()];
        for (int i = 0; i < template.size(); i++) {
            TemplateItem cur = (TemplateItem) template.get(i);
            boolean isCurrent = false;
            // A row is current when its description equals category, and a null category marks
            // none; getDescription must be non-null whenever category is set.
            if (category != null && cur != null
                    && cur.getDescription().equals(category)) {
                isCurrent = true;
            }
            ShowPathView path = new ShowPathView(getContext(), isCurrent, cur);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    getResources().getDimensionPixelSize(
                            R.dimen.show_height));
            // Row i sits at itemHeight/3 + itemHeight*i, which for itemHeight 200 gives 66, 266,
            // 466.
            params.topMargin = itemHeight / 3 + itemHeight * i;

            Point point = new Point();
            // The line passes 21 dp right of the row's level, through the vertical centre of its
            // show_height band.
            point.x = (cur == null ? 0 : cur.getLevel())
                    + AppInfoUtil.dipToPx(context, 21);
            point.y = params.topMargin
                    + context.getResources().getDimensionPixelOffset(
                            R.dimen.show_height)
                    / 2;
            points.add(point);

            // dismissListener must be set before this call for the current row to be scrolled to;
            // the scroll target leaves a third of a row above that row.
            if (isCurrent && dismissListener != null) {
                dismissListener.scrollTo(point.y - itemHeight / 3);
            }

            // handles, points and views are filled in the same order, so index i names the same
            // row in all three; run depends on points and views lining up.
            handles[i] = point;
            path.setLayoutParams(params);
            addView(path);
            views.add(path);
            path.setOnClickViewListener(this);
        }

        curve = new LineOutline(handles);
        // Setting animating here makes onDraw clip to the still zero-height rectangle, so nothing
        // appears before startAction.
        animating = true;
    }

    /**
     * 启动动画
     * 
     * @param duration 动画起始进度
     */
    public void startAction(int duration) {
        // Converts a starting reveal height in pixels into progress, the inverse of the formula in
        // run, and loses precision to integer division: unit 14 and duration 100 give progress
        // 142, which run turns back into 99 px.
        progress = duration * 20 / unit;
        handler.postDelayed(this, 20);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While animating, only the strip from the top down to clipRect's bottom edge is drawn;
        // save and restore keep that clip from affecting later drawing.
        if (animating) {
            canvas.save();
            canvas.clipRect(clipRect);
            int pointSize = points.size();
            // Each pass draws the segment from point i to point i+1; with fewer than two points
            // nothing is drawn and curve is never read.
            for (int i = 0; i < pointSize - 1; i++) {
                Point point = (Point) points.get(i);
                Point point1 = (Point) points.get(i + 1);

                path.reset();
                path.moveTo(point.x, point.y);

                // A curve without control points falls back to a quadratic whose control is the
                // segment's midpoint, which draws a straight line.
                if (curve.getPointCount() == 0) {
                    // 如果曲线集合没有点, 绘制直线
                    int x = (point.x + point1.x) / 2;
                    int y = (point.y + point1.y) / 2;
                    path.quadTo(x, y, point1.x, point1.y);
                } else {
                    // 否则绘制圆滑曲线
                    if (i == 0) {
                        // 绘制第一条线条
                        int cx = curve.getPoint(i).x;
                        int cy = curve.getPoint(i).y;
                        path.quadTo(cx, cy, point1.x, point1.y);
                    } else if (i == pointSize - 2) {
                        // 绘制最后一条线条
                        int cx = curve.getPoint(2 * i - 1).x;
                        int cy = curve.getPoint(2 * i - 1).y;
                        path.quadTo(cx, cy, point1.x, point1.y);
                    } else {
                        // Control points are used two per inner row: segment 0 uses control 0,
                        // inner segment i uses 2i-1 and 2i, and the last segment uses 2i-1. With
                        // four rows, the three segments use control 0, then controls 1 and 2, then
                        // control 3.
                        int cx1 = curve.getPoint(2 * i - 1).x;
                        int cy1 = curve.getPoint(2 * i - 1).y;
                        int cx2 = curve.getPoint(2 * i).x;
                        int cy2 = curve.getPoint(2 * i).y;
                        path.cubicTo(cx1, cy1, cx2, cy2, point1.x, point1.y);
                    }
                }

                canvas.drawPath(path, paint);
            }
            canvas.restore();
        } else {
            // Once the reveal has ended, the same segments are drawn without a clip, so the full
            // line stays on screen.
            int pointSize = points.size();
            for (int i = 0; i < pointSize - 1; i++) {
                Point point = (Point) points.get(i);
                Point point1 = (Point) points.get(i + 1);

                path.reset();
                path.moveTo(point.x, point.y);

                if (curve.getPointCount() == 0) {
                    // 如果曲线集合没有点, 绘制直线
                    int x = (point.x + point1.x) / 2;
                    int y = (point.y + point1.y) / 2;
                    path.quadTo(x, y, point1.x, point1.y);
                } else {
                    // 否则绘制圆滑曲线
                    if (i == 0) {
                        // 绘制第一条线条
                        int cx = curve.getPoint(i).x;
                        int cy = curve.getPoint(i).y;
                        path.quadTo(cx, cy, point1.x, point1.y);
                    } else if (i == pointSize - 2) {
                        // 绘制最后一条线条
                        int cx = curve.getPoint(2 * i - 1).x;
                        int cy = curve.getPoint(2 * i - 1).y;
                        path.quadTo(cx, cy, point1.x, point1.y);
                    } else {
                        int cx1 = curve.getPoint(2 * i - 1).x;
                        int cy1 = curve.getPoint(2 * i - 1).y;
                        int cx2 = curve.getPoint(2 * i).x;
                        int cy2 = curve.getPoint(2 * i).y;
                        path.cubicTo(cx1, cy1, cx2, cy2, point1.x, point1.y);
                    }
                }

                canvas.drawPath(path, paint);
            }
        }
    }

    @Override
    public void run() {
        // Pixels revealed so far. Each tick adds 20 to progress, which is unit pixels, so with
        // unit 14 the reveal grows by 14 px every 20 ms.
        int duration = progress * unit / 20;
        // The reveal runs an extra itemHeight past contentHeight before stopping. No repost is
        // made after this, and with animating false the next onDraw draws unclipped.
        if (duration >= contentHeight + itemHeight) {
            animating = false;
            if (dismissListener != null) {
                dismissListener.animationOver();
            }
        } else {
            for (int i = 0; i < views.size(); i++) {
                // A row starts its fade once the line has passed below its centre;
                // setAnimationStart ignores repeat calls, so rows already shown are unaffected.
                if (duration > ((Point) points.get(i)).y) {
                    ((ShowPathView) views.get(i)).setAnimationStart();
                }
            }
            // postInvalidate asks for a redraw so that onDraw picks up the taller clip.
            clipRect = new Rect(0, 0, viewWidth, duration);
            postInvalidate();
            progress += 20;
            handler.postDelayed(this, 20);
        }

    }

    /**
     * 点击某个模板项，跳转到shownote页面, 该模板项对应的模板类型
     */
    @Override
    public void onClick(String reviewTemplate) {
        // The callback is told to close before the context check, so it fires even when no
        // activity can be started.
        if (dismissListener != null) {
            dismissListener.closeShow();
        }

        Context context = getContext();
        if (context == null) {
            return;
        }
        // reviewTemplate goes out as note_guid, and the filter from setWhereClause goes out as
        // note_selection, which is null if it was never set; CLEAR_TOP removes activities above an
        // existing NoteShowActivity.
        Intent intent = new Intent();
        intent.putExtra("note_guid", reviewTemplate);
        intent.putExtra("note_selection", whereClause);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(context, NoteShowActivity.class);
        intent.putExtra("into_from", "review_page");
        context.startActivity(intent);
    }

}
