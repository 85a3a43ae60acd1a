/*
 * Array-backed wheel adapter for the date panel's string rows, styled like the numeric date wheel:
 * text size 20, top and bottom padding from the date wheel dimension resources, and a sans-serif
 * typeface set each time a row's text view is configured.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.lifenote.R;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * 基于字符串版月份滚轮适配器
 *
 */
class DateStringAdapter extends ArrayWheelAdapter {

    final DatePanel panel;

    public DateStringAdapter(DatePanel panel, Context context, String[] items, int current) {
        // The items array supplies the row labels in wheel order.
        super(context, items);
        this.panel = panel;
        setTextSize(20);
    }

    /**
     * @see ArrayWheelAdapter#configureTextView(android.widget.TextView)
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
     * @see ArrayWheelAdapter#getItem(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        return super.getItem(index, convertView, parent);
    }
}
