/*
 * Image view that stretches its own layout height while the user drags down on it and reports the
 * stretch to an OverScrollListener. A downward drag past the touch slop becomes a height increase,
 * capped at maxOverScroll, through applyOverScroll. Release or cancel restores the height. A
 * release without such a drag posts resetRunnable on the shared Handler instead, and the next
 * touch-down removes it.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class OverScrollView extends android.widget.ImageView {
	int maxOverScroll;
	private float touchDownY;
	private int overScrollDistance;
	private int originalHeight;
	private boolean overScrolling;
	private int touchSlop;
	OverScrollListener overScrollListener;
	public void setOverScrollListener(OverScrollListener listener) {
		this.overScrollListener = listener;
	}
	
	public OverScrollView(Context context) {
		this(context, null);
	}

	public OverScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
	}

	public void setMaxOverScrollDistance(int distance) {
		this.maxOverScroll = distance;
	}

	void applyOverScroll(int distance) {
		ViewGroup.LayoutParams p = getLayoutParams();
		// Needs a positive fixed layout height; the first one seen is kept as the base, e.g. base
		// 300 and distance 120 give 420, and 0 restores 300.
		if (originalHeight <= 0) {
			originalHeight = p.height;
		}
		p.height =  originalHeight + distance;
		
		setLayoutParams(p);
	}

	Handler handler = new Handler();
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handler.removeCallbacksAndMessages(null);
			overScrollDistance = 0;
			overScrolling = false;
			touchDownY = event.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			overScrollDistance = (int) (event.getY() - touchDownY);
			// Upward drags are negative and never pass the slop; once overscrolling, a drag back
			// under the slop leaves the last height until release.
			if (overScrollDistance >= touchSlop) {
				overScrolling = true;
				if (overScrollDistance > maxOverScroll) {
					overScrollDistance = maxOverScroll;
				}
				applyOverScroll(overScrollDistance);
				if (overScrollListener != null) {
					overScrollListener.onOverScroll(overScrollDistance,false);
				}
			} 
			break;

		case MotionEvent.ACTION_UP:
			if (overScrolling) {
				applyOverScroll(0);
				if (overScrollListener != null) {
					// The second argument is true only if the drag reached the cap.
					overScrollListener.onOverScroll(0, overScrollDistance >= maxOverScroll);
				}
			} else {
				handler.post(resetRunnable);
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture only springs back; it neither triggers the pull nor bounces.
			applyOverScroll(0);
			if (overScrolling && overScrollListener != null) {
				overScrollListener.onOverScroll(0, false);
			}
			break;

		}
		// Consumes every event so the whole gesture, moves and up included, comes to this view.
		return true;
	}
	
	private OverScrollRunnable resetRunnable = new OverScrollRunnable(this);
}
