/*
 * Turns a SeekBar into an on/off switch whose progress rests at 0 or 100. onTouchEvent treats a
 * press and release without movement as a tap that flips the state. Once a move passes touchSlop,
 * the gesture goes to the SeekBar, and onStopTrackingTouch then snaps the thumb to the nearer end
 * through settleProgress. setToggle, setChecked and toggle change the state in code, and
 * SwitcherListener hears each change. With toggleLater set, touch events and toggle only report
 * the opposite state and leave the switch as it is.
 */
package com.baidu.lifenote.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.SeekBar;

import com.baidu.lifenote.R;

/**
 * 开关按钮的定制类
 */
public class Switcher extends SeekBar implements Checkable,
        SeekBar.OnSeekBarChangeListener {

    /** 拖动切换移动的最小距离 */
    private final int touchSlop =  10;
    /** 开关是否切换 */
    private boolean toggled = false;
    /** 是否处于按下状态*/
    private boolean pressed = false; 
    /** 是否处于拖动的状态，该状态下事件交给SeekBar处理 */
    private boolean dragging = false; 
    /** 滑动开始的横坐标*/
    private float downX = 0;
    /** 滑动开始的纵坐标*/
    private float downY = 0;
    /** 是否延迟更新开关 */
    private boolean toggleLater = false; 
    /** 开关是否可点击 */
    private boolean touchable = true;

    private SwitcherListener listener;
    private View.OnClickListener clickListener;

    public void setOnSwitcherChangeListener(SwitcherListener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The listener is kept here and is not passed on to View, so the framework's own click
        // handling never receives it.
        this.clickListener = listener;
    }

    /**
     * Every constructor in the chain calls this, so one construction runs it up to three times;
     * its steps only set values, so repeating them is harmless.
     */
    private void initView() {
        // Progress spans 0 to 100: 0 is off, 100 is on, and 50 is the settle threshold.
        setMax(100);

        setOnSeekBarChangeListener(this);
        setThumbOffset(getResources().getDimensionPixelOffset(
                R.dimen.switcher_thumb_offset));
    }

    public Switcher(Context context) {
        this(context, null);
        initView();
    }

    public Switcher(Context context, AttributeSet attrs) {
        this(context, attrs, R.style.white_switch);
        initView();
    }

    public Switcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // TODO 暂不处理
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // TODO 暂不处理
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The SeekBar reports the end of a drag here; clearing the drag state sends the next touch
        // back to the tap logic in onTouchEvent.
        dragging = false;
        pressed = false;
        if (clickListener != null) {
            // TODO 暂不处理
        }
        settleProgress();
    }

    @SuppressLint("Recycle")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch consumes events without acting on them, while a non-touchable one
        // returns false so the events pass on.
        if (!isEnabled()) {
            return true;
        }
        // 不可触摸时不处理事件
        if (!touchable) {
            return false;
        } else {
            // 拖动时，交给SeekBar处理
            if (dragging) {
                super.onTouchEvent(event);
            } else {
                // With toggleLater the state is left alone and the listener gets the opposite of
                // the current state; returning false stops handling of this event.
                if (toggleLater) {
                    if (listener != null) {
                        listener.onSwitchChanged(this, !isToggled());
                    }
                    return false;
                } else {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        pressed = true;
                        downX = event.getX();
                        downY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // 移动距离超过touchSlop时开始拖动
                        if ((float) Math.sqrt((downX - event.getX()) * (downX - event.getX())
                                + (downY - event.getY()) * (downY - event.getY())) > touchSlop) {
                            // The SeekBar never saw the real down event, so a copy placed back at
                            // the down point is sent to it as a new down before dragging starts.
                            MotionEvent orginal = MotionEvent.obtain(event);
                            orginal.setAction(MotionEvent.ACTION_DOWN);
                            orginal.setLocation(downX, downY);
                            super.onTouchEvent(orginal);
                            dragging = true;
                        }
                    } else {
                        // 如果是点击或者抬起事件并没有在拖动，则切换开关
                        if (!dragging && event.getAction() == MotionEvent.ACTION_UP) {
                            // A release without a drag flips the state and notifies the listener.
                            setToggle(!toggled, true);
                            if (clickListener != null) {
                                // TODO 暂不处理
                            }
                        }
                        dragging = false;
                        pressed = false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 开关是否开启
     * 
     * @return 是否开启
     */
    public boolean isToggled() {
        return toggled;
    }

    /**
     * 通过代码切换开关
     * 
     * @param checked 是否开关
     * @param notifyListener 是否通知listener
     */
    public void setToggle(boolean checked, boolean notifyListener) {
        // The listener hears only real changes: setting the current value again moves the thumb to
        // its end but notifies nobody.
        boolean tempChecked = toggled;
        this.toggled = checked;
        if (toggled) {
            setProgress(100);
        } else {
            setProgress(0);
        }
        // notifyListener为true时，将开关状态通知外界
        if (notifyListener && listener != null && tempChecked != checked) {
            listener.onSwitchChanged(Switcher.this, isToggled());
        }
    }

    @Override
    public boolean isChecked() {
        return isToggled();
    }

    @Override
    public void setChecked(boolean checked) {
        setToggle(checked, true);
    }

    @Override
    public void toggle() {
        // Mirrors the touch path: with toggleLater set, toggle only reports the requested state.
        if (toggleLater) {
            if (listener != null) {
                listener.onSwitchChanged(Switcher.this, !isToggled());
            }
        } else {
            setToggle(!isToggled(), true);
        }
    }

    /**
     * 没有通过代码进行切换时，需要处理进度，继续切换放开手指后的动画效果
     */
    private void settleProgress() {
        // The state flips when the thumb is released on the far half. Off at progress 50 or more
        // turns on, so a release at 62 goes to 100 and on; on below 50 turns off. Otherwise the
        // thumb returns to its end and nobody is notified.
        if (!toggled) {
            if (getProgress() >= 50) {
                setProgress(100);
                toggled = true;
                if (listener != null) {
                    listener.onSwitchChanged(Switcher.this, isToggled());
                }
            } else {
                setProgress(0);
            }
        } else {
            if (getProgress() < 50) {
                setProgress(0);
                toggled = false;
                if (listener != null) {
                    listener.onSwitchChanged(Switcher.this, isToggled());
                }
            } else {
                setProgress(100);
            }
        }
    }

    /**
     * 外界控制开关是否可拖动
     * 
     * @param touchable 是否可拖动
     */
    public void setTouchable(boolean touchable) {
        this.touchable = touchable;
    }

    /**
     * 是否延迟更新开关
     * 
     * @param toggleLater 是否延迟更新
     */
    public void setToggleLater(boolean toggleLater) {
        this.toggleLater = toggleLater;
    }
}
