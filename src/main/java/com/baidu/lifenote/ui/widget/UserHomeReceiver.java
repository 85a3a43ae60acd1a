/*
 * On any broadcast, zeroes filterCount and noteTypeCount before refreshFilterItems runs, then
 * notifies the adapter so the list redraws.
 */
package com.baidu.lifenote.ui.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class UserHomeReceiver extends BroadcastReceiver {

    final UserHomeView view;


    UserHomeReceiver(UserHomeView view) {
        this.view = view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        view.filterCount = 0;
        view.noteTypeCount = 0;
        view.refreshFilterItems();
        view.adapter.notifyDataSetChanged();
    }
}
