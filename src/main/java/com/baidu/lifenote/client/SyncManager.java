/*
 * Keeps two storage clients, one built from a local config and one from a remote config, and runs
 * pulls, commits, deletes and cancels on them. Each operation returns true on success; most
 * rethrow an AuthFailException unchecked, while other failures are printed and turned into false.
 * Pulls that collect results wrap each reported Changed in an UpdateEntity and append it to the
 * caller's list. A shared instance is kept by getInstance until reset, and the static
 * upgradeDatabase copies old note templates after a database upgrade.
 */
package com.baidu.lifenote.client;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.bsfs.AuthFailException;
import com.baidu.bsfs.Changed;
import com.baidu.bsfs.Client;
import com.baidu.bsfs.MergeStrategy;
import com.baidu.bsfs.UpdateListener;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.provider.LifeNoteUris;
import com.baidu.lifenote.provider.NoteDbHelper;
import com.baidu.lifenote.provider.Notes;
import com.baidu.lifenote.provider.TbNotes;
import com.baidu.lifenote.util.AccountUtil;
import com.baidu.lifenote.util.ServerConfig;

import java.io.File;
import java.util.List;

public class SyncManager {

    /**
     * Null when the remote config given to the constructor was null; calls on it inside a try then
     * fail and report false.
     */
    private Client              remoteClient;

    private Client              localClient;
    
    /**
     * Read only by updateWithListener, and null until setMergeStrategy is called.
     */
    private MergeStrategy       mergeStrategy;

    MergeStrategy               localWinsMerge = new LocalWinsMerge(this);

    /**
     * Created by the first getInstance call; later calls return it and ignore their configs until
     * reset clears it.
     */
    private static SyncManager  instance       = null;

    public static SyncManager getInstance(SyncConfig localConfig, SyncConfig remoteConfig) {

        if (instance == null) {
            instance = new SyncManager(localConfig, remoteConfig);
        }

        return instance;
    }
    
    public static void reset(){
        instance = null;
    }

    public SyncManager(SyncConfig localConfig, SyncConfig remoteConfig) {
        try {
            if (localConfig != null) {
                localClient = new Client(localConfig.buildStorageDesc().getConfig());
            }
            if (remoteConfig != null) {
                remoteClient = new Client(remoteConfig.buildStorageDesc().getConfig());
            }
        }
        catch (Throwable e) {
            // Rethrown unchecked, so a failure building either client means no manager is created.
            throw sneakyThrow(e);
        }
    }

    public boolean updateWithListener(List changesList, UpdateListener listener) {
        try {
            remoteClient.update(mergeStrategy, null, null, listener);
        }
        catch (AuthFailException e) {
            throw sneakyThrow(e);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }
    
    public boolean pullUpdates(List changesList) {
        try {
            Changed[] changes = localClient.update(new RemoteWinsMerge(this), new String[] { "config/*" }, null);
            addChanges(changesList, changes);
        }
        catch (AuthFailException e) {
            throw sneakyThrow(e);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
        
        return true;
    }

    public boolean commitRemote() {
        try {
            remoteClient.commit(null);
            return true;
        }
        catch (AuthFailException e) {
            throw sneakyThrow(e);
        }
        catch (Throwable e) {
            return false;
        }
    }

    public boolean commitLocal() {
        try {
            localClient.commit(null);
        }
        catch (AuthFailException e) {
            throw sneakyThrow(e);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean pullRemotePath(String path) {
        try {
            remoteClient.update(localWinsMerge, new String[] { path }, null);
        }
        catch (AuthFailException e) {
            throw sneakyThrow(e);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean pullLocalPath(String path) {
        try {
            localClient.update(localWinsMerge, new String[] { path }, null);
        }
        catch (AuthFailException e) {
            throw sneakyThrow(e);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean pushLocal(List localFiles) {
        try {
            // Every failure here, an AuthFailException included, is printed and returns false; the
            // list must hold only Strings, or the array copy throws and is reported the same way.
            localClient.update(localWinsMerge, (String[])localFiles.toArray(new String[localFiles.size()]), null);
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean acceptAll(List changeList) {

        return true;
    }

    public boolean pullAll(List changeList) {
        try {
            // Updates everything through the local client with the shared LocalWinsMerge and
            // collects the reported changes the same way pullUpdates does.
            Changed[] changes = localClient.update(localWinsMerge);
            addChanges(changeList, changes);
        }
        catch (AuthFailException e) {
            throw sneakyThrow(e);
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    public boolean deleteByKey(String directory, String fieldName, String value) {
        // For directory "notes", fieldName "guid" and value "abc" this builds "notes/?guid=abc" on
        // Android, where File.separator is "/", the same form that UpdateEntity splits back into a
        // directory and a condition.
        String key = directory + File.separator + "?" + fieldName + "=" + value;
        try {
            remoteClient.delete(key);
            return true;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public boolean deleteRemotePath(String path) {
        try {
            // The path is deleted through the local client.
            localClient.delete(path);
            return true;
        }
        catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
    
    public boolean upgradeStorage(){
        try{
            remoteClient.upgradeLocalStorage();
            return true;
        }
        catch(Throwable e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * No try guards these calls, so a client left null by a null config makes this throw
     * NullPointerException; the remote client is cancelled before the local one.
     */
    public void cancelAll() {
        remoteClient.cancel();
        localClient.cancel();
    }

    public void setMergeStrategy(MergeStrategy mergeStrategy) {
        this.mergeStrategy = mergeStrategy;
    }

    /**
     * Does nothing when either argument is null and skips null entries, so only non-null changes
     * are wrapped and appended.
     */
    private void addChanges(List changesList, Changed[] changes) {
        if (changesList != null && changes != null) {
            for (Changed c : changes) {
                if (c != null) {
                    changesList.add(new UpdateEntity(c));
                }
            }
        }
    }
    
    /**
     * Upgrades the database and storage, then copies the old note templates into the notes table.
     */
    public static void upgradeDatabase(Context context){
        ContentResolver resolver = context.getContentResolver();
        // Queried before NoteDbHelper.upgraded is checked; the returned cursor is not used.
        resolver.query(Uri.withAppendedPath(LifeNoteUris.getBaseUri(), 
                "database_upgrade"), null, null, null, null);
        // The copy runs only when the upgraded flag is set and a user is logged in; the flag is
        // cleared at the end of the method, except after the early return below.
        if (NoteDbHelper.upgraded && !AccountUtil.isUnlogin(context)){
            SyncConfig localConfig = ServerConfig.getInstance(context).getFileClientConfig();
            SyncConfig remoteConfig = ServerConfig.getInstance(context).getDatabaseClientConfig();
            try{
                // A new manager is built here instead of the shared instance, with the file client
                // config as local and the database client config as remote; any failure in this
                // block is printed and the copy stops.
                SyncManager sync = new SyncManager(localConfig,  remoteConfig);
                if (sync.upgradeStorage()){
                    Cursor upgrade = resolver.query(TbNotes.getTbNotesUri(), null, null, null, null);
                    if (upgrade == null){
                        return;
                    }
                    // Each old row with a non-blank template has its templateName and template
                    // copied onto the notes row with the same guid; an old row with guid "abc"
                    // updates the notes row matched by guid=? with "abc".
                    for (upgrade.moveToFirst(); !upgrade.isAfterLast(); upgrade.moveToNext()){
                        String oldTemplate = upgrade.getString(upgrade.getColumnIndex("template"));
                        if (StringUtils.isBlank(oldTemplate)){
                            continue;
                        }
                        String guid = upgrade.getString(upgrade.getColumnIndex("guid"));
                        String selection = "guid=?";
                        ContentValues value = new ContentValues();
                        value.put("templateName", upgrade.getString(upgrade.getColumnIndex("templateName")));
                        value.put("template", oldTemplate);
                        resolver.update(Notes.getNotesUri(), value, selection, new String[] { guid });
                    }
                    upgrade.close();
                }
            }catch(Throwable e){
                e.printStackTrace();
            }
        }
        // Reached after the copy or after any caught failure, so later calls skip the copy unless
        // the flag is set again.
        NoteDbHelper.upgraded = false;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is unchecked and T is inferred as RuntimeException at each call, so
        // checked exceptions pass through undeclared; callers write throw sneakyThrow(e) so no
        // return is needed after it.
        throw (T) t;
    }
}
