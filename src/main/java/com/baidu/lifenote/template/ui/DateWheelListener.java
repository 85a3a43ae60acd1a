/*
 * Reacts to any of the date panel's three wheels turning by refreshing the dependent wheels and
 * the date text, reading the panel's wheel fields directly.
 */
package com.baidu.lifenote.template.ui;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * 滚轮改变监听器
 *
 */
class DateWheelListener implements OnWheelChangedListener {

    final DatePanel panel;

    DateWheelListener(DatePanel panel) {
        this.panel = panel;
    }

    /**
     * 当它们的任意一个滚动了之后，应该更新日期的样式
     * 
     * 因为应该先更新当前滚轮的样式，因此改变后，应该按照先更新月份选择器、
     * 再更新日期选择器和更新标题的顺序来进行
     * 
     * @see
     * OnWheelChangedListener#onChanged(kankan.wheel.widget.WheelView, int, int)
     */
    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        // Changes that fire before all three wheels exist are ignored.
        if (panel.yearWheel == null ||
            panel.monthWheel == null ||
            panel.dayWheel == null) {
            return;
        }

        if (wheel == panel.yearWheel) {
            panel.updateMonthWheel(true);
        }

        // Any wheel other than the day wheel refreshes the day wheel, so a year change updates
        // both month and day, and a month change updates only day.
        if (wheel != panel.dayWheel) {
            panel.updateDayWheel(true);
        }

        // The date text is refreshed last, from the value ensureState returns once the wheels have
        // been updated.
        panel.currentDateView.setText(panel.formatDate(panel.ensureState()));

    }
}
