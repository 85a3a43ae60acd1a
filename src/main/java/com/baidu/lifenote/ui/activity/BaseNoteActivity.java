/*
 * Base for note screens that keeps them informed of note, sync, note type and storage changes.
 * onCreate registers an in-process receiver for the note and sync actions and a system receiver
 * for SD card mount and eject, and onDestroy unregisters both. Subclasses must implement
 * handleSyncEvent and may override handleSDCardEvent. The createNotesHelper variants fetch a
 * NoteHelper for the application context, set a NoteSorter(4), and then load either everything,
 * one note by guid, or a type-filtered set.
 */
package com.baidu.lifenote.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.helper.NoteSorter;

/**
 * 便签Activity
 */
public abstract class BaseNoteActivity extends BaseLockableActivity {
    /**
     * These guard the two unregister methods so each unregistration runs under its own lock.
     */
    Object syncLock = new Object();
    Object sdCardLock = new Object();

    protected boolean receiverRegistered = true;
    /**
     * Both receivers are built per activity instance and hold a reference to it.
     */
    private BaseNoteSyncReceiver noteSyncReceiver = new BaseNoteSyncReceiver(this);
    private BroadcastReceiver sdCardReceiver = new SDCardEventReceiver(this);

    /**
     * 创建便签帮助类
     *
     * @return 便签帮助类
     */
    protected NoteHelper createNotesHelper() {
        // The helper is obtained with the application context rather than the activity.
        NoteHelper helper = NoteHelper.getNoteHelper(getApplicationContext());
        helper.setSorter(new NoteSorter(4));
        helper.reload();
        return helper;
    }

    protected NoteHelper createNotesHelper(String guid) {
        NoteHelper helper = NoteHelper.getNoteHelper(getApplicationContext());
        helper.setSorter(new NoteSorter(4));
        // Unlike the other two factories, this one selects a single note by guid instead of
        // calling reload.
        helper.selectByGuid(guid);
        return helper;
    }

    protected NoteHelper createNotesHelperByFliter(String type) {
        NoteHelper helper = NoteHelper.getNoteHelper(getApplicationContext());
        helper.setSorter(new NoteSorter(4));
        // A blank type sets no key source, so this loads like createNotesHelper().
        if (!StringUtils.isBlank(type)) {
            helper.setKeySource(helper.createKeySource(type));
        }
        helper.reload();
        return helper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // unregisterNoteSyncReceiver only unregisters while this flag is true.
        receiverRegistered = true;

        registerNoteSyncReceiver(noteSyncReceiver);
        registerSDCardReceiver(sdCardReceiver);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registrations in onCreate and happens before the base
        // classes tear down.
        unregisterNoteSyncReceiver();
        unregisterSDCardReceiver();

        super.onDestroy();
    }

    protected abstract boolean handleSyncEvent(Context context, Intent intent);

    /**
     * 注册同步广播
     *
     * @param receiver 广播接收器
     */
    protected void registerNoteSyncReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // 便签变动
        filter.addAction("com.baidu.lifenote.action.REFRESH_NOTE");
        filter.addAction("com.baidu.lifenote.action.SAVE_NOTE_DONE");
        filter.addAction("com.baidu.lifenote.action.DELETE_NOTE_START");
        filter.addAction("com.baidu.lifenote.action.DELETE_NOTE_DONE");

        filter.addAction("com.baidu.lifenote.action.SYNC_STARTED");
        filter.addAction("com.baidu.lifenote.action.SYNC_DONE");

        filter.addAction("com.baidu.lifenote.action.SYNC_PLUGIN_DATA_DONE");

        filter.addAction("com.baidu.lifenote.action.NOTE_TYPE_CREATE_DONE");
        filter.addAction("com.baidu.lifenote.action.NOTE_TYPE_UPDATE_DONE");
        filter.addAction("com.baidu.lifenote.action.NOTE_TYPE_DELETE_DONE");

        // LocalBroadcastManager delivers only in-process broadcasts sent through it, so these
        // actions must be sent the same way to reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * 取消注册同步广播
     */
    protected void unregisterNoteSyncReceiver() {
        synchronized (syncLock) {
            if(noteSyncReceiver!= null && receiverRegistered){
                LocalBroadcastManager.getInstance(this).unregisterReceiver(noteSyncReceiver);
            }
        }
    }

    protected void registerSDCardReceiver(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        // 监听SD卡插拔
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media mount and eject intents carry file: URI data, and a filter without this scheme
        // would not match them.
        filter.addDataScheme("file");

        // Unlike the note receiver, this one is registered with the Context, so it receives system
        // broadcasts.
        registerReceiver(receiver, filter);
    }

    protected void unregisterSDCardReceiver() {
        synchronized (sdCardLock) {
            if(sdCardReceiver != null) {
                unregisterReceiver(sdCardReceiver);
            }
        }
    }

    public boolean isSDCardRemoved(String action) {
        // Only ACTION_MEDIA_EJECT counts as removal, so MOUNTED returns false; action must be
        // non-null.
        return action.equals(Intent.ACTION_MEDIA_EJECT);
    }

    /**
     * Default no-op for subclasses that react to storage changes.
     */
    protected void handleSDCardEvent(Context context, Intent intent) {
    }
}
