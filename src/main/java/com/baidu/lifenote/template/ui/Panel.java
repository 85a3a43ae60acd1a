/*
 * Base fragment for the panels. Type, proxy, data, title, back flag, toolbar and listener live in
 * one PanelConfig that every accessor creates on first use, so getters return null, false or 0
 * until set. Fragment transactions go through commitOrQueue, which commits at once or, after the
 * activity saved its state, queues them for onResume. Attaching and detaching call the subclass
 * showToolBar and hideToolBar hooks, and a launching flag is raised when an activity is started
 * and cleared on resume or in onLaunchResult.
 */
package com.baidu.lifenote.template.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.template.items.ItemSource;
import com.baidu.lifenote.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class Panel extends Fragment {
    private static final String TAG = Panel.class.getSimpleName();
    private PanelConfig config;

    /**
     * Transactions held back while the activity's state was saved; onResume commits them and then
     * empties the list.
     */
    protected List<FragmentTransaction> pendingTransactions = new ArrayList<FragmentTransaction>();

    private boolean launching;

    public boolean isLaunching() {
        return launching;
    }

    public abstract void setPanelVisible(boolean visible);

    @Override
    public void onResume() {
        super.onResume();
        // Each queued transaction is tried once; one failing with IllegalStateException is logged
        // and dropped, and the list is cleared either way.
        for (FragmentTransaction transaction : pendingTransactions) {
            try {
                transaction.commit();
            } catch (IllegalStateException e) {
                NoteLog.debug(TAG, "IllegalStateException");
            }
        }
        pendingTransactions.clear();
        launching = false;
    }

    /**
     * Lazily creates the config so each setter and getter can run before any other was called.
     */
    private void ensureState() {
        if (config == null) {
            config = new PanelConfig();
        }
    }

    public void setType(PanelType type) {
        ensureState();
        this.config.panelType = type;
    }

    public void setProxy(PanelProxy panelProxy) {
        ensureState();
        this.config.proxy = panelProxy;
    }

    public void setData(ItemSource source) {
        ensureState();
        this.config.panelData = source;
    }

    public void setTitle(String title) {
        ensureState();
        this.config.title = title;
    }

    /**
     * The back flag is kept in the config's showToolBar field and read back by isBackVisible.
     */
    public void setBackVisible(boolean visible) {
        ensureState();
        this.config.showToolBar = visible;
    }

    public void setToolBar(ToolBar toolBar) {
        ensureState();
        this.config.toolBar = toolBar;
    }

    public void setListener(PanelCallback callback) {
        ensureState();
        this.config.resultListener = callback;
    }

    /**
     * Returns true whenever a proxy exists, whatever the proxy's own resize reports; without a
     * proxy nothing is resized.
     */
    public boolean resizeTo(int height) {
        boolean isAdjustable = false;
        ensureState();
        if (config.proxy != null) {
            config.proxy.resizeTo(height);
            isAdjustable = true;

        }
        return isAdjustable;
    }

    public abstract void showToolBar();

    public abstract void hideToolBar();

    public PanelType getType() {
        ensureState();
        return this.config.panelType;
    }

    public PanelProxy getProxy() {
        ensureState();
        return this.config.proxy;
    }

    public ItemSource getData() {
        ensureState();
        return this.config.panelData;
    }

    public String getTitle() {
        ensureState();
        return this.config.title;
    }

    public boolean isBackVisible() {
        ensureState();
        return this.config.showToolBar;
    }

    public ToolBar getToolBar() {
        ensureState();
        return this.config.toolBar;
    }

    public PanelCallback getListener() {
        ensureState();
        return this.config.resultListener;
    }

    public int getHeight() {
        ensureState();
        // Without a proxy the height is 0.
        return config.proxy != null ? config.proxy.getHeight() : 0;
    }

    public abstract void onSetup();

    public void commitOrQueue(FragmentTransaction fragmentTransaction) {
        // Requires the host activity to be a BaseActivity. Committing after state was saved would
        // throw, so the transaction is queued for onResume instead.
        if (!((BaseActivity) getActivity()).isInstanceStateSaved()) {
            try {
                fragmentTransaction.commit();
            } catch (IllegalStateException e) {
                NoteLog.debug(TAG, "IllegalStateException");
            }
            if (Config.enabled) NoteLog.debug(TAG, "commit FragmentTransaction just now");
        } else {
            pendingTransactions.add(fragmentTransaction);
            if (Config.enabled) NoteLog.debug(TAG, "commit FragmentTransaction later");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Config.enabled) NoteLog.info(TAG, "Panel onAttach: " + this.getClass().getSimpleName());
        // Runs the subclass hook from here, which is before a subclass's own onAttach code that
        // follows its super call.
        showToolBar();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (Config.enabled) NoteLog.info(TAG, "Panel onDetach: " + this.getClass().getSimpleName());
        hideToolBar();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Unlike startActivityForResult, a missing target is not caught here.
        launching = true;
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
            ((BaseActivity) getActivity()).setUserAction(false);
            launching = true;
        } catch (ActivityNotFoundException e) {
            if (Config.enabled) {
                e.printStackTrace();
            }
            // show tips
            Context context = getActivity();
            // If the fragment is already detached there is no context and no tip is shown.
            if (context != null) {
                Resources resources = context.getResources();
                Toast.makeText(context, resources.getString(R.string.load_fail), Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    public void onLaunchResult(Context context, int requestCode, int resultCode, Intent data) {
        launching = false;
    }
}
