/*
 * Numeric wheel adapter for the date panel. Each row is a number from min to max, shown at text
 * size 20 with padding taken from the date wheel dimension resources and a sans-serif typeface,
 * and getValue maps a wheel index back to the number that row shows.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.lifenote.R;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * 基于数字的滚轮适配器
 *
 */
class DateNumberAdapter extends NumericWheelAdapter {

    final DatePanel panel;

    /**
     * Value of row 0. Keeping it here lets getValue rebuild any row's number without asking the
     * parent adapter for its bounds.
     */
    private int baseValue;

    public DateNumberAdapter(DatePanel panel, Context context,
                             int min, int max, int current) {
        super(context, min, max);
        this.panel = panel;
        this.baseValue = min;
        setTextSize(20);
    }

    /**
     * @see NumericWheelAdapter#configureTextView(android.widget.TextView)
     */
    @Override
    protected void configureTextView(TextView textView) {
        // The parent setup runs first, so the padding and typeface set below override it.
        super.configureTextView(textView);

        // 调整文字上下内边距
        textView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.date_wheel_text_top_padding), 0,
                            context.getResources().getDimensionPixelSize(R.dimen.date_wheel_text_bottom_padding));

        // 使用另一种字体
        textView.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * 返回指定位置的条目视图
     * 
     * @see NumericWheelAdapter#getItem(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        return super.getItem(index, convertView, parent);
    }

    /**
     * Turns a wheel index into its value by adding the minimum. For example, min 1 and index 11
     * give 12; the index is not range-checked.
     */
    public int getValue(int index) {
        return baseValue + index;
    }
}
