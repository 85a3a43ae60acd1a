/*
 * Saves a checkbox's checked state to StatisticPrefs under "statistic_user_exp_project" on every
 * change. The activity reference only supplies the context for the preferences lookup.
 */
package com.baidu.lifenote.ui.activity;

import android.widget.CompoundButton;

import com.baidu.lifenote.statistic.StatisticPrefs;

class ContentExpCheckListener implements CompoundButton.OnCheckedChangeListener {
    
    final ContentActivity activity;
    
    ContentExpCheckListener(ContentActivity activity) {
        this.activity = activity;
    }
    
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        StatisticPrefs.getInstance(activity).putBoolean("statistic_user_exp_project",
                isChecked);
    }
    
}
