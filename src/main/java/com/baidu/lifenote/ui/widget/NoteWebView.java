/*
 * WebView with a transparent background that takes focus when touched and whose redraws can be
 * suspended. The animating flag is static, so prepareForAnimation blocks all three invalidate
 * overloads on every NoteWebView instance until releaseForAnimation is called. The two calls must
 * be paired, or the views stop repainting.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

public class NoteWebView extends WebView {
    private static boolean animating = false;
    /**
     * Fully transparent (alpha 0), so whatever lies behind the view shows through.
     */
    private static final int transparentColor = Color.argb(0, 0xff, 0xff, 0xff);

    public NoteWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(transparentColor);
    }

    public NoteWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(transparentColor);
    }

    public NoteWebView(Context context) {
        super(context);
        setBackgroundColor(transparentColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (!isFocused()) {
                requestFocus();
            }
            return super.onTouchEvent(event);
        } catch (Exception e) {
            if (Config.enabled) {
                e.printStackTrace();
            }
            // Any exception from WebView's touch handling is swallowed, and the event is still
            // reported as consumed.
            return true;
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (Config.enabled) {
            // Logs on every draw pass, so it only runs when Config.enabled is set.
            NoteLog.debug("BaiduWebView", "*********************BaiduWebView drawing");
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public void invalidate() {
        if (!animating) {
            super.invalidate();
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (!animating) {
            super.invalidate(l, t, r, b);
        }
    }

    @Override
    public void invalidate(Rect rect) {
        if (!animating) {
            super.invalidate(rect);
        }
    }

    public static void prepareForAnimation() {
        animating = true;
    }

    public static void releaseForAnimation() {
        animating = false;
    }
}
