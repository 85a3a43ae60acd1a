/*
 * Flips a view in 3D over a default of 800 ms using a Camera. Each frame first passes the progress
 * to an optional listener, then rotates about the X or Y axis by an angle interpolated between
 * endpoints chosen by direction. During the frame it pushes the view back along Z, most at
 * mid-animation, and centres the rotation on the given pivot. initialize creates the Camera, so
 * applyTransformation relies on the framework calling it first.
 */
package com.baidu.lifenote.ui.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 翻折动画
 */
public class FlipAnimation extends Animation {

    /**
     * 日志tag
     */
    public static final String TAG = FlipAnimation.class.getSimpleName();

    /**
     * 默认动画时间
     */
    private static final long DEFAULT_DURATION = 800;

    /**
     * 方向
     */
    private final int direction;

    /**
     * 绕着Y轴翻转
     */
    private final boolean yAxis;

    /**
     * 动画旋转的轴心x轴坐标
     */
    private final float pivotX;

    /**
     * 动画旋转的轴心Y坐标
     */
    private final float pivotY;

    /**
     * 翻折动画监听器
     */
    private InterpolatedTimeListener listener;

    /**
     * 用于三维变换的相机
     */
    private Camera camera;

    /**
     * 构造函数，默认动画时长
     *
     * @param pivotX    动画旋转的轴心x轴坐标
     * @param pivotY    动画旋转的轴心Y坐标
     * @param direction 动画方向
     * @param yAxis     是否绕着Y轴翻转
     */
    public FlipAnimation(float pivotX, float pivotY, int direction, boolean yAxis) {
        // The pivot is in the animated view's own coordinates, since the matrix is shifted by it
        // around the camera transform.
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.direction = direction;
        this.yAxis = yAxis;
        setDuration(DEFAULT_DURATION);
    }

    /**
     * 初始化动画时创建相机
     */
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    /**
     * 设置翻转动画监听器
     *
     * @param listener 翻转动画监听器
     */
    public void setInterpolatedTimeListener(InterpolatedTimeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        if (listener != null) {
            listener.interpolatedTime(interpolatedTime);
        }
        float fromDegress;
        float toDegress;
        // Angle ranges by direction: 0 goes 0 to 180, 1 goes 360 to 180, 2 goes 0 to 170, 3 goes
        // 270 to 360, and any other value does not rotate.
        if (direction == 0) {
            fromDegress = 0.0f;
            toDegress = 180.0f;
        } else if (direction == 1) {
            fromDegress = 360.0f;
            toDegress = 180.0f;
        } else if (direction == 2) {
            fromDegress = 0.0f;
            toDegress = 170.0f;
        } else if (direction == 3) {
            fromDegress = 270.0f;
            toDegress = 360.0f;
        } else {
            fromDegress = 0.0f;
            toDegress = 0.0f;
        }

        // Example: with direction 0 at progress 0.25 the angle is 0 + 180 × 0.25 = 45 degrees.
        float degress = fromDegress + (toDegress - fromDegress) * interpolatedTime;
        final boolean gt = interpolatedTime > 0.5f;
        // Past halfway, Y flips subtract 180 so the far side is not drawn mirrored; for example,
        // direction 0 at 0.75 gives 135 − 180 = −45. X flips keep the raw angle.
        if (gt && yAxis) {
            degress -= 180.0f;
        }
        // The depth is 0 at progress 0, rises to 155 at 0.5, and falls back to 0 at 1.
        float depth = (0.5f - Math.abs(interpolatedTime - 0.5f)) * 310; // Z轴
        final Matrix matrix = transformation.getMatrix();
        // save and restore keep each frame's translate and rotate from accumulating on the shared
        // camera.
        camera.save();
        camera.translate(0, 0, depth); // 沿Z轴偏移

        if (yAxis) { // 绕Y轴旋转
            camera.rotateY(degress);
        } else { // 绕X轴旋转
            camera.rotateX(degress);
        }

        camera.getMatrix(matrix);
        camera.restore();
        // 以(pivotX, pivotY)为中心旋转
        matrix.preTranslate(-pivotX, -pivotY);
        // Together with the preTranslate above, this moves the pivot to the origin for the camera
        // transform and back afterwards, so the view turns about (pivotX, pivotY).
        matrix.postTranslate(pivotX, pivotY);
    }
}
