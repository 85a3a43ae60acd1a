/*
 * Top bar that inflates a layout holding a return area, a title and a right-side function icon
 * into itself. Clicks on the return and function areas go to listener objects built with this bar.
 * Every constructor ends in the three-argument one, so the child views are found before any setter
 * can run.
 */
package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;

public class TopBarRelativelayout extends RelativeLayout {

    TopBarListener topBarListener;

    /** 返回键 */
    private RelativeLayout returnLayout;

    /** 标题 */
    private TextView titleView;

    /** 功能键Layout */
    private RelativeLayout functionLayout;

    /** 功能键图标 */
    private ImageView functionImage;

    public TopBarRelativelayout(Context context) {
        this(context, null);
    }

    public TopBarRelativelayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopBarRelativelayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * 设置TopBar的事件监听
     * 
     * @param topBarListener
     */
    public void setOnTopBarListener(TopBarListener topBarListener) {
        this.topBarListener = topBarListener;
    }

    /**
     * 设置标题栏显示的文字
     * 
     * @param resid
     */
    public void setTitle(int resid) {
        setTitle(getResources().getString(resid));
    }

    /**
     * 设置标题栏显示的文字
     * 
     * @param text
     */
    public void setTitle(String text) {
        // Null or empty text keeps the current title instead of clearing it.
        if (!TextUtils.isEmpty(text)) {
            titleView.setText(text);
        }
    }

    /**
     * 设置右侧功能键
     * 
     * @param res
     * @param right_margin
     * @param context
     */
    public void setFunction(int res, int right_margin, Context context) {
        // A null context changes nothing, not even the icon. The icon's layout params are replaced
        // outright, aligning it to the parent's right edge with right_margin converted from dip to
        // pixels, so rules from the inflated layout are dropped.
        if (null != context) {
            functionImage.setImageResource(res);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = AppInfoUtil.dipToPx(context, right_margin);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            functionImage.setLayoutParams(lp);
        }
    }

    /**
     * 初始化顶部bar的所有控件
     */
    private void initViews() {
        // Inflating with this as the root attaches the layout's views directly to the bar, which
        // is why findViewById on this finds them.
        LayoutInflater.from(getContext()).inflate(R.layout.head_bar_relativelayout, this);

        /** 返回键Layout */
        returnLayout = (RelativeLayout) findViewById(R.id.returnRelativelayout);

        /** 标题 */
        titleView = (TextView) findViewById(R.id.titleTextview);

        /** 功能键Layout */
        functionLayout = (RelativeLayout) findViewById(R.id.functionRelativelayout);

        /** 功能键图标 */
        functionImage = (ImageView) findViewById(R.id.functionImageview);

        /**
         * 返回键的点击事件
         */
        returnLayout.setOnClickListener(new ReturnClickListener(this));

        /**
         * 功能键的点击事件
         */
        functionLayout.setOnClickListener(new FunctionClickListener(this));
    }

}
