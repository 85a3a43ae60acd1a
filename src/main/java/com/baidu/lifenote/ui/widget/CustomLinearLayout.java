/*
 * Lays out a vertical list whose last headerCount children stay at the end, while other views are
 * inserted just ahead of them. addView routes each view by the bit flags in its R.id.tag_view_flag
 * tag, and views with bit 1 go to an AnimationDispatcher started at construction. That dispatcher
 * is stopped, and this handler's pending messages are removed, on detach. removeView of a view
 * that is not a child records it so a later addView of that view is skipped. Touches that begin on
 * a non-EditText child are not handled here.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

public class CustomLinearLayout extends LinearLayout {
	Handler handler;

    private CustomScrollView scrollView;
	private boolean touchIntercepted;

	private AnimationDispatcher viewAddHelper;

	private View removedView;

	/**
	 * Counts the trailing children kept at the end. It starts at 1, so with k children already
	 * present an item goes in at index k - 1, ahead of the last one.
	 */
	private int headerCount = 1;

	public CustomLinearLayout(Context context) {
		this(context, null);
	}

	public CustomLinearLayout(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }

    private void init(Context context) {
        handler = new Handler();
        viewAddHelper = new AnimationDispatcher(this, this);
        viewAddHelper.start();
    }

    private void release() {
    	viewAddHelper.stop();
    	handler.removeCallbacksAndMessages(null);
    }

    public void setScrollView(CustomScrollView scrollView) {
        this.scrollView = scrollView;
    }

    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	// Children are dropped before the dispatcher stops and pending messages are removed.
    	super.removeAllViews();
    	release();
    }
    
    @Override
    public void addView(View child) {
    	Integer flag = (Integer)child.getTag(R.id.tag_view_flag);
    	if (flag != null) {
    		if ((flag & 1) != 0) {
    			viewAddHelper.enqueue(child);
    		} else if ((flag & 4) != 0) {
    			addViewInternal(child, true);
    		} else {
    			addViewInternal(child, false);
    		}
    	} else {
    		addViewInternal(child, false);
    	}
    }

    @Override
    public void removeView(View child) {
    	if (indexOfChild(child) == -1) {
    		removedView = child;
    	} else {
    		super.removeView(child);
    	}
    }

    /**
     * With 3 children and headerCount 1, a new view goes in at index 2. When isHeader is set, or
     * fewer children exist than headerCount, the view is appended and headerCount grows, so it
     * joins the trailing group.
     */
    final void addViewInternal(View child, boolean isHeader) {
    	int position = getChildCount() - headerCount;
    	if (position >= 0 && !isHeader) {
    		if (removedView != child) { // new added view
    			super.addView(child, position);
    		} else { // draged view
    			removedView = null;
    		}
    	} else { // header view
    		headerCount++;
    		super.addView(child);
    	}
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean result = false;
    	
    	// A down on any non-EditText child returns false and sets touchIntercepted. Later events
    	// of that gesture also return false until up or cancel clears the flag.
    	switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				int count = getChildCount();
				for (int i = 0; i < count; i++) {
					View child = getChildAt(i);
					if (child != null && child instanceof EditText) {
						continue;
					}
					if (child != null && isPointInView(event.getX(), event.getY(), child)) {
						touchIntercepted = true;
						return result;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (touchIntercepted) {
					touchIntercepted = false;
					return result;
				}
				break;
			default:
				if (touchIntercepted) {
					return result;
				}
				break;
    	}

    	result = super.onTouchEvent(event);
        return result;
    }

    /**
     * Bounds are inclusive and in this layout's coordinates, which match the event coordinates it
     * receives.
     */
    private static boolean isPointInView(float x, float y, View view) {
        if (view == null) {
            throw new IllegalArgumentException("view is null!");
        }

        int top = (int) view.getTop();
        int left = (int) view.getLeft();
        int right = (int) view.getRight();
        int bottom = (int) view.getBottom();
        int width = (int) view.getWidth();
        int height = (int) view.getHeight();
        boolean result = false;
        if (x >= left && x <= right && y >= top && y <= bottom) {
            result = true;
        }
        if (Config.enabled) {
            NoteLog.debug("View", ", x: " + x + ", left: " + left + ", right: " + right + ", y: " + y + ", top: " + top + ", bottom: " + bottom + ", width: " + width + ", height: " + height + ", result: " + result);
        }
        return result;
    }
}
