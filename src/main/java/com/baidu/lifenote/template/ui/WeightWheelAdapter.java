/*
 * Numeric wheel adapter for the weight panel's rows, styled like the date wheels (text size 20,
 * date wheel padding and a sans-serif typeface), that can turn a row index back into its number.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import com.baidu.lifenote.R;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * 体重值编辑轮盘适配器
 * 
 *
 */
class WeightWheelAdapter extends NumericWheelAdapter {

    final WeightPanel owner;

    /**
     * Value of row 0, kept here so getValue does not need the parent adapter's bounds.
     */
    private int minValue;

    public WeightWheelAdapter(WeightPanel self, Context context, int min, int max, int current) {
        super(context, min, max);
        owner = self;
        minValue = min;
        setTextSize(20);
    }

    /**
     * @see NumericWheelAdapter#configureTextView(android.widget.TextView)
     */
    @Override
    protected void configureTextView(TextView textView) {
        super.configureTextView(textView);

        // 调整文字上下内边距
        textView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.date_wheel_text_top_padding), 0,
                context.getResources().getDimensionPixelSize(R.dimen.date_wheel_text_bottom_padding));

        // 使用另一种字体
        textView.setTypeface(Typeface.SANS_SERIF);
    }

    /**
     * 当前实例包装的数据列表无法直接返回元素所在的真实值
     */
    public int getValue(int wheelIndex) {
        // Offsets the index by the minimum; for example, min 0 and index 65 give 65. An index
        // beyond max is not checked.
        return minValue + wheelIndex;
    }
}
