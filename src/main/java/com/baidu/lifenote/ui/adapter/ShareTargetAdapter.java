/*
 * Resolves the share intent once in the constructor and keeps the matching activities in a list;
 * getCount, getView and onItemClick all index that same list by position. One instance serves as
 * both the adapter and the item click listener.
 */
package com.baidu.lifenote.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities of other apps that take the share intent, shown as icon and label cells. A click
 * hands the intent to the chosen one and closes the share screen.
 */
public class ShareTargetAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private Activity activity;

    private Intent intent;

    /**
     * Filled only in the constructor, so the shown cells never change afterwards.
     */
    private List<ResolveInfo> targets = new ArrayList<ResolveInfo>();

    public ShareTargetAdapter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
        PackageManager pm = activity.getPackageManager();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            // This app's own share screen is not offered as a target.
            if (!activity.getPackageName().equals(info.activityInfo.packageName)) {
                targets.add(info);
            }
        }
    }

    /**
     * False when no other app accepts the intent, which lets the caller react to an empty choice.
     */
    public boolean hasTargets() {
        return !targets.isEmpty();
    }

    @Override
    public int getCount() {
        return targets.size();
    }

    @Override
    public Object getItem(int position) {
        return targets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is; only a newly created one has its gravity set to
        // centred.
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(activity);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        ResolveInfo info = targets.get(position);
        PackageManager pm = activity.getPackageManager();
        cell.setText(info.loadLabel(pm));
        // The icon is the top compound drawable, so it sits above the label.
        cell.setCompoundDrawablesWithIntrinsicBounds(null, info.loadIcon(pm), null, null);
        return cell;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ResolveInfo info = targets.get(position);
        // The explicit component is set on a copy, which leaves the stored intent implicit for
        // later clicks.
        Intent target = new Intent(intent);
        target.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        activity.startActivity(target);
        activity.finish();
    }
}
