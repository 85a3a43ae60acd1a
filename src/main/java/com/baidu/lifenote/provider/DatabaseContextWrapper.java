/*
 * Context wrapper that places database files in a chosen directory, or in FileUtil.getDataRoot()
 * when none is given. getDatabasePath builds the path and creates the directory and an empty file
 * as needed. Both openOrCreateDatabase overloads open the database directly at that path through
 * SQLiteDatabase when a path comes back. They fall back to the wrapped context's default location
 * only when getDatabasePath returns null.
 */
package com.baidu.lifenote.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.lifenote.common.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Database Context Wrapper
 * 
 */
public class DatabaseContextWrapper extends ContextWrapper {

    /**
     * Null means the data root from FileUtil is looked up again on every getDatabasePath call.
     */
    private String directory = null;

    public DatabaseContextWrapper(Context base) {
        super(base);
    }

    public DatabaseContextWrapper(Context base, String directory) {
        super(base);
        this.directory = directory;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContextWrapper#getDatabasePath(java.lang.String)
     */
    @Override
    public File getDatabasePath(String name) {
        // Creates the directory and an empty file when they are missing. Returns null when no
        // directory is known, createNewFile returns false or createNewFile throws an IOException.
        File file = null;
        String dirPath = directory;
        if (dirPath == null) {
            dirPath = FileUtil.getDataRoot();
        }
        if (dirPath != null) {
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // The result of mkdirs is not checked; if the directory still does not exist,
                // createNewFile throws IOException below and the method returns null.
                dir.mkdirs();
            }
            // The directory and name are joined with the platform separator; for example,
            // directory "notes" and name "a.db" give "notes/a.db".
            file = new File(dirPath + File.separator + name);
            boolean ret = true;
            if (!file.exists()) {
                try {
                    ret = file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    ret = false;
                }
            }
            // A file that already existed keeps ret true and is returned as is.
            file = ret ? file : null;
        }
        return file;
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContextWrapper#openOrCreateDatabase(java.lang.String,
     * int, android.database.sqlite.SQLiteDatabase.CursorFactory)
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory) {
        // 有自定义路径时在该路径打开数据库
        if (getDatabasePath(name) != null) {
            // getDatabasePath is called twice, and either call may create the file; the second
            // call finds it existing. This path opens with a null cursor factory, and the mode
            // argument is not applied.
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name),
                    null);
        } else {
            // Reached only when no directory is known or the database file could not be created.
            return super.openOrCreateDatabase(name, mode, factory);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.content.ContextWrapper#openOrCreateDatabase(java.lang.String, int,
     * android.database.sqlite.SQLiteDatabase.CursorFactory,
     * android.database.DatabaseErrorHandler)
     */
    @SuppressLint("NewApi")
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler errorHandler) {
        // 有自定义路径时在该路径打开数据库
        if (getDatabasePath(name) != null) {
            // Same handling as the three-argument overload: the error handler is used only on the
            // fallback branch below.
            return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name),
                    null);
        } else {
            return super.openOrCreateDatabase(name, mode, factory, errorHandler);
        }
    }
}
