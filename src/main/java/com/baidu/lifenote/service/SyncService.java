/*
 * Keeps a local note database in step with a remote store, and fetches note contents and
 * attachment files on demand. Static helpers build action intents and start the service. onStart
 * wraps each intent in a message for a handler on a background HandlerThread, while cancel
 * requests are handled at once in onStartCommand. For a full sync, onHandleIntent checks
 * preconditions and then runs performSync, which copies dirty local rows into tb_* mirror tables,
 * uploads them, pulls remote changes, commits, purges deleted rows and may download everything; a
 * numeric result goes out in a SYNC_DONE local broadcast. Static flags and two volatile
 * DownloadState fields are shared between callers' threads and the worker: blocking helpers sleep
 * in 50 ms steps until the worker moves a state off DOWNLOADING, and sync steps poll a cancelled
 * flag.
 */
package com.baidu.lifenote.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.bsfs.AuthFailException;
import com.baidu.lifenote.client.CancellableClient;
import com.baidu.lifenote.client.SyncManager;
import com.baidu.lifenote.client.UpdateEntity;
import com.baidu.lifenote.client.UpdateEntity.OperationType;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.common.NetworkUtil;
import com.baidu.lifenote.common.NetworkUtil.NetworkType;
import com.baidu.lifenote.provider.NoteContents;
import com.baidu.lifenote.provider.NoteDbHelper;
import com.baidu.lifenote.provider.NoteTypes;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.provider.Resources;
import com.baidu.lifenote.provider.TbNoteTypes;
import com.baidu.lifenote.provider.TbNotes;
import com.baidu.lifenote.provider.TbResources;
import com.baidu.lifenote.provider.TbTags;
import com.baidu.lifenote.provider.Tags;
import com.baidu.lifenote.ui.helper.ResourceManager.DownloadItem;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.PreferenceManager;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.ServerConfig;
import com.baidu.lifenote.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends Service directly but works like an intent queue: onCreate starts a worker thread,
 * onStart turns intents into handler messages, and the cancel action skips the queue. onBind
 * returns null, so the service can't be bound and is driven only through startService calls such
 * as those made by the static helpers below.
 */
public class SyncService extends Service {
    public static final String TAG = SyncService.class.getSimpleName();
    
    /**
     * Progress of one on-demand download. A caller moves a state from IDLE to DOWNLOADING. When
     * its work ends, the worker moves it to SUCCESSED or FAILED, or to IDLE for batch downloads.
     * The waiting caller then puts it back to IDLE.
     */
    public enum DownloadState {
        IDLE,
        DOWNLOADING,
        SUCCESSED,
        FAILED
    }
    
    /**
     * Used only to name the worker thread, for example "IntentService[SyncService]" with the
     * default constructor.
     */
    private String serviceName;
    
    /**
     * True while doSync runs. The download helpers wait for it to turn false before checking local
     * data, and cancelSync(context, true) waits on it.
     */
    private static boolean syncing = false;
    /**
     * Polled between and inside sync steps; once it is set, the steps return result 2. Every
     * SYNC_FULL clears it when handling begins, so a cancel only stops the sync that is running,
     * or one that starts before the flag is cleared.
     */
    private static boolean cancelled = false;
    /**
     * Raised around applyUpdates and purgeInactive, the stretches that write local tables, and
     * cancelSync(context, false) waits on it. These three booleans are read and written only
     * through synchronized static accessors, so they share the class monitor.
     */
    private static boolean downloading = false;
    /**
     * Volatile because a caller thread spins on these fields while the worker thread writes them.
     * The IDLE-to-DOWNLOADING claim happens inside synchronized(SyncService.class), the same
     * monitor the static accessors use, so two callers can't both claim the same state.
     */
    private static volatile DownloadState contentState = DownloadState.IDLE;
    private static volatile DownloadState resourceState = DownloadState.IDLE;
    
    /**
     * Merge strategy given to the full-sync client. uploadChanges lends it the entity list only
     * while the upload runs.
     */
    private NoteMergeStrategy syncListener;
    /**
     * Client for the current piece of work. It is created per intent and set to null when the work
     * ends. The cancel path in onStartCommand uses it to abort transfers that are in progress.
     */
    private SyncManager noteClient;

    private CancellableClient syncTask;
    
    /**
     * Both are assigned in onCreate and read by onStart and onDestroy; volatile makes the assigned
     * values visible to whichever thread reads them.
     */
    private volatile ServiceHandler serviceHandler;
    private volatile Looper looper;

    /**
     * Reset to false at the start of each full sync and reported as sync_database_updated in
     * SYNC_DONE. It is package-private, so other classes in this package can set it.
     */
    boolean databaseUpdated;
    
    public SyncService() {
        this(TAG);
    }
    
    /**
     * The platform instantiates the service through the no-argument constructor. This one lets a
     * name other than TAG label the worker thread.
     */
    public SyncService(String name) {
        this.syncListener = new NoteMergeStrategy(this);
        this.serviceName = name;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // The handler below is bound to this thread's looper, so its messages are processed here
        // one at a time in queue order, off the main thread.
        HandlerThread thread = 
                new HandlerThread("IntentService[" + serviceName + "]");
        thread.start();

        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(this, looper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Runs on the main thread for every start except SYNC_CANCEL, which never reaches
        // super.onStartCommand. Full-sync messages get what=1 so that onStartCommand can remove
        // queued ones. Every other action keeps what=0 and is never removed.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        if ("com.baidu.lifenote.action.SYNC_FULL".equals(intent.getAction())) {
            msg.what = 1;
        }
        serviceHandler.sendMessage(msg);   
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread and not queued, because the worker thread is
        // busy with the sync it should stop. Queued full syncs are dropped first, then the running
        // sync is interrupted through its clients. cancelSync sets the cancelled flag before it
        // sends this intent.
        if ("com.baidu.lifenote.action.SYNC_CANCEL".equals(intent.getAction())) {
            serviceHandler.removeMessages(1);
            if (isSyncing()) {
                if (syncTask != null) {
                    syncTask.cancel();
                }
                if (noteClient != null) {
                    noteClient.cancelAll();
                }
            }
        } else {
            if ("com.baidu.lifenote.action.SYNC_FULL".equals(intent.getAction())) {
                // Removing queued full syncs before queueing the new one merges bursts: three
                // SYNC_FULL starts during a running sync leave only one further sync waiting.
                serviceHandler.removeMessages(1);
            }
            
            // Service.onStartCommand calls onStart, which queues the intent; the value it returns
            // is ignored in favour of the one below.
            super.onStartCommand(intent, flags, startId);
        }
        
        // Not sticky: if the process is killed, the platform does not restart the service to redo
        // pending work; a new startService call is needed.
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
        // Stops the worker looper; messages still in its queue are not processed.
        looper.quit();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    public synchronized static boolean isSyncing() {
        return syncing;
    }
    
    private synchronized static void setSyncing(boolean flag) {
        syncing = flag;
    }
    
    private synchronized static boolean isCancelled() {
        return cancelled;
    }
    
    private synchronized static void setCancelled(boolean flag) {
        cancelled = flag;
    }

    private synchronized static boolean isDownloading() {
        return downloading;
    }
    
    private synchronized static void setDownloading(boolean flag) {
        downloading = flag;
    }
    
    /**
     * True from the moment a batch or single resource download claims the state until the worker
     * or the waiting caller resets resourceState.
     */
    public static boolean isDownloadingResource() {
        return resourceState == DownloadState.DOWNLOADING;
    }
    
    /**
     * Asks the running sync to stop and blocks the caller until the chosen phase ends. With
     * syncSignal true it waits for the whole sync through the syncing flag; otherwise it waits
     * only until the local table writes in applyUpdates or purgeInactive stop. It polls every 50
     * ms.
     */
    public static void cancelSync(Context context, boolean syncSignal) {
        // Set before the intent is sent, so steps that check isCancelled stop even before
        // onStartCommand runs.
        setCancelled(true);
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction("com.baidu.lifenote.action.SYNC_CANCEL");
        context.startService(intent);
            
        if (syncSignal) {
            while (isSyncing()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    if (Config.enabled) {
                        NoteLog.formattedError(TAG, 
                                "Error : cancelSync sync1 " , e);
                    }
                }
            }
        } else {
            while (isDownloading()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    if (Config.enabled) {
                        NoteLog.formattedError(TAG, 
                                "Error : cancelSync sync2 " , e);
                    }
                }
            }
        }
    }
    
    /**
     * Blocks the caller until the note's content row exists or the download attempt ends, and
     * returns whether the row exists afterwards. It returns false at once when there is no network
     * or when another content download holds contentState. It returns true with no transfer when
     * the row is already present.
     */
    public static boolean downloadNoteContent(Context context, String noteId, String contentHash) {
        boolean isExisted = false;
        if (NetworkUtil.isNetworkConnected(context)) {
            synchronized (SyncService.class) {
                if (contentState != DownloadState.IDLE) {
                    return false;
                }
                
                contentState = DownloadState.DOWNLOADING;
            }
            // The local check below is made only after any running sync has finished, so content
            // written by that sync is seen.
            while (isSyncing()) {
                try {
                    // wait for the running sync to finish
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    if (Config.enabled) {
                        NoteLog.formattedError(TAG, "Error : Stop sync", e);
                    }
                }
            }
            
            isExisted = hasNoteContent(context, noteId);
            if (isExisted) {
                contentState = DownloadState.IDLE;
            } else {
                // A remote path that names a row set, not a file. For noteId abc it is
                // tb_notescontents/?note_guid=abc with the platform separator, and the worker
                // passes it to pullRemotePath.
                String filePath = "tb_notescontents" + File.separator + "?note_guid=" + noteId;

                Intent intent = new Intent(context, SyncService.class);
                intent.setAction("com.baidu.lifenote.action.DOWNLOAD_CONTENT");
                intent.putExtra("file_path", filePath);
                intent.putExtra("note_guid", noteId);
                intent.putExtra("hash_code", contentHash);
                context.startService(intent);
                
                // The worker's DOWNLOAD_CONTENT branch sets contentState to SUCCESSED or FAILED in
                // its finally block, which ends this loop. The outcome itself is not read; the row
                // check below decides the result.
                while (contentState == DownloadState.DOWNLOADING) {
                    try {
                        if (Config.enabled) {
                            NoteLog.debug(TAG, "Sleep to wait download");
                        }
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        if (Config.enabled) {
                            NoteLog.formattedError(TAG, "Error : downloadNoteContent", e);
                        }
                    }
                }
                
                // The waiting caller puts the state back to IDLE, which frees it for the next
                // content download.
                contentState = DownloadState.IDLE;
                
                isExisted = hasNoteContent(context, noteId);
            }
        }
        return isExisted;
    }
    
    public static boolean downloadNoteResource(Context context, String noteId, String md5) {       
        // Single-file variant. See downloadFile for how it blocks and what it returns.
        return downloadFile(context, noteId, md5, true);
    }
    
    /**
     * Queues one batch download for all items and returns without waiting; a null or empty list
     * queues nothing. Each item becomes notes/<bucket path of note>/<data file name of hash>.
     * resourceState is set to DOWNLOADING directly, and the worker's DOWNLOAD_RESOURCES branch
     * resets it to IDLE. Until then, single downloads through downloadFile return false.
     */
    public static void downloadNoteResource(Context context, ArrayList<DownloadItem> downloads) {
        if (downloads != null) {
            
            ArrayList<String> filePaths = new ArrayList<String>();
            for (DownloadItem downloadItem : downloads) {
                String noteId = downloadItem.getNoteGuid();
                String md5 = downloadItem.getFileHash();
                
                String filePath = getNotePath(noteId) + File.separator + StorageUtils.toDataFileName(md5);
                
                filePaths.add(filePath);
            }
            
            if (filePaths.size() > 0) {
                resourceState = DownloadState.DOWNLOADING;
                Intent intent = new Intent(context, SyncService.class);
                intent.setAction("com.baidu.lifenote.action.DOWNLOAD_RESOURCES");
                intent.putStringArrayListExtra("file_path", filePaths);
                // The items travel with the intent so that the DOWNLOAD_RESOURCE_DONE broadcast
                // can echo them back to listeners.
                intent.putParcelableArrayListExtra(
                        "download_items", 
                        downloads);
                context.startService(intent);
            }
        }
    }
    
    /**
     * A plain full sync with no sync_type extra, so the worker reads type 0. That type must pass
     * every precondition except the Wi-Fi rule, which is for type 2 only.
     */
    public static void startSync(Context context) {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction("com.baidu.lifenote.action.SYNC_FULL");
        context.startService(intent);
    }
    
    /**
     * Type 1 is the only type allowed to run on 2G. Removing the disable timestamp first means
     * isSyncDisabled returns false when this sync is checked.
     */
    public static void startSyncManually(Context context) {
        // reset sync disable time
        PreferenceStore pref = PreferenceStore.getInstance(context);
        pref.remove("sync_disable_timestamp");
        
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction("com.baidu.lifenote.action.SYNC_FULL");
        intent.putExtra(
                "sync_type", 
                1);
        context.startService(intent);
    }
    
    /**
     * Re-arms the periodic background sync. Any alarm using the same PendingIntent is cancelled
     * first. For a logged-in user, a repeating RTC alarm then starts now and fires every
     * sync_interval ms (default 900000, which is 15 minutes). For a logged-out user or a negative
     * interval, the alarm stays cancelled. RTC alarms don't wake the device, so one due while it
     * sleeps is delivered when it wakes.
     */
    public static void setSyncAlarm(Context context) {
        PreferenceStore pref = PreferenceStore.getInstance(context);
        
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction("com.baidu.lifenote.action.SYNC_FULL");
        intent.putExtra(
                "sync_type", 
                2);
        
        // PendingIntent matching ignores extras, so this is the same PendingIntent that
        // cancelSyncAlarm builds without sync_type. FLAG_UPDATE_CURRENT replaces the extras of an
        // existing one with sync_type.
        PendingIntent sender = 
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        if (sender != null) {
            // Lookup with flags 0 returns the same PendingIntent, because extras are not compared,
            // so this cancels the alarm set by an earlier call.
            am.cancel(PendingIntent.getService(context, 0, intent, 0));
        }

        // user_id defaults to the literal "unlogin", which is also the value compared against to
        // mean that no user is logged in.
        String userId = pref.getString(
                "user_id", 
                "unlogin");
        if (!"unlogin".equals(userId)) {
            long interval = 
                    pref.getLong(
                            "sync_interval", 
                            900000L);
            
            // A negative sync_interval turns periodic sync off.
            if (interval >= 0) {
                am.setRepeating(              
                        AlarmManager.RTC,
                        System.currentTimeMillis(),
                        interval,
                        sender);
            }
        }
    }
    
    public static void cancelSyncAlarm(Context context) {
        // Built to match setSyncAlarm's PendingIntent (same component, same action, request code
        // 0), so that alarm is cancelled even though this intent carries no sync_type extra.
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction("com.baidu.lifenote.action.SYNC_FULL");
        
        PendingIntent sender = 
                PendingIntent.getService(context, 0, intent, 0);
        if (sender != null) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.cancel(sender);
        }
    }
    
    /**
     * Any positive sync_disable_timestamp disables sync; the value is never compared with the
     * current time. Every sync type is checked against it, and startSyncManually removes the key
     * before queueing.
     */
    public boolean isSyncDisabled() {
        PreferenceStore pref = PreferenceStore.getInstance(this);
        
        long now = pref.getLong("sync_disable_timestamp", 0L);
        
        return now > 0 ? true : false;
    }
    
    /**
     * Dispatches worker-side work on the intent action; actions not named here do nothing. A
     * SYNC_FULL sends SYNC_STARTED, then SYNC_DONE with sync_type and a sync_result code. The
     * codes are 0 success, 1 step failure, 2 cancelled, 4 disabled, 5 no network, 6 alarm sync off
     * Wi-Fi, 7 non-manual sync on 2G, 8 storage unavailable, 9 not logged in, 10 client creation
     * failed and 11 authentication failure. Download actions report 0 or 1.
     */
    protected void onHandleIntent(Intent intent) {
        NetworkType netType;
        boolean result = false;
        
        String action = intent.getAction();
        if ("com.baidu.lifenote.action.SYNC_FULL".equals(action)) {
            int syncType;
            int errorType;
            
            // Cleared for each sync, so a cancel aimed at an earlier sync does not stop this one.
            setCancelled(false);
            
            // Defaults to 0 for startSync. startSyncManually sends 1 and the alarm sends 2.
            syncType = intent.getIntExtra("sync_type", 0);
            
            Intent intentStart = new Intent("com.baidu.lifenote.action.SYNC_STARTED");
            intentStart.putExtra("sync_type", syncType);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentStart);
            
            if (checkPreconditions(syncType)) {
                databaseUpdated = false;
                // A client left over from an earlier intent is aborted and dropped before a new
                // one is made.
                if (noteClient != null) {
                    noteClient.cancelAll();
                    noteClient = null;
                    if (Config.enabled) {
                        NoteLog.error(TAG, "ACTION_SYNC_FULL note client is not null !!!!"); 
                    }
                }
                
                try {
                    noteClient = createNoteClient();
                    noteClient.setMergeStrategy(syncListener);
                    
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (Config.enabled) {
                        NoteLog.error(TAG, "Init note client failed!!!"); 
                    }
                    errorType = 10;
                    
                    Intent intentDone = new Intent("com.baidu.lifenote.action.SYNC_DONE");
                    intentDone.putExtra("sync_type", syncType);
                    intentDone.putExtra("sync_result", errorType);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intentDone);
                    return;
                }

                PreferenceStore pref = PreferenceStore.getInstance(this);
                // Start and finish times are stored around the sync, whether it succeeds, fails or
                // is cancelled.
                pref.putLong(
                        "last_sync_start_time", 
                        System.currentTimeMillis());
                
                setSyncing(true);
                // Code 11 comes from a step that caught AuthFailException; every other non-zero
                // code comes from the step results or from cancellation.
                errorType = doSync();
                setSyncing(false);
                // the user is not logged in any more
                if (11 == errorType) {
                    SyncManager.reset();
                }
                
                pref.putLong(
                        "last_sync_finish_time", 
                        System.currentTimeMillis());
                
                Intent intentDone = new Intent("com.baidu.lifenote.action.SYNC_DONE");
                intentDone.putExtra("sync_type", syncType);
                intentDone.putExtra("sync_result", errorType);
                intentDone.putExtra(
                        "sync_database_updated", 
                        databaseUpdated);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentDone);
                
                // Dropped so that the cancel path in onStartCommand no longer reaches it once the
                // sync is over.
                noteClient = null;
            }
        }
        else if ("com.baidu.lifenote.action.DOWNLOAD_CONTENT".equals(action)) {
            String filePath;

            netType = NetworkUtil.getNetworkType(this);
            // With no valid network, the transfer is skipped and result stays false, which is
            // still reported as a failure.
            result = (NetworkType.TYPE_INVALID != netType);
            
            try {
                if (result) {
                    if (noteClient != null) {
                        noteClient.cancelAll();
                        noteClient = null;
                        if (Config.enabled) {
                            NoteLog.error(TAG, "ACTION_DOWNLOAD_CONTENT note client is not null !!!!"); 
                        }
                    }
                    filePath = intent.getStringExtra("file_path");

                    noteClient = createNoteClient();
                    // A true return from the client counts as success. Any Throwable, caught
                    // below, counts as failure.
                    result = noteClient.pullRemotePath(filePath);
                    noteClient = null;
                }
            } catch (Throwable e) {
                result = false;
                if (Config.enabled) {
                    NoteLog.error(TAG, e.toString());
                }
            } finally {
                // Leaving DOWNLOADING here is what releases the wait loop in downloadNoteContent.
                // The broadcast goes out whether or not a caller is waiting.
                contentState = 
                        result ?
                        DownloadState.SUCCESSED :
                            DownloadState.FAILED;
                
                Intent intentDone = new Intent(
                        "com.baidu.lifenote.action.DOWNLOAD_CONTENT_DONE");
                intentDone.putExtra(
                        "sync_result", 
                        result ? 0 : 1);
                intentDone.putExtra("note_guid", 
                        intent.getStringExtra("note_guid"));
                intentDone.putExtra("hash_code", 
                        intent.getStringExtra("hash_code"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentDone);
            }
        }
        else if ("com.baidu.lifenote.action.DOWNLOAD_RESOURCE".equals(action)) {
            String filePath;
            
            netType = NetworkUtil.getNetworkType(this);
            result = (NetworkType.TYPE_INVALID != netType);
   
            try {
                if (result) {
                    if (noteClient != null) {
                        noteClient.cancelAll();
                        noteClient = null;
                        if (Config.enabled) {
                            NoteLog.error(TAG, "ACTION_DOWNLOAD_RESOURCE note client is not null !!!!"); 
                        }
                    }
                    filePath = intent.getStringExtra(
                            "file_path");
                    
                    noteClient = createNoteClient();
                    // A single resource is fetched with pullLocalPath, while note content uses
                    // pullRemotePath.
                    result = noteClient.pullLocalPath(filePath);
                    noteClient = null;
                }
            } catch (Throwable e) {
                result = false;
                if (Config.enabled) {
                    NoteLog.error(TAG, e.toString());
                }
            } finally {
                // Releases the wait loop in downloadFile, which then resets the state to IDLE
                // itself.
                resourceState = 
                        result ?
                        DownloadState.SUCCESSED :
                            DownloadState.FAILED;
      
                Intent intentDone = new Intent(
                        "com.baidu.lifenote.action.DOWNLOAD_RESOURCE_DONE");
                intentDone.putExtra(
                        "sync_result", 
                        result ? 0 : 1);
                intentDone.putExtra("note_guid", 
                        intent.getStringExtra("note_guid"));
                intentDone.putExtra("hash_code", 
                        intent.getStringExtra("hash_code"));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentDone);
            }
        }
        else if ("com.baidu.lifenote.action.DOWNLOAD_RESOURCES".equals(action)) {
            ArrayList<String> filePaths;
            
            netType = NetworkUtil.getNetworkType(this);
            result = (NetworkType.TYPE_INVALID != netType);
  
            try {
                if (result) {
                    if (noteClient != null) {
                        noteClient.cancelAll();
                        noteClient = null;
                        if (Config.enabled) {
                            NoteLog.error(TAG, "ACTION_DOWNLOAD_RESOURCES note client is not null !!!!"); 
                        }
                    }

                    filePaths = intent.getStringArrayListExtra("file_path");
                    
                    noteClient = createNoteClient();
                    // The whole batch is one client call, and its boolean is the result for every
                    // item.
                    result = noteClient.pushLocal(filePaths);
                    noteClient = null;
                }
            } catch (Throwable e) {
                result = false;
                if (Config.enabled) {
                    NoteLog.error(TAG, e.toString());
                }
            } finally {
                // Reset straight to IDLE, because no caller waits on a batch download.
                resourceState = DownloadState.IDLE;
     
                Intent intentDone = new Intent(
                        "com.baidu.lifenote.action.DOWNLOAD_RESOURCE_DONE");
                intentDone.putExtra(
                        "sync_result", 
                        result ? 0 : 1);
                // Echoes the items that downloadNoteResource sent, so listeners know which files
                // the result covers.
                ArrayList<DownloadItem> items = 
                        intent.getParcelableArrayListExtra(
                                "download_items");
                
                intentDone.putParcelableArrayListExtra(
                        "download_items", 
                        items);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intentDone);
            }
        }
    }
    
    private int doSync() {        
        return performSync();
    }

    /**
     * Runs the sync steps in a fixed order and stops at the first step that returns non-zero. A
     * failure seen after a cancel was requested is reported as 2, so a step cut short by cancel
     * reads as cancelled, not failed. Local edits are copied to the mirror and uploaded before
     * remote changes are pulled. Deleted rows are purged only after both client commits have
     * succeeded.
     */
    private int performSync() {
        int result = 0;
        
        if (isCancelled()) return 2;
        
        // step 0 : collect dirty notes
        result = collectDirtyNotes();
        if (result != 0) { 
            return isCancelled() ? 2 : result;
        }
        
        // step 1 : upload changes of notes collected from local database
        List<UpdateEntity> updateEntityList = new ArrayList<UpdateEntity>();
        result = uploadChanges(updateEntityList);
        if (result != 0) {
            return isCancelled() ? 2 : result;
        }

        // step 2 : collect dirty data except those of note
        result = collectDirtyResourcesAndTags();
        if (result != 0) { 
            return isCancelled() ? 2 : result;
        }
        
        // step 2.1 : collect dirty note types
        result = collectDirtyNoteTypes();
        if (result != 0) {
            return isCancelled() ? 2 : result;
        }
        
        // step 3 : pull updates of notes from remote database
        updateEntityList = new ArrayList<UpdateEntity>();
        result = fetchUpdates(updateEntityList);
        if (result != 0) {
            return isCancelled() ? 2 : result;
        }

        // step 4 : download updates of notes
        result = fetchMetadata();
        if (result != 0) {
            return isCancelled() ? 2 : result;
        }
        
        boolean migrated = false;
        
        // When the migration reports a change, fetchMetadata runs a second time after it; a
        // failure there ends the sync like any other step.
        migrated = PreferenceManager.migrateLegacyPreferences();
        if (migrated) {
            result = fetchMetadata();
            if (result != 0) {
                return isCancelled() ? 2 : result;
            }
        }
        
        // step 5 : commit remote directories
        result = fetchNoteIndex();
        if (result != 0) {
            return isCancelled() ? 2 : result;
        }

        // step 6 : delete those already marked as deleted 
        result = purgeInactive();
        if (result != 0) {
            return isCancelled() ? 2 : result;
        }
        
        boolean reloadConfig = false;
        // Example: with no migration and pulled paths notes/a and config/x, the second path starts
        // with config and preferences are reloaded. With no migration and no pulled entities, the
        // else branch leaves reloadConfig false. After a migration, preferences are always
        // reloaded.
        if (!migrated && updateEntityList.size() > 0) {
            for (UpdateEntity update : updateEntityList) {
                if (update.getPath().startsWith("config")) {
                    reloadConfig = true;
                    break;
                }
            }
        } else {
            reloadConfig = migrated;
        }
        
        if (reloadConfig) {
            PreferenceManager.getInstance(this).reload();
        }
        
        // step 7 : download contents of all notes
        boolean downloadAll = PreferenceStore.getInstance(this).getBoolean(
                "sync_note_all", 
                false);
        
        if (downloadAll) {
            result = syncAllNotes();
        } else {
            boolean downloadContents = PreferenceStore.getInstance(this).getBoolean(
                    "sync_note_contents", 
                    false);
            if (downloadContents) {
                result = syncNoteContents();
            }
        }
        
        // A cancel that arrives during the last step still turns a success into 2.
        return isCancelled() ?
                2 : result;
    }
    
    /**
     * Runs the checks in a fixed order; the first failure sends SYNC_DONE with its code and
     * returns false, so only one code is reported. Example: an alarm sync (type 2) on 2G fails the
     * Wi-Fi check with 6 before it reaches the 2G check. A plain sync (type 0) on 2G reaches the
     * 2G check and gets 7. A manual sync (type 1) on 2G passes both.
     */
    private boolean checkPreconditions(int syncType) {
        if (Config.enabled) {
            NoteLog.debug(TAG, "onHandleIntent sync type = " + syncType);
        }
        
        // 1 : check whether sync has been disabled
        if (isSyncDisabled()) {
            if (Config.enabled) {
                NoteLog.debug(TAG, "Sync Disabledddddddddddddd!");
            }
            
            Intent intent = new Intent("com.baidu.lifenote.action.SYNC_DONE");
            intent.putExtra("sync_type", syncType);
            intent.putExtra(
                    "sync_result", 
                    4);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return false;
        }
        
        // 1.1 : check storage available for now
        if (!StorageUtils.isStorageAvailable(this)) {
            Intent intent = new Intent("com.baidu.lifenote.action.SYNC_DONE");
            intent.putExtra("sync_type", syncType);
            intent.putExtra(
                    "sync_result", 
                    8);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return false;
        }
       
        // 2 : check network available for now
        if (!NetworkUtil.isNetworkConnected(this)) {
            Intent intent = new Intent("com.baidu.lifenote.action.SYNC_DONE");
            intent.putExtra("sync_type", syncType);
            intent.putExtra(
                    "sync_result", 
                    5);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return false;
        }
       
        // 3 : check user login status
        if (AccountUtil.isUnlogin(this)) {
            Intent intent = new Intent("com.baidu.lifenote.action.SYNC_DONE");
            intent.putExtra("sync_type", syncType);
            intent.putExtra(
                    "sync_result", 
                    9);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return false;
        }
        
        // 4 : alarm sync only runs on wifi
        if (2 == syncType) {
            NetworkType netType = NetworkUtil.getNetworkType(this);
            boolean isWifi = (netType == NetworkType.TYPE_WIFI ? true : false);
            
            if (!isWifi) {
                Intent intent = new Intent("com.baidu.lifenote.action.SYNC_DONE");
                intent.putExtra(
                        "sync_type", 
                        syncType);
                intent.putExtra(
                        "sync_result", 
                        6);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return false;
            }
        }
        
        // 5 : only manual sync runs on 2G
        if (1 != syncType) {
            NetworkType netType = NetworkUtil.getNetworkType(this) ;
            if (netType == NetworkType.TYPE_2G) {
                Intent intent = new Intent("com.baidu.lifenote.action.SYNC_DONE");
                intent.putExtra(
                        "sync_type", 
                        syncType);
                intent.putExtra(
                        "sync_result", 
                        7);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                return false;
            }
        }
      
        return true;
    }
    
    /**
     * Tags are collected before resources, and a non-zero result from tags skips resources.
     */
    private int collectDirtyResourcesAndTags() {
        int result = 0;
        
        // step 2.1 : collect tags
        result = collectDirtyTags();
        if (result != 0) { 
            return result;
        }
        
        // step 2.2 : collect resources
        result = collectDirtyResources();
        if (result != 0) { 
            return result;
        }

        return result;
    }
    
    /**
     * Copies each locally changed note (dirty=1) into the tb_notes mirror before the upload. A
     * changed live note updates or inserts its mirror row. A note marked deleted is removed from
     * the mirror together with its resources, tags and content, but only if the mirror held it. A
     * deleted note that never reached the mirror is skipped. Returns 2 if cancelled and 0
     * otherwise; a null cursor means there is nothing to do.
     */
    private int collectDirtyNotes() {
        int result = 0;
        
        // insert or update notes
        if (isCancelled()) {result = 2; return result;}
        
        ContentResolver resolver = getContentResolver();
        String selection = "dirty" + "=1"; 
        Cursor cursor = resolver.query(Notes.getNotesUri(), null, selection, null, null);
        if (cursor != null) {
            boolean noteActive = true;;
            
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (isCancelled()) {result = 2; break;}
                
                String guid = 
                        cursor.getString(cursor.getColumnIndex(
                                "guid"));
                String conditionOfTbNote = 
                        "guid" + "=?";
                String[] guidArgs = new String[] { guid };
                
                // Holds true when the row's active column is 0, that is, when the note is marked
                // deleted.
                noteActive = 
                        
                        cursor.getInt(cursor.getColumnIndex(
                                "active")) == 0 ?
                                    true : false;
                    
                // Decides between removing, updating or inserting the mirror row; see queryExists
                // for how a match is counted.
                boolean contain = queryExists(
                        TbNotes.getTbNotesUri(), 
                        conditionOfTbNote,
                        guidArgs);
                
                if (noteActive) {
                    // active is false, means delete note.
                    if (contain) {
                        deleteNoteData(guid); 
                    }
                } else {
                    // Values are built from the current cursor row and written to the mirror row
                    // with the same guid.
                    ContentValues values = NoteDbHelper.getNoteValues(cursor);
                    if (contain) {
                        resolver.update(
                                TbNotes.getTbNotesUri(), 
                                values, 
                                conditionOfTbNote, 
                                guidArgs);
                    } else {
                        resolver.insert(TbNotes.getTbNotesUri(), values);
                    }
                }
                
                cursor.moveToNext();
            }
            
            cursor.close();
        }
        
        return result;
    }
    
    /**
     * Runs the same pass as collectDirtyNotes over local resources. A deleted resource leaves the
     * mirror through the client's deleteByKey if it is present there; a live one is updated or
     * inserted in tb_resources. Resources that deleteNoteData marked earlier in the same sync are
     * picked up here, because this step runs after notes are collected.
     */
    private int collectDirtyResources() {
        int result = 0;
        
        if (isCancelled()) {result = 2; return result;}
        
        ContentResolver resolver = getContentResolver();
        String conditionOfResource = "dirty" + "=1"; 
        Cursor cursor = resolver.query(
                Resources.getResourcesUri(), 
                null, 
                conditionOfResource, 
                null, 
                null);
        if (cursor != null) {
            boolean resourceActive = true;;
            
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (isCancelled()) { result = 2; break; }
                
                String guid = 
                        cursor.getString(cursor.getColumnIndex(
                                "guid"));
                String conditionOfTbResources = 
                        "guid" + "=?";
                String[] guidArgs = new String[] { guid };
                
                resourceActive = 
                        
                        cursor.getInt(cursor.getColumnIndex(
                                "active")) == 0 ?
                                    true : false;
                    
                boolean contain = queryExists(
                        TbResources.getTbResourcesUri(), 
                        conditionOfTbResources,
                        guidArgs);
                /*
                 * active表示是否删除,true为删除
                 */
                if (resourceActive) {
                    if (contain) { 
                        // delete tb_resource data
                        noteClient.deleteByKey(
                                "tb_resources", 
                                "guid", 
                                guid);
                    } 
                } else {
                    ContentValues values = NoteDbHelper.getResourceValues(cursor);
                    if (contain) {
                        resolver.update(
                                TbResources.getTbResourcesUri(), 
                                values, 
                                conditionOfTbResources, 
                                guidArgs);
                    } else {
                        resolver.insert(TbResources.getTbResourcesUri(), values);
                    }
                }
                
                cursor.moveToNext();
            }
            
            cursor.close();
        }
        
        return result;
    }

    /**
     * Tag counterpart of collectDirtyResources: deleted tags leave tb_tags through the client, and
     * live ones are updated or inserted there.
     */
    private int collectDirtyTags() {
        int result = 0;
        
        if (isCancelled()) {result = 2; return result;}
        
        ContentResolver resolver = getContentResolver();
        String conditionOfTag = "dirty" + "=1"; 
        Cursor cursor = resolver.query(
                Tags.getTagsUri(), 
                null, 
                conditionOfTag, 
                null, 
                null);
        if (cursor != null) { 
            boolean tagActive = true;;
            
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (isCancelled()) { result = 2; break; }
                
                String guid = 
                        cursor.getString(cursor.getColumnIndex(
                                "guid"));
                String conditionOfTbTags = 
                        "guid" + "=?";
                String[] guidArgs = new String[] { guid };
                
                tagActive = 
                        cursor.getInt(cursor.getColumnIndex(
                                "active")) == 0 ?
                                    true : false;
                    
                boolean contain = queryExists(
                        TbTags.getTbTagsUri(), 
                        conditionOfTbTags,
                        guidArgs);
                
                if (tagActive) {
                    if (contain) { 
                        // delete tb_tag data
                        noteClient.deleteByKey(
                                "tb_tags", 
                                "guid", 
                                guid);
                    } 
                } else {
                    ContentValues values = NoteDbHelper.getTagValues(cursor);
                    if (contain) {
                        resolver.update(
                                TbTags.getTbTagsUri(), 
                                values, 
                                conditionOfTbTags, 
                                guidArgs);
                    } else {
                        resolver.insert(TbTags.getTbTagsUri(), values);
                    }
                }
                
                cursor.moveToNext();
            }
            
            cursor.close();
        }
        
        return result;
    }
    
    /**
     * Note-type counterpart, run after resources and tags. Unlike those, note types are not marked
     * by deleteNoteData, so only the user's own changes arrive here.
     */
    private int collectDirtyNoteTypes() {
        int result = 0;
        if (isCancelled()) {result = 2; return result;}
        
        ContentResolver resolver = getContentResolver();
        String conditionOfNoteType = "dirty" + "=1";
        Cursor cursor = resolver.query(
                NoteTypes.getNoteTypesUri(),
                null,
                conditionOfNoteType,
                null,
                null);
        if (cursor != null) {
            boolean noteTypeActive = true;
            
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (isCancelled()) {result = 2; break;}
                
                String guid = cursor.getString(cursor.getColumnIndex(
                        "guid"));
                String conditionOfTbNoteType = "guid" + "=?";
                String[] guidArgs = new String[] { guid };
                noteTypeActive = cursor.getInt(cursor.getColumnIndex(
                        "active")) == 0 ? true : false;                
                
                boolean contain = queryExists(
                        TbNoteTypes.getTbNoteTypesUri(),
                        conditionOfTbNoteType,
                        guidArgs);
                
                if (noteTypeActive) {
                // delete tb_note_types data
                    if (contain) {
                        noteClient.deleteByKey(
                                "tb_note_types",
                                "guid", guid);
                    }
                // insert or update tb_note_types data        
                } else {
                    ContentValues values = NoteDbHelper.getNoteTypeValues(cursor);
                    if (contain) {
                        resolver.update(TbNoteTypes.getTbNoteTypesUri(), values,
                                conditionOfTbNoteType, guidArgs);
                    } else {
                        resolver.insert(TbNoteTypes.getTbNoteTypesUri(), values);
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        } 
        return result;               
    }

    /**
     * Removes a deleted note from the mirror. The tb_notes row and the tb_notescontents row go
     * through the client by key. Each local resource and tag of the note is either marked dirty
     * and inactive, if its mirror row exists, or deleted outright locally, if it never reached the
     * mirror.
     */
    private void deleteNoteData(String noteGuid) {
        // delete tb_note data
        noteClient.deleteByKey(
                "tb_notes", 
                "guid", 
                noteGuid);
        
        // delete tb_resources and tb_tags data
        ContentResolver resolver = getContentResolver();
        String[] columns = new String[] {"guid"};
        String condition = "note_guid" + "=?";
        String[] noteArgs = new String[] { noteGuid };
        Cursor cursor = resolver.query(Resources.getResourcesUri(), columns, condition, noteArgs, null);
        if (cursor != null) {
            ContentValues values;
            
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String guid = 
                        cursor.getString(cursor.getColumnIndex(
                                "guid"));
                
                String conditionOfTbResources = 
                        "guid" + "=?";
                String[] guidArgs = new String[] { guid };
                
                boolean contain = queryExists(
                        TbResources.getTbResourcesUri(), 
                        conditionOfTbResources,
                        guidArgs);
                
                // mark as deleted if already synced, otherwise delete
                if (contain) { 
                    // Marking instead of deleting keeps the row visible to collectDirtyResources,
                    // which then removes its mirror row through the client in the same sync.
                    values = new ContentValues();
                    values.put("dirty", true);
                    values.put("active", false);
                    resolver.update(
                            Resources.getResourcesUri(), 
                            values, 
                            conditionOfTbResources, 
                            guidArgs);
                } else {
                    resolver.delete(
                            Resources.getResourcesUri(), 
                            conditionOfTbResources, 
                            guidArgs);
                }
                
                cursor.moveToNext();
            }
            
            cursor.close();
        }
        
        String[] tagColumns = new String[] {"guid"};
        String tagCondition = "note_guid" + "=?";
        cursor = resolver.query(Tags.getTagsUri(), tagColumns, tagCondition, noteArgs, null);
        if (cursor != null) {
            ContentValues values;
            
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String guid = 
                        cursor.getString(cursor.getColumnIndex(
                                "guid"));
                
                String conditionOfTbTag = 
                        "guid" + "=?";
                String[] guidArgs = new String[] { guid };
                
                boolean contain = queryExists(
                        TbTags.getTbTagsUri(), 
                        conditionOfTbTag,
                        guidArgs);
                
                // The same rule as for resources: synced tags are queued for mirror removal, and
                // unsynced ones are simply deleted.
                if (contain) { 
                    values = new ContentValues();
                    values.put("dirty", true);
                    values.put("active", false);
                    getContentResolver().update(
                            Tags.getTagsUri(), 
                            values, 
                            conditionOfTbTag, 
                            guidArgs);
                } else {
                    resolver.delete(
                            Tags.getTagsUri(), 
                            conditionOfTbTag, 
                            guidArgs);
                }
                
                cursor.moveToNext();
            }
            
            cursor.close();
        }
                
        // delete tb_notescontents data
        noteClient.deleteByKey(
                "tb_notescontents", 
                "note_guid", 
                noteGuid);
    }
    
    /**
     * Sends the mirror changes through the client, and the listener fills updateEntityList. The
     * merge strategy holds the same list only while the upload runs; finally clears it, even when
     * AuthFailException returns 11. A false from the client gives 1, and a cancel seen afterwards
     * turns 0 or 1 into 2.
     */
    private int uploadChanges(List<UpdateEntity> updateEntityList) {
        int result;
        
        if (isCancelled()) return 2;
        
        syncListener.setResults(updateEntityList);
        
        try {
            boolean uploadChanges = noteClient.updateWithListener(updateEntityList,
                    new SyncUpdateListener(this, updateEntityList));
            
            result = uploadChanges ? 
                    0 : 
                        1;
                    
        } catch (AuthFailException e) {
            return 11;
        } finally {
            syncListener.setResults(null);
        }
        
        return isCancelled() ? 
                2 : result;
    }
    
    /**
     * Writes pulled entities from the mirror tables into the local tables. Updates and deletes are
     * applied one by one in list order. Inserts are gathered per table and bulk-inserted
     * afterwards, in the order note types, tags, resources, notes. Entities for other directories
     * are ignored. A cancel stops the scan, but inserts gathered so far are still written, and the
     * result is then 2. The downloading flag brackets the work, so cancelSync(context, false)
     * waits for it.
     */
    int applyUpdates(List<UpdateEntity> updateEntityList) {
        int result = 0;
        
        // step 3.1 : insert new notes
        setDownloading(true);
        
        String path;
        OperationType type;
        
        List<UpdateEntity> insertNotes = new ArrayList<UpdateEntity>();
        List<UpdateEntity> insertResources = new ArrayList<UpdateEntity>();
        List<UpdateEntity> insertTags = new ArrayList<UpdateEntity>();
        List<UpdateEntity> insertNoteTypes = new ArrayList<UpdateEntity>();
        
        for (UpdateEntity entity : updateEntityList) {
            if (isCancelled()) {
                result = 2;
                break;
            }
            
            path = entity.getDirectory();
            type = entity.getOperation();
            
            if ("tb_notes".equals(path)) {
                if (OperationType.INSERT == type) {
                    insertNotes.add(entity);
                } else {
                    applyNoteUpdate(entity);
                }
            } else if ("tb_resources".equals(path)) {
                if (OperationType.INSERT == type) {
                    insertResources.add(entity);
                } else {
                    applyResourceUpdate(entity);
                }
            } else if ("tb_tags".equals(path)) {
                if (OperationType.INSERT == type) {
                    insertTags.add(entity);
                } else {
                    applyTagUpdate(entity);
                }
            } else if ("tb_note_types".equals(path)) {
                if (OperationType.INSERT == type) {
                    insertNoteTypes.add(entity);
                } else {
                    applyNoteTypeUpdate(entity);
                }
            }
        }
        
        if (insertNoteTypes.size() > 0) {
            insertNoteTypes(insertNoteTypes);
        }
        
        if (insertTags.size() > 0) {
            insertTags(insertTags);
        }
        
        if (insertResources.size() > 0) {
            insertResources(insertResources);
        }
        
        if (insertNotes.size() > 0) {
            insertNotes(insertNotes);
        }
        
        setDownloading(false);
        
        return result;
    }
    
    /**
     * The entity's condition string is used unchanged, with no selection args, as the selection on
     * both the local and the mirror table. DELETE removes the matching local notes. Otherwise the
     * first matching mirror row is copied into the local table and marked clean and active, so the
     * dirty=1 scans in the collect steps skip it. No mirror row means no change. From
     * applyUpdates, only non-INSERT entities arrive here.
     */
    private void applyNoteUpdate(UpdateEntity update) {
        ContentResolver resolver = getContentResolver();
        String conditionOfTbNote = update.getCondition();
        OperationType operationType = update.getOperation();
        Cursor cursor;

        // delete the local note
        if (OperationType.DELETE == operationType) {
            resolver.delete(Notes.getNotesUri(), conditionOfTbNote, null);
        } else {
            // sync data for updating notes from tb_notes database
            cursor = resolver.query(TbNotes.getTbNotesUri(), null, conditionOfTbNote, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    ContentValues values = NoteDbHelper.getNoteValues(cursor);
                    values.put("dirty", false);
                    values.put("active", true);
                    
                    if (OperationType.UPDATE == operationType) {
                        resolver.update(Notes.getNotesUri(), values, conditionOfTbNote, null);
                        
                    } else if (OperationType.INSERT == operationType) {
                        resolver.insert(Notes.getNotesUri(), values);
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Resource counterpart of applyNoteUpdate: same raw condition, same clean-and-active marking,
     * and no change when the mirror has no row.
     */
    private void applyResourceUpdate(UpdateEntity update) {
        ContentResolver resolver = getContentResolver();
        String conditionOfResource = update.getCondition();
        OperationType operationType = update.getOperation();
        Cursor cursor;

        if (OperationType.DELETE == operationType) {
            resolver.delete(Resources.getResourcesUri(), conditionOfResource, null);
        } else {
            cursor = resolver.query(TbResources.getTbResourcesUri(), null, conditionOfResource, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    ContentValues values = NoteDbHelper.getResourceValues(cursor);
                    
                    values.put("dirty", false);
                    values.put("active", true);
                    if (OperationType.UPDATE == operationType) {
                        resolver.update(Resources.getResourcesUri(), values, conditionOfResource, null);
                    } else if (OperationType.INSERT == operationType) {
                        resolver.insert(Resources.getResourcesUri(), values);
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Tag counterpart of applyNoteUpdate, reading tb_tags and writing the local tags table.
     */
    private void applyTagUpdate(UpdateEntity update) {
        ContentResolver resolver = getContentResolver();
        String conditionOfTag = update.getCondition();
        OperationType operationType = update.getOperation();
        Cursor cursor;

        if (OperationType.DELETE == operationType) {
            resolver.delete(Tags.getTagsUri(), conditionOfTag, null);
        } else {
            cursor = resolver.query(TbTags.getTbTagsUri(), null, conditionOfTag, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    ContentValues values = NoteDbHelper.getTagValues(cursor); 
                    
                    values.put("dirty", false);
                    values.put("active", true);
                    
                    if (OperationType.UPDATE == operationType) {
                        resolver.update(Tags.getTagsUri(), values, conditionOfTag, null);
                    } else if (OperationType.INSERT == operationType) {
                        resolver.insert(Tags.getTagsUri(), values);
                    }
                }
                cursor.close();
            }
        }       
    }
    
    /**
     * Note-type counterpart of applyNoteUpdate, reading tb_note_types and writing the local note
     * types table.
     */
    private void applyNoteTypeUpdate(UpdateEntity update) {
        ContentResolver resolver = getContentResolver();
        String conditionOfNoteType = update.getCondition();
        OperationType operationType = update.getOperation();
        Cursor cursor;
        
        if (OperationType.DELETE == operationType) {
            resolver.delete(NoteTypes.getNoteTypesUri(), conditionOfNoteType, null);
        } else {
            cursor = resolver.query(TbNoteTypes.getTbNoteTypesUri(), null,
                    conditionOfNoteType, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    ContentValues values = NoteDbHelper.getNoteTypeValues(cursor);
                    values.put("dirty", false);
                    values.put("active", true);
                    if (OperationType.UPDATE == operationType) {
                        resolver.update(NoteTypes.getNoteTypesUri(), values,
                                conditionOfNoteType, null);
                    } else if (OperationType.INSERT == operationType) {
                        resolver.insert(NoteTypes.getNoteTypesUri(), values);
                    }
                }
                cursor.close();
            }
        }
    }
    
    /**
     * Builds one ContentValues per entity from the first matching mirror row, marked clean and
     * active, and inserts them all in one bulkInsert. Entities with no mirror row are skipped. A
     * null cursor returns at once, before the bulk insert, so no row of the batch is written.
     */
    private void insertNotes(List<UpdateEntity> UpdateList) {
        List<ContentValues> list = new ArrayList<ContentValues>();
        
        ContentResolver resolver = getContentResolver();
        Cursor cursor;
        
        for (UpdateEntity entity : UpdateList) {
            String condition = entity.getCondition();
            
            cursor = resolver.query(TbNotes.getTbNotesUri(), null, condition, null, null);
            if (cursor == null) {
                return;
            }
            
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                ContentValues values = NoteDbHelper.getNoteValues(cursor);
                values.put("dirty", false);
                values.put("active", true);
                
                list.add(values);
            }
            cursor.close();
        }
        
        ContentValues[] valuesArray = new ContentValues[list.size()];
        resolver.bulkInsert(Notes.getNotesUri(), list.toArray(valuesArray));
    }
    
    /**
     * Resource counterpart of insertNotes, with the same skip and early-return rules.
     */
    private void insertResources(List<UpdateEntity> UpdateList) {
        List<ContentValues> list = new ArrayList<ContentValues>();
        
        ContentResolver resolver = getContentResolver();
        Cursor cursor;
        
        for (UpdateEntity entity : UpdateList) {
            String condition = entity.getCondition();
            
            cursor = resolver.query(TbResources.getTbResourcesUri(), null, condition, null, null);
            if (null == cursor) {
                return;
            }
     
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                ContentValues values = NoteDbHelper.getResourceValues(cursor);
                values.put("dirty", false);
                values.put("active", true);
                
                list.add(values);
            }
            cursor.close();
        }
        
        ContentValues[] valuesArray = new ContentValues[list.size()];
        resolver.bulkInsert(Resources.getResourcesUri(), list.toArray(valuesArray));
    }

    /**
     * Tag counterpart of insertNotes, with the same skip and early-return rules.
     */
    private void insertTags(List<UpdateEntity> UpdateList) {
        List<ContentValues> list = new ArrayList<ContentValues>();
        
        ContentResolver resolver = getContentResolver();
        Cursor cursor;
        
        for (UpdateEntity entity : UpdateList) {
            String condition = entity.getCondition();
            
            cursor = resolver.query(TbTags.getTbTagsUri(), null, condition, null, null);
            if (null == cursor) {
                return;
            }
            
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                ContentValues values = NoteDbHelper.getTagValues(cursor);
                values.put("dirty", false);
                values.put("active", true);
                
                list.add(values);
            }
            cursor.close();
        }
        
        ContentValues[] valuesArray = new ContentValues[list.size()];
        resolver.bulkInsert(Tags.getTagsUri(), list.toArray(valuesArray));
    }
    
    /**
     * Note-type counterpart of insertNotes. applyUpdates runs it first among the bulk inserts.
     */
    private void insertNoteTypes(List<UpdateEntity> UpdateList) {
        List<ContentValues> list = new ArrayList<ContentValues>();

        ContentResolver resolver = getContentResolver();
        Cursor cursor;
        
        for (UpdateEntity entity : UpdateList) {
            String condition = entity.getCondition();
            
            cursor = resolver.query(TbNoteTypes.getTbNoteTypesUri(), null, condition, null, null);
            if (null == cursor) {
                return;
            }
            
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                ContentValues values = NoteDbHelper.getNoteTypeValues(cursor);
                values.put("dirty", false);
                values.put("active", true);
                
                list.add(values);
            }
            cursor.close();
        }
        
        ContentValues[] valuesArray = new ContentValues[list.size()];
        resolver.bulkInsert(NoteTypes.getNoteTypesUri(), list.toArray(valuesArray));
    }
    
    /**
     * Overload for conditions that have no placeholders.
     */
    private boolean queryExists(Uri uri, String condition) {
        return queryExists(uri, condition, null);
    }
    
    /**
     * True only when exactly one row matches and the cursor can move to it. Zero rows, two or more
     * rows, or a null cursor give false; for example, a guid present twice in a mirror table
     * counts as absent.
     */
    private boolean queryExists(Uri uri, String condition, String[] selectionArgs) {
        boolean isExisted = false;

        Cursor cursor = getContentResolver().query(uri, null, condition, selectionArgs, null);
        if (cursor != null) {
            isExisted = cursor.getCount() == 1 ? true: false;
            if (isExisted) { 
                isExisted = cursor.moveToFirst();
            }
            
            cursor.close();
        }
        
        return isExisted;
    }
    
    /**
     * Asks the client to accept all pending content, with a null argument. On success, every local
     * note still at cached=0 is marked cached. Returns 0, 1, 11 on AuthFailException, or 2 if
     * cancelled before the call.
     */
    private int syncNoteContents() {
        int result = 1;
        if (isCancelled()) return 2;
        
        try {
            result = noteClient.acceptAll(null) ? 
                    0 : 
                        1;
            if (result == 0) {
                markNotesCached();
            }
        } catch (AuthFailException e) {
            result = 11;
        }
        
        return result;
    }
    
    /**
     * Pulls everything through the client. On success it marks resources and then notes as cached.
     * The result codes are the same as in syncNoteContents.
     */
    private int syncAllNotes() {
        int result = 1;
        if (isCancelled()) return 2;
        
        try {
            result = noteClient.pullAll(null) ? 
                    0 : 
                        1;
            if (result == 0) {
                markResourcesCached();
                markNotesCached();
            }
        } catch (AuthFailException e) {
            result = 11;
        }     
        
        return result;
    }
    
    /**
     * Sets cached to true only on rows still at 0; rows already cached are not touched.
     */
    private void markNotesCached() {
        ContentValues values = new ContentValues();
        values.put("cached", true);
        String with = "cached" + "=0";
        getContentResolver().update(Notes.getNotesUri(), values, with, null);
    }
    
    private void markResourcesCached() {
        ContentValues values = new ContentValues();
        values.put("cached", true);
        String with = "cached" + "=0";
        getContentResolver().update(Resources.getResourcesUri(), values, with, null);
    }
    
    /**
     * Runs the client's commitRemote: true gives 0, false gives 1 and AuthFailException gives 11.
     * The initial 11 is always replaced once the call is made.
     */
    private int fetchNoteIndex() {
        int result = 11;
        boolean commitRemote = false;
        
        if (isCancelled()) return 2;
        
        try {
            commitRemote = noteClient.commitRemote();
            result = commitRemote ?
                    0 :
                        1;
            
        } catch (AuthFailException e) {
            result = 11;
        }
        
        return result;
    }

    /**
     * Removes the remote files of locally deleted notes and resources, then pulls remote changes
     * into updateEntityList. The cancel check before the pull can stop the sync between the
     * deletes and the pull.
     */
    private int fetchUpdates(List<UpdateEntity> updateEntityList) {
        int result = 0;
        
        if (isCancelled()) return 2;
        
        // delete note from sever
        result = deleteRemoteNotes();
        if (result != 0) { 
            return result;
        }
        
        // delete resource from sever
        result = deleteRemoteResources();
        if (result != 0) { 
            return result;
        }
        
        if (isCancelled()) return 2;
        
        try {
            boolean pullUpdates = noteClient.pullUpdates(updateEntityList);
            result = pullUpdates ? 
                    0 :
                        1;
        } catch (AuthFailException e) {
            result = 11;
        }
        
        return result;
    }
    
    /**
     * Runs the client's commitLocal: true gives 0, false gives 1 and AuthFailException gives 11.
     */
    private int fetchMetadata() {
        int result = 11;
        boolean commitLocal = false;
        
        if (isCancelled()) return 2;
        
        try {
            commitLocal = noteClient.commitLocal();
            
            result = commitLocal ?
                    0 :
                        1;
                    
        } catch (AuthFailException e) {
            result = 11;
        }
        
        return result;
    }
    
    /**
     * For each local note with active=0 whose local note directory exists, deletes the remote
     * directory notes/<bucket path of guid>. Notes without a local directory are skipped. The
     * client's return values are ignored, so this step returns non-zero only on cancel.
     */
    private int deleteRemoteNotes() {
        int result = 0;
        
        if (isCancelled()) return 2;
        
        Uri uri = Notes.getNotesUri();
        String[] columns = new String[] {"guid"};
        String selection = "active" + "=0";
        
        Cursor cursor = getContentResolver().query(uri, columns, selection, null, null);
        
        if (cursor != null) {
            String glo = null;
            String padPath = null;
            
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (isCancelled()) { result = 2; break; }
                
                glo = cursor.getString(cursor.getColumnIndex("guid"));
                padPath = StorageUtils.ensureNoteDir(glo, 0);
                if (StorageUtils.fileExists(padPath)) {
                    String path = getNotePath(glo);
                    noteClient.deleteRemotePath(path);
                }
                
                cursor.moveToNext();
            }
            
            cursor.close();
        }
        
        return result;
    }

    /**
     * For each local resource with active=0 whose data file exists locally, deletes the remote
     * file notes/<bucket path of note and hash>. As with notes, it returns non-zero only on
     * cancel.
     */
    private int deleteRemoteResources() {
        int result = 0;
        
        if (isCancelled()) return 2;
        
        Uri uri = Resources.getResourcesUri();
        String[] columns = new String[] {
                "note_guid",
                "hash"}; 
        String selection = "active" + "=0";
        
        Cursor cursor = getContentResolver().query(uri, columns, selection, null, null);
        
        if (cursor != null) {
            String noteGuid = null;
            String hash = null;
            String filePath = null;
            
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (isCancelled()) { result = 2; break; }
                
                noteGuid = cursor.getString(
                        cursor.getColumnIndex(
                                "note_guid"));
                
                hash = cursor.getString(
                        cursor.getColumnIndex(
                                "hash"));
                
                filePath = StorageUtils.getDataFilePath(noteGuid, hash);

                if (StorageUtils.fileExists(filePath)) {
                    String path = "notes" + File.separator + StorageUtils.getDataFileBucketPath(noteGuid, hash);
                    
                    noteClient.deleteRemotePath(path);
                }

                cursor.moveToNext();
            }
            
            cursor.close();
        }
        
        return result;
    }
    
    /**
     * Runs after both commits. For notes, resources, tags and note types, in that order, it
     * deletes every local row marked inactive and clears dirty on the rest. Returns 2 only when
     * cancelled before it starts; once begun it runs to the end and returns 0. The downloading
     * flag is cleared on both paths.
     */
    private int purgeInactive() {
        int result = 0;
        
        setDownloading(true);
        
        // delete all resources and tags which are marked deleted
        if (isCancelled()) {
            setDownloading(false);
            return 2;
        }
        
        purgeInactiveNotes();
        
        purgeInactiveResources();
        
        purgeInactiveTags();
        
        purgeInactiveNoteTypes();

        setDownloading(false);
        return result;
    }
    
    /**
     * Children of deleted notes go first. The subselect finds notes with active=0, so it must run
     * before those notes are deleted, or their resources and tags would be left behind.
     */
    private void purgeInactiveNotes() {
        ContentResolver resolver = getContentResolver();
        
        // resources and tags of inactive notes
        String selection = "note_guid IN (SELECT guid AS guid FROM notes WHERE active=0)";
        
        resolver.delete(Resources.getResourcesUri(), selection, null);
        
        String tagCondition = "note_guid IN (SELECT guid AS guid FROM notes WHERE active=0)";
        
        resolver.delete(Tags.getTagsUri(), tagCondition, null);
        
        ContentValues values = new ContentValues();
        values.put("dirty", false);
        
        String inactive1 = "active" + "=0";
        String dirty1 = "dirty" + "=1";
        
        // Deletes first, then clears dirty on the note rows that remain.
        resolver.delete(Notes.getNotesUri(), inactive1, null);
        resolver.update(Notes.getNotesUri(), values, dirty1, null);
    }

    /**
     * Resource counterpart of the note purge: inactive rows are deleted, then dirty is cleared.
     */
    private void purgeInactiveResources() {
        ContentValues values = new ContentValues();
        values.put("dirty", false);
        
        String inactive1 = "active" + "=0";
        
        String dirty1 = "dirty" + "=1";
        
        ContentResolver resolver = getContentResolver();
        resolver.delete(Resources.getResourcesUri(), inactive1, null);
        resolver.update(Resources.getResourcesUri(), values, dirty1, null);
    }
    
    /**
     * Tag counterpart of the note purge.
     */
    private void purgeInactiveTags() {
        ContentValues values = new ContentValues();
        values.put("dirty", false);
        
        String inactive1 = "active" + "=0";
        
        String dirty1 = "dirty" + "=1";
        
        ContentResolver resolver = getContentResolver();
        resolver.delete(Tags.getTagsUri(), inactive1, null);
        resolver.update(Tags.getTagsUri(), values, dirty1, null);
    }
    
    /**
     * Note-type counterpart of the note purge, run last.
     */
    private void purgeInactiveNoteTypes() {
        ContentValues values = new ContentValues();
        values.put("dirty", false);
        
        String inactive = "active" + "=0";
        String dirty = "dirty" + "=1";
        
        ContentResolver resolver = getContentResolver();
        resolver.delete(NoteTypes.getNoteTypesUri(), inactive, null);
        resolver.update(NoteTypes.getNoteTypesUri(), values, dirty, null);
    }
    
    /**
     * Builds the client from ServerConfig's file and database client settings. In this class only
     * the full sync then sets a merge strategy on it.
     */
    private SyncManager createNoteClient() {        
        return SyncManager.getInstance(
                ServerConfig.getInstance(this).getFileClientConfig(), 
                ServerConfig.getInstance(this).getDatabaseClientConfig());
    }
    
    /**
     * True when at least one content row exists for the note, whatever the content holds. It is
     * checked before and after a content download.
     */
    private static boolean hasNoteContent(Context context, String noteId) {
        boolean isExisted = false;

        String condition = "note_guid" + "=?";
        
        Cursor cursor = context.getContentResolver().query(
                NoteContents.getContentsUri(), 
                new String[] { "content" },
                condition, 
                new String[] { noteId }, 
                null);

        if (cursor != null) {
            isExisted = cursor.getCount() > 0 ? true : false;
            if (isExisted) {
                isExisted = cursor.moveToFirst();
            }
            
            cursor.close();
        }
        
        return isExisted;
    }
    
    /**
     * Forks a note under a new guid. If the source note is not marked deleted locally, each
     * resource and tag is copied into the mirror with a new guid pointing at the new note and
     * recorded as INSERT in updateList, and resource data files are copied to the new directory.
     * The note row is copied into tb_notes with created+1 and updated set to now, its content is
     * copied locally, and the source directory is deleted. If it is marked deleted, only the local
     * resource and tag flags change.
     */
    void mergeNote(String source, List<UpdateEntity> updateList) {
        ContentResolver resolver = getContentResolver();
        String guid;
        
        // check whether the source note is marked as deleted
        boolean hasCopy = false;
        
        String[] sourceArgs = new String[] { source };
        String condition = "guid" + "=? AND " +
                "active" + "=0";
        Cursor cursor = resolver.query(Notes.getNotesUri(), 
                new String[]{"guid"}, 
                condition, 
                sourceArgs, 
                null);
        if (cursor != null) {
            // hasCopy is true when the source note is marked deleted locally. In that case no copy
            // is made and the new guid below goes unused.
            hasCopy = cursor.getCount() > 0 ?
                    true :
                        false;
            if (hasCopy) { 
                hasCopy = cursor.moveToFirst();
            }
            cursor.close();
        }
        
        String destination = NoteUtils.newGuid();
        String sourcePath = StorageUtils.getNoteDir(source);
        String destinationPath = StorageUtils.getNoteDir(destination);
        
        String resourceCondition = "note_guid" + "=?";
        
        cursor = resolver.query(Resources.getResourcesUri(), null, resourceCondition, sourceArgs, null);
        ContentValues values;
        if (cursor != null) {
            // update dirty flag of local resource
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // dirty and active are read before the update below, so syncUpdate reflects the
                // row's state on entry.
                boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) > 0 ?
                        true :
                            false;
                
                boolean active = cursor.getInt(cursor.getColumnIndex("active")) > 0 ?
                        true :
                            false;
                
                boolean syncUpdate = dirty && active;
                
                values = NoteDbHelper.getResourceValues(cursor);
                guid = values.getAsString("guid");
                
                String condition3 = "guid" + "=?";
                String[] guidArgs = new String[] { guid };
                // Inactive resources of the source note are brought back as active and clean.
                if (!active) {
                    ContentValues values3 = new ContentValues();
                    // clear the dirty flag and reactivate the record
                    values3.put("dirty", false);
                    values3.put("active", true);
                    
                    resolver.update(Resources.getResourcesUri(), 
                            values3, 
                            condition3, 
                            guidArgs);
                }
                
                if (!hasCopy) {
                    // make new GUID for resources
                    String copyGuid = NoteUtils.newGuid();
                    values.put("guid", copyGuid);
                    values.put("note_guid", destination);
                    resolver.insert(TbResources.getTbResourcesUri(), values);
                    
                    if (updateList != null) {
                        updateList.add(new UpdateEntity("tb_resources", 
                                "guid", 
                                copyGuid, 
                                OperationType.INSERT));
                    }
                    
                    // if record has been merged, delete redundant from tb_resources
                    if (syncUpdate) {
                        // A resource that was both changed and live on entry has its original
                        // mirror row deleted and a DELETE recorded, so only the copy stays in the
                        // mirror.
                        resolver.delete(TbResources.getTbResourcesUri(), condition3, guidArgs);
                        if (updateList != null) {
                            updateList.add(new UpdateEntity("tb_resources",
                                    "guid", 
                                    guid, 
                                    OperationType.DELETE));
                        }
                    }
                    
                    // The data file is copied under the same hash-based name from the source
                    // note's directory to the destination's, for example <source dir>/<data name
                    // of hash> to <destination dir>/<data name of hash>.
                    String hash = (String) values.get("hash");
                    
                    // copy real media data
                    StorageUtils.copyPath(
                            sourcePath + File.separator + StorageUtils.toDataFileName(hash), 
                            destinationPath + File.separator + StorageUtils.toDataFileName(hash));
                }
                
                cursor.moveToNext();
            }
            
            cursor.close();
        }
        
        String conditionOfTags = "note_guid" + "=?";
        
        cursor = resolver.query(Tags.getTagsUri(), null, conditionOfTags, sourceArgs, null);
        
        if (cursor != null) {
            cursor.moveToFirst();
            
            while (!cursor.isAfterLast()) {
                boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) > 0 ?
                        true :
                            false;
                boolean active = cursor.getInt(cursor.getColumnIndex("active")) > 0 ?
                        true :
                            false;
                boolean syncUpdate = dirty && active;
                values = NoteDbHelper.getTagValues(cursor);
                guid = values.getAsString("guid");
                String tagCondition = "guid" + "=?";
                String[] guidArgs = new String[] { guid };
                // Unlike resources, inactive tags are marked dirty and stay inactive, so the next
                // tag collect step removes their mirror rows.
                if (!active) { 
                    ContentValues values2 = new ContentValues();
                    values2.put("dirty", true);
                    values2.put("active", false);
                    
                    getContentResolver().update(Tags.getTagsUri(), 
                            values2, 
                            tagCondition, 
                            guidArgs);
                }
                
                if (!hasCopy) {
                    String copyGuid = NoteUtils.newGuid();
                    values.put("guid", copyGuid);
                    values.put("note_guid", destination);
                    resolver.insert(TbTags.getTbTagsUri(), values);
                    
                    if (updateList != null) {
                        updateList.add(new UpdateEntity("tb_tags",
                                "guid", 
                                copyGuid, 
                                OperationType.INSERT));
                    }
                    
                    if (syncUpdate) {
                        resolver.delete(TbTags.getTbTagsUri(), tagCondition, guidArgs);
                        if (updateList != null) {
                            updateList.add(new UpdateEntity("tb_tags",
                                    "guid",
                                    guid,
                                    OperationType.DELETE));
                        }
                    }
                }
                
                cursor.moveToNext();
            }
            
            cursor.close();
        }
        
        if (!hasCopy) { 
            // copy the note and its content under the new GUID
            condition = "guid" + "=?";
            
            cursor = resolver.query(Notes.getNotesUri(), null, condition, sourceArgs, null);
            
            if (cursor != null) {
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    values = NoteDbHelper.getNoteValues(cursor);
                    // created is raised by one, for example 1000 becomes 1001, and updated is set
                    // to now. The copy goes into the mirror only, with an INSERT entity recorded
                    // in updateList.
                    long updatedTime = values.getAsLong("created");
                    updatedTime++;
                    values.put("guid", destination);
                    values.put("created", updatedTime);
                    values.put("updated", System.currentTimeMillis());
                    resolver.insert(TbNotes.getTbNotesUri(), values);
                    
                    if (updateList != null) {
                        updateList.add(new UpdateEntity("tb_notes", 
                                "guid", 
                                destination, 
                                OperationType.INSERT));
                    }
                    
                    String findCondition = "note_guid" + "=?";
                    
                    Cursor contentCursor = resolver.query(NoteContents.getContentsUri(),
                                new String[] { "content" },
                                    findCondition, 
                                    sourceArgs, 
                                    null);
                    if (contentCursor != null) {
                        if (contentCursor.getCount() > 0) {
                            if (contentCursor.moveToFirst()) {
                                String content = contentCursor.getString(
                                        contentCursor.getColumnIndex("content"));
                                
                                // Content is copied into the local contents table under the new
                                // guid, with svn set to 0.
                                ContentValues values2 = new ContentValues();
                                values2.put("note_guid", destination);
                                values2.put("content", content);
                                values2.put("svn", 0L);
                                resolver.insert(NoteContents.getContentsUri(), values2);
                            }

                        }
                        contentCursor.close();
                    }
                    
                } else {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "Note Cursor can't be empty!!!");
                    }
                }
                
                cursor.close();
            }
            
            // Only the source note's directory is removed here, after its data files were copied;
            // its rows are left as they are.
            StorageUtils.deletePath(sourcePath);
        }
    }
    
    /**
     * Blocking single-file download. Returns false when there is no network or resourceState is
     * already claimed. Returns true at once when <note dir>/<md5> exists locally. Otherwise it
     * queues the download, waits until the worker moves resourceState off DOWNLOADING, resets it
     * to IDLE, and returns whether the file now exists.
     */
    private static boolean downloadFile(Context context, String noteId, String md5, boolean isResource) {
        boolean isExisted;

        if (!NetworkUtil.isNetworkConnected(context)) {
            return false;
        } else {
            synchronized (SyncService.class) {
                if (resourceState != DownloadState.IDLE) {
                    return false;
                }
                resourceState = DownloadState.DOWNLOADING;
            }
            // Waiting for the sync means the local file check below sees files written by that
            // sync.
            while (isSyncing()) {
                try {
                    // wait for the running sync to finish
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    if (Config.enabled) {
                        NoteLog.formattedError(TAG, "Error : Stop sync", e);
                    }
                }
            }
            
            String retrivedPath = StorageUtils.getNoteDir(noteId) + File.separator + md5;
            isExisted = StorageUtils.fileExists(retrivedPath);
            if (isExisted) {
                resourceState = DownloadState.IDLE;
            } else {
                // The remote path is notes/<bucket path of noteId>/<md5>; the local check above
                // uses the local note directory plus the same md5.
                String filePath = getNotePath(noteId) + File.separator + md5;
                String action = isResource ? 
                        "com.baidu.lifenote.action.DOWNLOAD_RESOURCE" :
                        "com.baidu.lifenote.action.DOWNLOAD_CONTENT";

                Intent intent = new Intent(context, SyncService.class);
                intent.setAction(action);
                intent.putExtra("file_path", filePath);
                intent.putExtra("note_guid", noteId);
                intent.putExtra("hash_code", md5);
                context.startService(intent);
                
                // The worker's DOWNLOAD_RESOURCE branch sets SUCCESSED or FAILED in its finally
                // block, which ends this loop. The file check afterwards decides the result.
                while (resourceState == DownloadState.DOWNLOADING) {
                    try {
                        if (Config.enabled) {
                            NoteLog.debug(TAG, "Sleep to wait download");
                        }
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        if (Config.enabled) {
                            NoteLog.formattedError(TAG, "Error : downloadNoteContent", e);
                        }
                    }
                }
                
                resourceState = DownloadState.IDLE;
                
                isExisted = StorageUtils.fileExists(retrivedPath);
            }
      
        }
        return isExisted;
    }
    
    /**
     * Remote directory of a note: "notes", the platform separator, then StorageUtils' bucket path
     * for the id. Remote note deletes and downloads both use it.
     */
    private static String getNotePath(String noteId) {
        return "notes" + File.separator + 
                StorageUtils.getNoteBucketPath(noteId);
    }
}
