package com.baidu.lifenote.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.common.NoteLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The user profile (nick name, signature, photo) kept in the user's config folder, which sync
 * carries between devices: the values in config/user.config, the photo in config/photo.png.
 * Listeners are told of each change on the main thread.
 */
public final class PreferenceManager {

    private static final String TAG = "PreferenceManager";

    private static PreferenceManager instance = null;

    /** Set by getDefaultHead: true when it gave the default head rather than the user's photo. */
    public static boolean usingDefaultHead = true;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<PreferenceListener> listeners = new ArrayList<PreferenceListener>();
    private ConfigFile config;
    /** The file config was read from; another user's file means reading again. */
    private String configPath;

    private PreferenceManager() {
    }

    public static synchronized PreferenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceManager();
        }
        return instance;
    }

    public synchronized String getString(String key, String defaultValue) {
        return loadedConfig().getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        synchronized (this) {
            ConfigFile current = loadedConfig();
            current.putString(key, value);
            write(current, configPath);
        }
        notifyChanged(key);
    }

    public Bitmap getUserPhoto(Context context) {
        return BitmapFactory.decodeFile(StorageUtils.getPhotoPath());
    }

    public void setUserPhoto(Bitmap bitmap) {
        ImageUtil.saveBitmap(bitmap, Bitmap.CompressFormat.PNG, 100, StorageUtils.getPhotoPath());
        notifyChanged("photo");
    }

    /**
     * The user's photo, or else the default head drawn from R.drawable.head_self.
     */
    public Bitmap getDefaultHead(Context context) {
        Bitmap photo = getUserPhoto(context);
        usingDefaultHead = (photo == null);
        if (photo != null) {
            return photo;
        }
        Drawable head = context.getResources().getDrawable(R.drawable.head_self);
        Bitmap bitmap = Bitmap.createBitmap(head.getIntrinsicWidth(), head.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        head.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        head.draw(canvas);
        return bitmap;
    }

    /**
     * Reads the profile file again (after sync or login brought a new one) and tells the
     * listeners.
     */
    public void reload() {
        synchronized (this) {
            config = null;
            loadedConfig();
        }
        notifyChanged(null);
    }

    /**
     * Moves the values of the legacy profile file (user.config in the notes tmp folder) into the
     * config folder's file, keeping the values already there, and deletes the legacy file. True
     * if there was one.
     */
    public static boolean migrateLegacyPreferences() {
        File legacy = new File(StorageUtils.getUserConfigPath());
        if (!legacy.exists()) {
            return false;
        }
        String path = StorageUtils.getConfigFilePath();
        ConfigFile old = read(legacy.getPath());
        ConfigFile current = read(path);
        for (String key : old.keys()) {
            if (current.getString(key, null) == null) {
                current.putString(key, old.getString(key, null));
            }
        }
        write(current, path);
        legacy.delete();
        return true;
    }

    public void addListener(PreferenceListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(PreferenceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private ConfigFile loadedConfig() {
        String path = StorageUtils.getConfigFilePath();
        if (config == null || !path.equals(configPath)) {
            config = read(path);
            configPath = path;
        }
        return config;
    }

    private void notifyChanged(final String key) {
        mainHandler.post(new Runnable() {
            public void run() {
                List<PreferenceListener> copy;
                synchronized (listeners) {
                    copy = new ArrayList<PreferenceListener>(listeners);
                }
                for (PreferenceListener listener : copy) {
                    listener.onPreferenceChanged(PreferenceManager.this, key);
                }
            }
        });
    }

    private static ConfigFile read(String path) {
        ConfigFile file = new ConfigFile();
        if (new File(path).exists()) {
            InputStream in = null;
            try {
                in = new FileInputStream(path);
                file.load(in);
            } catch (IOException e) {
                NoteLog.warn(TAG, "cannot read " + path + ": " + e);
            } finally {
                closeQuietly(in);
            }
        }
        return file;
    }

    private static void write(ConfigFile file, String path) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(path);
            file.save(out);
        } catch (IOException e) {
            NoteLog.warn(TAG, "cannot write " + path + ": " + e);
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }
}
