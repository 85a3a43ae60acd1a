/*
 * Wraps the private "NotePreferences" SharedPreferences file in a process-wide singleton that
 * typed getters and setters go through. Every put method writes through one shared Editor and
 * commits at once via commitChanges. Listener registration is forwarded to SharedPreferences, with
 * a weak-reference list used to detect duplicates. The flag helpers read, modify and write single
 * bits inside an int preference, and checkAppVersion records the installed version code and name,
 * caching its result in a static field.
 */
package com.baidu.lifenote.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.statistic.StatisticsUploader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class PreferenceStore
{
    private static PreferenceStore instance = null;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context context;
    private List listeners = new ArrayList();
    /**
     * Bit flags cached for the whole process: 0x01 means a check has run, 0x02 means the version
     * code differed from the stored one, and 0 means not yet checked.
     */
    private static byte versionState = (byte) 0;

    @SuppressLint("CommitPrefEdits")
    private PreferenceStore(Context applicationContext)
    {
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        context = applicationContext.getApplicationContext();
        preferences = applicationContext.getSharedPreferences(
                "NotePreferences", Context.MODE_PRIVATE);
        // One editor is reused by every put call, and each put commits right away, so edits are
        // never batched across calls.
        editor = preferences.edit();
    }

    public static synchronized PreferenceStore getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PreferenceStore(context.getApplicationContext());

            // Defaults are seeded only on first creation: a missing user_id becomes "unlogin" and
            // a missing sync_note_contents becomes true, while existing values are left alone.
            if (!instance.contains("user_id"))
            {
                instance.putString("user_id", "unlogin");
            }

            if (!instance.contains("sync_note_contents"))
            {
                instance.putBoolean("sync_note_contents", true);
            }
        }
        return instance;
    }

    public synchronized boolean registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        boolean registered = false;
        if (listener != null)
        {
            WeakReference weakRef = new WeakReference(listener);
            // The local list holds listeners weakly, so the caller must keep its own reference.
            // The result is true only when the listener was not already listed, but it is
            // registered with the preferences either way.
            if (indexOfListener(listener) < 0)
            {
                registered = listeners.add(weakRef);
            }
            preferences.registerOnSharedPreferenceChangeListener(listener);
        }
        return registered;
    }

    public synchronized boolean unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        boolean existent = false;
        if (listener != null)
        {
            WeakReference weakRef = new WeakReference(listener);
            int index = indexOfListener(listener);
            if (index >= 0)
            {
                listeners.remove(index);
                existent = true;
            }
        }
        // Runs even when the listener was not found in the local list.
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
        return existent;
    }

    private int indexOfListener(Object listener)
    {
        for (int i = 0; i < listeners.size(); i++)
        {
            // Identity comparison; an entry whose listener was collected yields null and so never
            // matches a non-null argument.
            if (((WeakReference) listeners.get(i)).get() == listener)
            {
                return i;
            }
        }
        return -1;
    }

    public void initDefaults()
    {
        DefaultSettings.getInstance(context);
    }

    public String getString(String id, String defaultValue)
    {
        return preferences.getString(id, defaultValue);
    }

    public void putString(String id, String value)
    {
        editor.putString(id, value);
        commitChanges();
    }

    public int getInt(String id)
    {
        // The fallback comes from DefaultSettings for this id rather than from the caller, unlike
        // getIntOrDefault.
        int defaultValue = DefaultSettings.getInstance(context).getInteger(id);
        return preferences.getInt(id, defaultValue);
    }

    public int getIntOrDefault(String id, int defaultValue)
    {
        return preferences.getInt(id, defaultValue);
    }

    public void putInt(String id, int value)
    {
        editor.putInt(id, value);
        commitChanges();
    }

    public long getLong(String id, long defaultValue)
    {
        return preferences.getLong(id, defaultValue);
    }

    public void putLong(String id, long value)
    {
        editor.putLong(id, value);
        commitChanges();
    }

    public boolean getBoolean(String id, boolean defaultValue)
    {
        return preferences.getBoolean(id, defaultValue);
    }

    public void putBoolean(String id, boolean value)
    {
        editor.putBoolean(id, value);
        commitChanges();
    }

    public void remove(String id)
    {
        editor.remove(id);
        commitChanges();
    }

    public boolean contains(String id)
    {
        return preferences.contains(id);
    }

    @SuppressLint("NewApi")
    public void commitChanges()
    {
        // apply returns at once and writes in the background; commit, used on older releases,
        // blocks until written.
        if (AppInfoUtil.isGingerbreadOrLater())
        {
            editor.apply();
        }
        else
        {
            editor.commit();
        }
    }

    public int setFlagBit(String id, int bit)
    {
        // Example: stored flags 5 (binary 101) with bit 1 give 5 | 2 = 7, which is saved and
        // returned; 7 with bit 0 in clearFlagBit gives 7 & ~1 = 6. Java masks int shift distances
        // to five bits, so bit 32 acts as bit 0.
        int flags = getInt(id);
        flags |= 0x1 << bit;
        putInt(id, flags);
        return flags;
    }

    public int clearFlagBit(String id, int bit)
    {
        int flags = getInt(id);
        flags &= ~(0x1 << bit);
        putInt(id, flags);
        return flags;
    }

    public boolean isFlagBitSet(String id, int bit)
    {
        int flags = getInt(id);
        return (flags & (0x1 << bit)) != 0;
    }

    public boolean updateFlagBit(String id, int bit, boolean oldValue, boolean newVaue)
    {
        boolean proceed = false;
        int flags = getInt(id);
        // Compare-and-set: the bit is rewritten only when its current state equals oldValue, and
        // the result says whether the write happened. Example: with flags 4, bit 2 and oldValue
        // false, the bit is set, so nothing is written and false is returned.
        if (oldValue == ((flags & (0x1 << bit)) != 0))
        {
            proceed = true;
        }

        if (proceed)
        {
            if (newVaue)
            {
                flags |= 0x1 << bit;
            }
            else
            {
                flags &= ~(0x1 << bit);
            }
            putInt(id, flags);
        }

        return proceed;
    }

    /**
     * Checks the stored app version against the current one.
     * 
     * @param willUpgrade force a new check even if already done
     * @return version state flags
     */
    public byte checkAppVersion(boolean willUpgrade)
    {
        // A nonzero cached state is returned unless willUpgrade forces a recheck; because every
        // check sets 0x01, by default only the first call in a process does the work.
        if (versionState != 0 && willUpgrade == false)
        {
            return versionState;
        }
        else
        {
            versionState = (byte) 0;
        }

        // The labeled do-while(false) runs once and lets the break skip the name update and the
        // upload when the version name is unchanged.
        notcheckMainVersion: do
        {
            int currentCode = AppInfoUtil.getVersionCode(context);
            // -1 marks "no stored code", so a first install also sets 0x02; that first run returns
            // 0x02 | 0x01 = 0x03.
            int lastCode = getIntOrDefault("last_version_code", -1);
            if (lastCode != currentCode)
            {
                putInt("last_version_code", currentCode);
                // version code changed
                versionState |= 0x02;
            }

            // version checked
            versionState |= 0x01;
            String currentVersion = AppInfoUtil.getVersionName(context);
            String lastVersion = getString("last_version_name", null);
            if (lastVersion != null && lastVersion.equals(currentVersion))
            {
                break notcheckMainVersion;
            }

            putString("last_version_name", currentVersion);
            // A null previous name means none was stored, so the upload with the old version name
            // happens only when a stored name has changed.
            if (lastVersion != null)
            {
                StatisticsUploader.getInstance(context).doUpload(true, false, lastVersion);
            }
        } while (false);

        return versionState;
    }
}
