/*
 * Builds one row of the template path. initView inflates cell_show into this layout and hides its
 * date, clock and content parts. The item constructor fills those parts from a TemplateItem and
 * shifts the row by the item's level. setAnimationStart later makes the parts visible with a fade.
 * The containing view registers itself through setOnClickViewListener, while clicks on the whole
 * row go to a ShowPathClickListener built with this view and its item; the clickable flag starts
 * false and canClick reports it.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.ui.helper.TemplateItem;

/**
 * 在ShowTemplatePathView上显示每一项模板的控件
 */
public class ShowPathView extends RelativeLayout {

    public static final String TAG = ShowPathView.class.getSimpleName();

    /** 展示模板的时间信息 **/
    private TextView dateView;

    /** 展示模板的时间图标 **/
    private ImageView clockView;
    private TextView tips1View;
    private ImageView tips2View;
    private TextView tips3View;

    private RelativeLayout contentLayout;

    /** 展示整个模板 **/
    private RelativeLayout allLayout;

    /** 控制显示内容动画是否开始 **/
    private boolean animationStarted;

    /**
     * Stored by setOnClickViewListener and left package-visible, as clickable is, so other code in
     * this package can reach them directly.
     */
    StringClickListener clickListener;
    boolean clickable;

    public ShowPathView(Context context) {
        this(context, null);
    }

    public ShowPathView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShowPathView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * needAnimation marks the row the caller treats as current; it only chooses the _current
     * variant of the clock icon. item and its label must be non-null, because getLevel and
     * getLabel().equals are called on them without checks.
     */
    public ShowPathView(Context context, boolean needAnimation,
            final TemplateItem item) {
        this(context);
        if (context == null) {
            return;
        }
        animationStarted = false;

        // 设置模板时间信息
        int level = item.getLevel();
        dateView.setText(item.getCategory());

        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Measuring with UNSPECIFIED specs gives the date text's natural width before any layout
        // pass, which the margin below needs while the view is not yet attached.
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        dateView.measure(w, h);

        // 设置ShowPathView的左边距
        mParams.setMargins(level - dateView.getMeasuredWidth(), 0, 0, 0);
        allLayout.setLayoutParams(mParams);

        // 根据模板内容，填充每个不同的模板
        if (item.getLabel().equals("slim")) {
            String content = "";
            // Blank or whitespace-only parts are skipped, and the comma is added only when both
            // parts are present: name a with icon b gives a,b, a blank name with icon b gives b,
            // and both blank give an empty string.
            if (item.getName() != null && item.getName().trim().length() != 0) {
                content = item.getName();
            }
            if (item.getIcon() != null && item.getIcon().trim().length() != 0) {
                if (content.length() != 0) {
                    content += ",";
                }
                content += item.getIcon();
            }
            tips1View.setText(content);
            tips2View.setVisibility(View.GONE);
            tips3View.setVisibility(View.GONE);
            if (needAnimation) {
                clockView.setImageResource(R.drawable.slim_tip_current);
            } else {
                clockView.setImageResource(R.drawable.slim_tip);
            }
        } else if (item.getLabel().equals("love")) {
            String content = "";
            if (item.getName() != null && item.getName().trim().length() != 0) {
                content = item.getName();
            }
            tips1View.setText(content);
            tips2View.setVisibility(View.GONE);
            tips3View.setVisibility(View.GONE);
            if (needAnimation) {
                clockView.setImageResource(R.drawable.love_tip_current);
            } else {
                clockView.setImageResource(R.drawable.love_tip);
            }
        } else if (item.getLabel().equals("durex")) {
            String content = "";
            if (item.getName() != null && item.getName().trim().length() != 0) {
                content = item.getName();
            }
            tips1View.setText(content);
            tips2View.setVisibility(View.GONE);
            tips3View.setVisibility(View.GONE);
            if (needAnimation) {
                clockView.setImageResource(R.drawable.durex_tip_current);
            } else {
                clockView.setImageResource(R.drawable.durex_tip);
            }
        }
        // The row starts unclickable; within this class clickable becomes true only when
        // setAnimationStart finds no context.
        allLayout.setOnClickListener(new ShowPathClickListener(ShowPathView.this, item));
        clickable = false;
    }

    public void setOnClickViewListener(StringClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * 开始显示该项的动画
     */
    public void setAnimationStart() {
        // animationStarted makes this one-shot, so the container can call it on every animation
        // tick without restarting the fade.
        if (!animationStarted) {
            this.animationStarted = true;

            dateView.setVisibility(View.VISIBLE);
            clockView.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);

            // With no context the animations can't be loaded, so the row stays shown without
            // animating and is marked clickable at once.
            Context context = getContext();
            if (context == null) {
                clickable = true;
                return;
            }
            // One fade instance is shared by all three parts, and its end is reported to an
            // AnimationEndListener holding this view; the scale animation is started on the clock
            // after its fade.
            Animation fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade_show);
            Animation scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_zoom);
            fadeAnimation.setAnimationListener(new AnimationEndListener(this));
            dateView.startAnimation(fadeAnimation);
            clockView.startAnimation(fadeAnimation);
            contentLayout.startAnimation(fadeAnimation);
            clockView.startAnimation(scaleAnimation);
        }

    }

    public boolean canClick() {
        return clickable;
    }

    /**
     * 加载布局并初始化子控件
     */
    private void initView() {
        // Inflating with this view as root attaches the layout's children directly, so the
        // findViewById calls below search inside this row.
        LayoutInflater inflate = LayoutInflater.from(getContext());
        inflate.inflate(R.layout.cell_show, this);

        dateView = (TextView) findViewById(R.id.dateTextView);
        clockView = (ImageView) findViewById(R.id.clockImageView);
        tips1View = (TextView) findViewById(R.id.tips1TextView);
        tips2View = (ImageView) findViewById(R.id.tips2ImageView);
        tips3View = (TextView) findViewById(R.id.tips3TextView);

        contentLayout = (RelativeLayout) findViewById(R.id.contentRelativeLayout);
        allLayout = (RelativeLayout) findViewById(R.id.allRelative);

        // These parts stay GONE until setAnimationStart runs, so a newly built row shows nothing
        // until the path reaches it.
        dateView.setVisibility(View.GONE);
        clockView.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);

    }

}
