/*
 * Lets the user pick a past or current date on three wheels (year, month and day) and reports it
 * as epoch milliseconds to the panel callback. onCreateView builds the wheels in the order year,
 * month, day, because updateMonthWheel reads the year wheel and updateDayWheel reads both the year
 * and month wheels. The month and day wheels are rebuilt so that no choice passes today's date.
 * ensureState turns the wheel positions back into a Calendar. The date is sent from onSetup, which
 * hideToolBar also calls before it clears the toolbar.
 */
package com.baidu.lifenote.template.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.lifenote.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

public class DatePanel extends Panel {
    /**
     * 对话框显示日期
     */
    private static final String PICK_DATE_FORMAT = "dd\u65e5\uff0cMM\u6708\uff0cyyyy\u5e74";

    /**
     * 当前需要编辑时间对象
     */
    private Calendar calendar;

    /**
     * 选中的日期
     */
    private int selectedMonth;
    private int selectedDay;

    /**
     * 当前设备的日期
     */
    private int currentYear;
    private int currentMonth;
    private int currentDay;

    /**
     * 日历 日、月、年控件
     */
    WheelView yearWheel;
    WheelView monthWheel;
    WheelView dayWheel;

    TextView currentDateView;

    /**
     * 年份控件适配器
     */
    private DateNumberAdapter yearAdapter;

    /**
     * The formatter is created once, with the default locale in effect when the panel is
     * constructed.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(PICK_DATE_FORMAT, Locale.getDefault());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without an earlier setDate call, the wheels start at the current moment.
        if (calendar == null) {
            calendar = Calendar.getInstance(Locale.getDefault());
        }

        View mainWheel = inflater.inflate(R.layout.panel_date_wheel, container, false);
        currentDateView = (TextView) mainWheel.findViewById(R.id.current_date);

        FragmentActivity ctx = getActivity();

        DateWheelListener changeListener = new DateWheelListener(this);

        final int year = calendar.get(Calendar.YEAR);
        // The month and day read here seed the first build of those wheels, before the wheels have
        // adapters.
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

        Calendar todayCalendar = Calendar.getInstance(Locale.getDefault());
        // Today's date bounds the wheels from above, so a future date cannot be picked.
        currentYear = todayCalendar.get(Calendar.YEAR);
        currentMonth = todayCalendar.get(Calendar.MONTH);
        currentDay = todayCalendar.get(Calendar.DAY_OF_MONTH);

        yearWheel = (WheelView) mainWheel.findViewById(R.id.year);
        // Years run from 1900 through the current year, so wheel index 0 is 1900 and the year 2000
        // sits at index 100.
        yearAdapter = new DateNumberAdapter(this, ctx, 1900, currentYear, year);
        yearWheel.setViewAdapter(yearAdapter);
        yearWheel.setWheelBackground(R.drawable.wheel_bg_holo);
        yearWheel.setWheelForeground(R.drawable.wheel_val_holo);
        yearWheel.setShadowColor(0xE0F5F5F5, 0xA0F5F5F5, 0x60F5F5F5);
        yearWheel.setShadowsHeight(1.1f);
        yearWheel.addChangingListener(changeListener);

        // Sound effects are turned off while the position is set in code and then restored, so the
        // initial placement makes no click.
        boolean mute = yearWheel.isSoundEffectsEnabled();
        yearWheel.setSoundEffectsEnabled(false);
        yearWheel.setCurrentItem(year - 1900);
        yearWheel.setSoundEffectsEnabled(mute);

        monthWheel = (WheelView) mainWheel.findViewById(R.id.month);
        monthWheel.setWheelBackground(R.drawable.wheel_bg_holo);
        monthWheel.setWheelForeground(R.drawable.wheel_val_holo);
        monthWheel.setShadowColor(0xE0F5F5F5, 0xA0F5F5F5, 0x60F5F5F5);
        monthWheel.setShadowsHeight(1.1f);
        monthWheel.addChangingListener(changeListener);

        mute = monthWheel.isSoundEffectsEnabled();
        monthWheel.setSoundEffectsEnabled(false);
        // This must follow the year wheel setup because the month list depends on the selected
        // year.
        updateMonthWheel(false);
        monthWheel.setSoundEffectsEnabled(mute);

        dayWheel = (WheelView) mainWheel.findViewById(R.id.day);
        dayWheel.setWheelBackground(R.drawable.wheel_bg_holo);
        dayWheel.setWheelForeground(R.drawable.wheel_val_holo);
        dayWheel.setShadowColor(0xE0F5F5F5, 0xA0F5F5F5, 0x60F5F5F5);
        dayWheel.setShadowsHeight(1.1f);
        dayWheel.addChangingListener(changeListener);

        mute = dayWheel.isSoundEffectsEnabled();
        dayWheel.setSoundEffectsEnabled(false);
        // This runs after the month wheel exists because the number of days depends on both the
        // year and the month.
        updateDayWheel(false);
        dayWheel.setSoundEffectsEnabled(mute);

        currentDateView.setText(formatDate(calendar));
        return mainWheel;
    }

    /**
     * 设置显示的时间
     * 
     * @param timeInMills
     *            要显示的时间值
     */
    public void setDate(long timeInMills) {
        // Replaces the calendar that onCreateView reads; it must be called before the view is
        // created for the wheels to start at this date.
        calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(timeInMills);
    }

    String formatDate(Calendar date) {
        return dateFormat.format(date.getTime());
    }

    /**
     * 根据年、月、日Wheel当前选中项生成日期
     * 
     * @return 选中的日期
     */
    final Calendar ensureState() {
        // Starts from a copy of calendar, so every field other than year, month and day keeps its
        // value.
        Calendar result = Calendar.getInstance(Locale.getDefault());
        result.setTimeInMillis(calendar.getTimeInMillis());

        result.set(Calendar.YEAR, yearAdapter.getValue(yearWheel.getCurrentItem()));
        // Calendar months are zero-based like the wheel index, so the month index is used
        // directly.
        result.set(Calendar.MONTH, monthWheel.getCurrentItem());
        // Day wheel index 0 is the 1st, hence the plus one.
        result.set(Calendar.DATE, dayWheel.getCurrentItem() + 1);
        return result;
    }

    /**
     * 更新月的Wheel
     */
    final void updateMonthWheel(boolean resetItem) {
        if (null == this.monthWheel) {
            return;
        }

        Activity ctx = getActivity();
        if (null == ctx || ctx.isFinishing()) {
            return;
        }

        String[] months = new DateFormatSymbols().getShortMonths();
        // The first build has no adapter yet and uses selectedMonth; later rebuilds keep whatever
        // month the wheel currently shows.
        int currentItem = selectedMonth;
        if (monthWheel.getViewAdapter() != null) {
            currentItem = monthWheel.getCurrentItem();
        }
        // In a past year all twelve months are offered; copying twelve names trims the array,
        // which DateFormatSymbols returns with thirteen slots.
        if (yearAdapter.getValue(yearWheel.getCurrentItem()) < currentYear) {
            String[] newMonths = new String[12];
            System.arraycopy(months, 0, newMonths, 0, newMonths.length);
            months = newMonths;

            monthWheel.setViewAdapter(new DateStringAdapter(this, ctx, months, currentItem));
            monthWheel.setCurrentItem(currentItem);
        } else {
            // In the current year only months up to today's are kept. If today is in April
            // (currentMonth 3), the list has 4 names and a wheel on index 9 is pulled back to 3.
            String[] newMonths = new String[currentMonth + 1];
            System.arraycopy(months, 0, newMonths, 0, newMonths.length);
            months = newMonths;
            currentItem = Math.min(currentItem, currentMonth);
            monthWheel.setViewAdapter(new DateStringAdapter(this, ctx, months, currentItem));
        }
        // resetItem is passed through to the wheel; onCreateView passes false.
        monthWheel.setCurrentItem(currentItem, resetItem);

    }

    /**
     * 更新选择的天
     */
    final void updateDayWheel(boolean resetItem) {
        if (null == dayWheel) {
            return;
        }
        Activity ctx = getActivity();
        if (null == ctx || ctx.isFinishing()) {
            return;
        }

        // Day wheel indexes are zero-based, so day 15 is index 14.
        int currentItem = selectedDay - 1;
        if (dayWheel.getViewAdapter() != null) {
            currentItem = dayWheel.getCurrentItem();
        }

        int year = yearAdapter.getValue(yearWheel.getCurrentItem());
        int month = monthWheel.getCurrentItem();

        // Any month of an earlier year, or an earlier month of this year, gets its full length;
        // only today's month is cut off at today.
        if (year < currentYear || month < currentMonth) {
            // an earlier month: all days of that month
            Calendar tmp = Calendar.getInstance(Locale.getDefault());
            // The day is set to 1 before the year and month, so a date such as the 31st cannot
            // roll over into the next month when February is chosen.
            tmp.set(Calendar.DAY_OF_MONTH, 1);
            tmp.set(Calendar.YEAR, year);
            tmp.set(Calendar.MONTH, month);

            int maxDays = tmp.getActualMaximum(Calendar.DAY_OF_MONTH);
            // For example, February 2020 has 29 days, so a wheel left on index 30 drops to 28.
            currentItem = Math.min(maxDays - 1, currentItem);

            dayWheel.setViewAdapter(new DateNumberAdapter(this, ctx, 1, maxDays, currentItem));
        } else {
            // the current month: days up to today
            currentItem = Math.min(currentDay - 1, currentItem);
            // If today is the 15th, the wheel shows days 1 to 15 and any later index is pulled
            // back to 14.
            dayWheel.setViewAdapter(new DateNumberAdapter(this, ctx, 1, currentDay, currentItem));
        }
        dayWheel.setCurrentItem(currentItem, resetItem);
    }

    @Override
    public void setPanelVisible(boolean isShow) {
        // do nothing
    }

    @Override
    public void showToolBar() {
        ToolBar bar = getToolBar();
        if (null != bar) {
            // The title is set only when the proxy's activity is available.
            Context context = getProxy().getActivity();
            if (null != context) {
                bar.setTitle(context.getResources().getString(R.string.toolbar_choose_date));
            }
            bar.setBarVisible(false);
            bar.setHideButtonVisible(false);
            bar.selectItemsByType(getType());
        }
    }

    @Override
    public void hideToolBar() {
        // 隐藏前提交当前选择的日期
        onSetup();

        ToolBar toolbar = getToolBar();
        if (toolbar != null) {
            toolbar.clearItemsByType(getType());
        }
    }

    @Override
    public void onSetup() {
        PanelCallback listener = getListener();
        if (null == listener) {
            return;
        }
        // Reports code 0 with the date built from the wheels; with no listener, nothing is sent.
        listener.onResult(this, 0, ensureState().getTimeInMillis());
    }
}
