/*
 * Weight entry panel with two wheels: whole units from 0 to 300 and tenths from 0 to 9. setWeight
 * stores a value before the view exists, onCreateView splits it across the wheels, and ensureState
 * reads the wheels back into weight. Hiding the tool bar calls onSetup, which reports the wheel
 * value to the panel listener with code 0. The adapters are made in onAttach, so onAttach must run
 * before onCreateView.
 */
package com.baidu.lifenote.template.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.lifenote.R;

import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

/**
 * 体重模板卡片面板
 *
 */
public class WeightPanel extends Panel {

    private WheelView integerWheel;
    private WheelView decimalWheel;
    private WeightWheelAdapter integerAdapter;
    private WeightWheelAdapter decimalAdapter;

    private Calendar calendar;
    /**
     * Set by setWeight before layout and overwritten from the wheels by ensureState.
     */
    private float weight;

    /**
     * 创建数据源适配器
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The start row is chosen in onCreateView, not by the last argument.
        integerAdapter = new WeightWheelAdapter(this, activity, 0, 300, 0);
        decimalAdapter = new WeightWheelAdapter(this, activity, 0, 9, 0);
    }

    /**
     * 初始化用户界面元素
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.calendar == null) {
            this.calendar = Calendar.getInstance(Locale.getDefault());
        }
        View view = inflater.inflate(R.layout.panel_weight, container, false);

        integerWheel = (WheelView)view.findViewById(R.id.weight_integer);
        decimalWheel = (WheelView)view.findViewById(R.id.weight_decimal);

        // Clamping keeps the indexes inside the adapter ranges. For example, a weight of 65.37
        // rounds to 654 tenths, giving integer item 65 and decimal item 4.
        int tenths = Math.min(Math.max(Math.round(weight * 10), 0), 300 * 10 + 9);
        int integerItem = tenths / 10;
        int decimalItem = tenths % 10;

        integerWheel.setViewAdapter(integerAdapter);
        integerWheel.setWheelBackground(R.drawable.wheel_bg_holo);
        integerWheel.setWheelForeground(R.drawable.wheel_val_holo);
        integerWheel.setShadowColor(0xE0F5F5F5, 0xA0F5F5F5, 0x60F5F5F5);
        integerWheel.setShadowsHeight(2.1F);

        // Sound effects are switched off while the start row is set, so positioning the wheel
        // makes no click, and then restored to their earlier setting.
        boolean savedEffect = integerWheel.isSoundEffectsEnabled();
        integerWheel.setSoundEffectsEnabled(false);
        integerWheel.setCurrentItem(integerItem);
        integerWheel.setSoundEffectsEnabled(savedEffect);

        decimalWheel.setViewAdapter(decimalAdapter);
        decimalWheel.setWheelBackground(R.drawable.wheel_bg_holo);
        decimalWheel.setWheelForeground(R.drawable.wheel_val_holo);
        decimalWheel.setShadowColor(0xE0F5F5F5, 0xA0F5F5F5, 0x60F5F5F5);
        decimalWheel.setShadowsHeight(2.1F);

        savedEffect = decimalWheel.isSoundEffectsEnabled();
        decimalWheel.setSoundEffectsEnabled(false);
        decimalWheel.setCurrentItem(decimalItem);
        decimalWheel.setSoundEffectsEnabled(savedEffect);

        return view;
    }

    /**
     * 将当前滚轮显示的数据设置到变量中
     * @return 当前体重值
     */
    private float ensureState() {
        // Rebuilds the weight from the two rows. For example, rows 65 and 4 give 65 + 4 / 10F =
        // 65.4, and the float divisor keeps the tenth. The wheels must already exist, so this
        // needs onCreateView to have run.
        weight = integerAdapter.getValue(integerWheel.getCurrentItem()) + 
                 decimalAdapter.getValue(decimalWheel.getCurrentItem()) / 10F;
        return weight;
    }

    /**
     * 把当前的体重值保存起来，界面构建完成后，设置到用户界面上
     */
    public void setWeight(float newWeight) {
        // The value is only stored; an existing view keeps its wheel positions until onCreateView
        // runs again.
        this.weight = newWeight;
    }

    /**
     * 不做处理
     * 
     * @see com.baidu.lifenote.template.ui.Panel#setPanelVisible(boolean)
     */
    @Override
    public void setPanelVisible(boolean visible) {
    }

    /**
     * 设置工具栏状态
     * 
     * @see com.baidu.lifenote.template.ui.Panel#showToolBar()
     */
    @Override
    public void showToolBar() {
        // The title is copied only while the proxy has an activity, and the bar is hidden whenever
        // one is present.
        ToolBar bar = getToolBar();
        if (bar != null) {
            if (getProxy().getActivity() != null) {
                bar.setTitle(getTitle());
            }
            bar.setBarVisible(false);
        }
    }

    /**
     * 提交当前的体重值
     * 
     * @see com.baidu.lifenote.template.ui.Panel#hideToolBar()
     */
    @Override
    public void hideToolBar() {
        // Hiding the tool bar is the commit point: the wheel value is read and reported here.
        this.onSetup();
    }

    // 把当前体重值回调给监听器
    @Override
    public void onSetup() {
        PanelCallback callback = this.getListener();
        if (callback != null) {
            // The weight is passed to the listener as a boxed Float.
            callback.onResult(this, 0, ensureState());
        }
    }
}
