/*
 * Small helpers: Euclid's greatest common divisor and an MD5 fingerprint of a list of points.
 */
package com.baidu.lifenote.ui.helper;

import android.graphics.Point;

import com.baidu.lifenote.common.DigestUtil;

import java.util.List;

public class GeometryUtil {

    /**
     * 最大公约数
     */
    public static int gcd(int M, int N) {
        // Swaps so M is the larger, then runs Euclid: gcd(12, 18) swaps to (18, 12), then (12, 6),
        // then (6, 0), giving 6. A zero argument returns the other one.
        if (N > M) {
            int swap = M;
            M = N;
            N = swap;
        }

        while (N != 0) {
            int R = M % N;
            M = N;
            N = R;
        }

        return M;
    }

    public static String encodePoints(List<Point> points) {
        // Concatenates each Point's toString in order, so the same points in another order give a
        // different digest; a null list hashes the same as an empty one.
        StringBuilder stringBuilder = new StringBuilder();
        if (points != null && !points.isEmpty()) {
            for (Point p : points) {
                stringBuilder.append(p);
            }
        }
        return DigestUtil.md5(stringBuilder.toString());
    }
}
