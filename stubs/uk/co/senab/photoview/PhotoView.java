/*
 * Stand-in for a customised fork of the PhotoView library (uk.co.senab.photoview), written from
 * this project's calls. An ImageView drawn through a matrix: the base matrix fits the drawable in
 * the view (centred), the user ("supp") matrix adds zoom, pan and rotation. Pinch zooms, a drag
 * pans, a fling keeps moving, a double tap steps through the medium, maximum and minimum scales.
 * Rotation is set from code (setRotationTo / setRotationBy, about the view's centre). The hook
 * interface OnExtendPhotoViewListener lets a subclass take over the bounds checks. Scroll edge: -1
 * none, 0 left, 1 right, 2 both; while dragging at an edge the parent (e.g. a pager) may take over
 * the gesture.
 */
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

public class PhotoView extends ImageView {

    public static final int EDGE_NONE = -1;

    public static final int EDGE_LEFT = 0;

    public static final int EDGE_RIGHT = 1;

    public static final int EDGE_BOTH = 2;

    private static final int ZOOM_DURATION = 200;

    private final Matrix baseMatrix = new Matrix();

    private final Matrix suppMatrix = new Matrix();

    private final Matrix drawMatrix = new Matrix();

    private final RectF displayRect = new RectF();

    private final float[] matrixValues = new float[9];

    private final Interpolator zoomInterpolator = new AccelerateDecelerateInterpolator();

    private float minScale = 1.0f;

    private float mediumScale = 1.75f;

    private float maxScale = 3.0f;

    private boolean allowParentInterceptOnEdge = true;

    private int scrollEdge = EDGE_BOTH;

    private OnExtendPhotoViewListener hook;

    private ScaleGestureDetector scaleDetector;

    private GestureDetector gestureDetector;

    private VelocityTracker velocityTracker;

    private float touchSlop;

    private float minimumVelocity;

    private float lastX;

    private float lastY;

    private boolean dragging;

    private boolean hookConsumed;

    private FlingRunnable fling;

    /**
     * The only constructor in this stub takes just a Context. The library's PhotoView also has
     * constructors that take an AttributeSet, which inflation from a layout needs.
     */
    public PhotoView(Context context) {
        super(context);
        // This stub sets the matrix scale type once and does not override setScaleType, so a later
        // call can switch it. The library's PhotoView overrides setScaleType and keeps matrix
        // drawing.
        super.setScaleType(ScaleType.MATRIX);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                            return false;
                        }
                        if (getScale() < maxScale || factor < 1f) {
                            suppMatrix.postScale(factor, factor, detector.getFocusX(),
                                    detector.getFocusY());
                            checkAndDisplayMatrix();
                        }
                        return true;
                    }
                });
        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        float scale = getScale();
                        float target;
                        if (scale < mediumScale) {
                            target = mediumScale;
                        } else if (scale < maxScale) {
                            target = maxScale;
                        } else {
                            target = minScale;
                        }
                        zoomTo(target, e.getX(), e.getY());
                        return true;
                    }
                });
    }

    public void setOnExtendPhotoViewListener(OnExtendPhotoViewListener listener) {
        hook = listener;
    }

    public void setAllowParentInterceptOnEdge(boolean allow) {
        allowParentInterceptOnEdge = allow;
    }

    public void setScrollEdge(int edge) {
        scrollEdge = edge;
    }

    public Matrix getBaseMatrix() {
        return baseMatrix;
    }

    /** The user matrix itself; changes to it show at the next display of the matrix. */
    public Matrix getSuppMatrix() {
        return suppMatrix;
    }

    /** The drawable's bounds as shown now. */
    public RectF getDisplayRect() {
        // With no drawable, this stub returns an empty rectangle where the library returns null.
        // In every case it hands back its one shared RectF rather than a new one, so a caller that
        // keeps it sees later changes.
        Drawable drawable = getDrawable();
        if (drawable == null) {
            displayRect.setEmpty();
        } else {
            displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getDrawMatrix().mapRect(displayRect);
        }
        return displayRect;
    }

    /** The zoom of the user matrix (rotation does not change it). */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return (float) Math.sqrt(matrixValues[Matrix.MSCALE_X] * matrixValues[Matrix.MSCALE_X]
                + matrixValues[Matrix.MSKEW_Y] * matrixValues[Matrix.MSKEW_Y]);
    }

    public float getMinimumScale() {
        return minScale;
    }

    public float getMediumScale() {
        return mediumScale;
    }

    public float getMaximumScale() {
        return maxScale;
    }

    /**
     * None of these scale setters in this stub checks the order of the three levels. The library's
     * PhotoView throws IllegalArgumentException unless minimum < medium < maximum.
     */
    public void setMinimumScale(float scale) {
        minScale = scale;
    }

    public void setMediumScale(float scale) {
        mediumScale = scale;
    }

    public void setMaximumScale(float scale) {
        maxScale = scale;
    }

    /** Zooms by factor about the view's centre. */
    public void postScale(float factor) {
        suppMatrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
        checkAndDisplayMatrix();
    }

    public void postTranslate(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();
    }

    /** Turns the image by degrees more, about the view's centre. */
    public void setRotationBy(int degrees) {
        suppMatrix.postRotate(degrees % 360, getWidth() / 2f, getHeight() / 2f);
        checkAndDisplayMatrix();
    }

    /** Sets the user matrix to a turn by degrees about the view's centre (zoom and pan reset). */
    public void setRotationTo(int degrees) {
        suppMatrix.setRotate(degrees % 360, getWidth() / 2f, getHeight() / 2f);
        checkAndDisplayMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        updateBaseMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        updateBaseMatrix();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private void updateBaseMatrix() {
        // ImageView's constructor may set a drawable before this class's fields exist
        if (suppMatrix == null) {
            return;
        }
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        baseMatrix.reset();
        RectF source = new RectF(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());
        RectF target = new RectF(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + viewWidth, getPaddingTop() + viewHeight);
        baseMatrix.setRectToRect(source, target, Matrix.ScaleToFit.CENTER);
        suppMatrix.reset();
        if (hook != null) {
            hook.onUpdateBaseMatrix(baseMatrix);
        }
        checkAndDisplayMatrix();
    }

    /** Keeps the image in bounds (unless the hook does that) and shows the matrix. */
    private void checkAndDisplayMatrix() {
        if (hook == null || !hook.onCheckMatrixBounds()) {
            checkMatrixBounds();
        }
        displayMatrix();
    }

    private void displayMatrix() {
        setImageMatrix(getDrawMatrix());
    }

    /** Centres a side smaller than the view, otherwise lets no gap show at its edges. */
    private void checkMatrixBounds() {
        RectF rect = getDisplayRect();
        if (rect.isEmpty()) {
            return;
        }
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float deltaX = 0;
        float deltaY = 0;
        if (rect.height() <= viewHeight) {
            deltaY = (viewHeight - rect.height()) / 2 - rect.top + getPaddingTop();
        } else if (rect.top > getPaddingTop()) {
            deltaY = getPaddingTop() - rect.top;
        } else if (rect.bottom < getPaddingTop() + viewHeight) {
            deltaY = getPaddingTop() + viewHeight - rect.bottom;
        }
        if (rect.width() <= viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2 - rect.left + getPaddingLeft();
            scrollEdge = EDGE_BOTH;
        } else if (rect.left > getPaddingLeft()) {
            deltaX = getPaddingLeft() - rect.left;
            scrollEdge = EDGE_LEFT;
        } else if (rect.right < getPaddingLeft() + viewWidth) {
            deltaX = getPaddingLeft() + viewWidth - rect.right;
            scrollEdge = EDGE_RIGHT;
        } else {
            scrollEdge = EDGE_NONE;
        }
        suppMatrix.postTranslate(deltaX, deltaY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            hookConsumed = hook != null && hook.onTouchDown(event);
            if (!hookConsumed) {
                cancelFling();
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        if (hookConsumed) {
            return true;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        handleDrag(event);
        return true;
    }

    private void handleDrag(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                lastX = averageX(event);
                lastY = averageY(event);
                dragging = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // the centre of the fingers jumps; start measuring from the new one
                lastX = averageX(event);
                lastY = averageY(event);
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = averageX(event);
                float y = averageY(event);
                float dx = x - lastX;
                float dy = y - lastY;
                if (!dragging) {
                    dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
                }
                if (dragging && !scaleDetector.isInProgress()) {
                    suppMatrix.postTranslate(dx, dy);
                    if (hook != null && hook.onDrag()) {
                        displayMatrix();
                    } else {
                        checkAndDisplayMatrix();
                    }
                    lastX = x;
                    lastY = y;
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                    }
                    ViewParent parent = getParent();
                    if (allowParentInterceptOnEdge && parent != null
                            && (scrollEdge == EDGE_BOTH
                            || (scrollEdge == EDGE_LEFT && dx >= 1f)
                            || (scrollEdge == EDGE_RIGHT && dx <= -1f))) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragging && velocityTracker != null && event.getPointerCount() == 1
                        && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity();
                    float vy = velocityTracker.getYVelocity();
                    if (Math.max(Math.abs(vx), Math.abs(vy)) >= minimumVelocity
                            && (hook == null || !hook.onFling())) {
                        fling = new FlingRunnable((int) -vx, (int) -vy);
                        postOnAnimation(fling);
                    }
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                dragging = false;
                if (hook != null && hook.onTouchUp()) {
                    displayMatrix();
                } else if (getScale() < minScale) {
                    RectF rect = getDisplayRect();
                    zoomTo(minScale, rect.centerX(), rect.centerY());
                }
                break;
            }
            default:
                break;
        }
    }

    private static float averageX(MotionEvent event) {
        float sum = 0;
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                ? event.getActionIndex() : -1;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sum += event.getX(i);
                count++;
            }
        }
        return count == 0 ? event.getX() : sum / count;
    }

    private static float averageY(MotionEvent event) {
        float sum = 0;
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                ? event.getActionIndex() : -1;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sum += event.getY(i);
                count++;
            }
        }
        return count == 0 ? event.getY() : sum / count;
    }

    /** Zooms to scale about (focusX, focusY) over a short animation. */
    private void zoomTo(final float scale, final float focusX, final float focusY) {
        final float startScale = getScale();
        final long start = System.currentTimeMillis();
        postOnAnimation(new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1f, (System.currentTimeMillis() - start) / (float) ZOOM_DURATION);
                float wanted = startScale + (scale - startScale) * zoomInterpolator.getInterpolation(t);
                float current = getScale();
                if (current > 0) {
                    float delta = wanted / current;
                    suppMatrix.postScale(delta, delta, focusX, focusY);
                }
                if (t < 1f) {
                    checkAndDisplayMatrix();
                    postOnAnimation(this);
                } else if (hook != null && hook.onAnimatedZoomEnd()) {
                    displayMatrix();
                } else {
                    checkAndDisplayMatrix();
                }
            }
        });
    }

    private void cancelFling() {
        if (fling != null) {
            fling.cancel();
            fling = null;
        }
    }

    /** Keeps the image moving after a drag, within the image's bounds. */
    private final class FlingRunnable implements Runnable {

        private final OverScroller scroller = new OverScroller(getContext());

        private int currentX;

        private int currentY;

        FlingRunnable(int velocityX, int velocityY) {
            RectF rect = getDisplayRect();
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            int startX = Math.round(-rect.left);
            int startY = Math.round(-rect.top);
            int maxX = Math.max(0, Math.round(rect.width() - viewWidth));
            int maxY = Math.max(0, Math.round(rect.height() - viewHeight));
            currentX = startX;
            currentY = startY;
            scroller.fling(startX, startY, velocityX, velocityY, Math.min(startX, 0),
                    Math.max(startX, maxX), Math.min(startY, 0), Math.max(startY, maxY), 0, 0);
        }

        void cancel() {
            scroller.forceFinished(true);
        }

        @Override
        public void run() {
            if (scroller.isFinished() || !scroller.computeScrollOffset()) {
                return;
            }
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            suppMatrix.postTranslate(currentX - x, currentY - y);
            checkAndDisplayMatrix();
            currentX = x;
            currentY = y;
            postOnAnimation(this);
        }
    }
}
