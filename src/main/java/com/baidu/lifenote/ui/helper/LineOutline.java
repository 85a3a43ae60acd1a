/*
 * For each interior vertex of a polyline, computes two points on the line through that vertex
 * parallel to the chord joining its neighbours: one back toward the previous vertex, one forward
 * toward the next. Results sit in a flat array, inner point at the even index and outer point at
 * the odd index.
 */
package com.baidu.lifenote.ui.helper;

import android.graphics.Point;

/**
 * 根据折线顶点计算每个中间顶点的内外轮廓点。
 */
public class LineOutline {
    private Point[] points;

    /**
     * 计算轮廓点，少于3个顶点时不生成轮廓点。
     *
     * @param points 折线顶点
     */
    public LineOutline(Point[] points) {
        int length = points.length;
        if (length >= 3) {
            // Two points per interior vertex: 5 vertices give 3 interior vertices and 6 points.
            this.points = new Point[(length - 2) * 2];
            double x0 = points[0].x;
            double y0 = points[0].y;
            double x1 = points[1].x;
            double y1 = points[1].y;
            double x2, y2;
            for (int i = 0; i < length - 2; i++) {
                x2 = points[i + 2].x;
                y2 = points[i + 2].y;
                double bx = x2 - x0;
                double by = y2 - y0;
                double l = (double) Math.sqrt(bx * bx + by * by);
                bx = bx / l;
                by = by / l;
                // 内点
                double d = (x1 - x0) * bx + (y1 - y0) * by;
                d = d < 0 ? -d : d;
                // Example: P0 (0,0), P1 (10,10) and P2 (20,0) give unit chord (1,0) and d 10, so
                // this point is (5,10) and the outer point is (15,10).
                this.points[i * 2] = new Point((int) (x1 - bx * d * 0.5),
                        (int) (y1 - by * d * 0.5));
                // 外点
                bx = -bx;
                by = -by;
                d = (x1 - x2) * bx + (y1 - y2) * by;
                d = d < 0 ? -d : d;
                this.points[i * 2 + 1] = new Point((int) (x1 - bx * d * 0.5),
                        (int) (y1 - by * d * 0.5));
                // Slides the three-vertex window one step along the polyline.
                x0 = x1;
                y0 = y1;
                x1 = x2;
                y1 = y2;
            }
        }
    }

    /**
     * 返回轮廓点数量。
     *
     * @return 轮廓点数量
     */
    public int getPointCount() {
        if (points == null) {
            return 0;
        }
        return points.length;
    }

    /**
     * 返回轮廓点。
     *
     * @param i Index
     * @return 第i个point
     */
    public Point getPoint(int i) {
        // With fewer than three vertices points stays null, so check getPointCount first.
        return points[i];
    }
}
