/*
 * Persists batches of statistic events into one encrypted file and reads the statistics switches
 * from StatisticPrefs. save, reached directly or through a SaveThread from saveAsync, records the
 * first save time, then writeToFile decrypts the existing file, parses it as a JSON array, appends
 * the batch, encrypts the whole array and overwrites the file. When flush is set and debug is off,
 * save then asks StatisticsUploader to upload. save is synchronized, so concurrent save threads do
 * their read-modify-write of the file one at a time.
 */
package com.baidu.lifenote.statistic;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.FileUtil;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.util.ChiperEncrypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticStorage {
	private Context context;
	private String folderName;
	private boolean debugEnabled;
	private static final String TAG = StatisticStorage.class.getSimpleName();

	private StatisticStorage(Context context) {
		this.context = null;
		folderName = "bh";
		// Keeps the application context rather than the caller's, so the singleton does not hold
		// on to a short-lived context such as an activity.
		this.context = context.getApplicationContext();
		debugEnabled = false;
	}

	private volatile static StatisticStorage instance = null;

	public static StatisticStorage getInstance(Context context) {
		if (instance == null) {
			instance = new StatisticStorage(context);
		}
		return instance;
	}

    /**
     * These switches default to true when the key has never been written.
     */
    public boolean isSaveEnabled() {
        return StatisticPrefs.getInstance(context).getBoolean("statistic_save_enabled", true);
    }

	public boolean isUploadEnabled() {
		return StatisticPrefs.getInstance(context).getBoolean("statistic_upload_enabled", true);
	}

    public boolean isUserExpEnabled() {
        return StatisticPrefs.getInstance(context).getBoolean("statistic_user_exp_project", true);
    }

    public String getFolderName() {
		return folderName;
	}

	/**
	 * Defaults to 0x800 when unset.
	 */
	public int getMaxFileSize() {
        return StatisticPrefs.getInstance(context).getInt("statistic_max_file_size", 0x800);
    }

	public boolean getDebugEnabled() {
		return debugEnabled;
	}

	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	/**
	 * Empty folder names and empty buffers are ignored; otherwise a new thread is started per
	 * call, each with its own copy of the list.
	 */
	public void saveAsync(String folderName, List buffer, boolean flush) {
		if ((!TextUtils.isEmpty(folderName)) && (buffer != null) && (buffer.size() != 0)) {
            new SaveThread(this, folderName, buffer, flush).start();
        }
	}

    public synchronized void save(String folderName, List buffer, boolean flush) {
        if ((!TextUtils.isEmpty(folderName)) && (buffer != null) && (buffer.size() != 0)) {
            // The start time is written only once, while the stored value is still 0.
            long saveTime = StatisticPrefs.getInstance(context).getLong("staticstic_save_start_time", 0L);
            if (saveTime == 0)
                StatisticPrefs.getInstance(context).putLong("staticstic_save_start_time", System.currentTimeMillis());

            // The events file lives at FileUtil.getTmpDir() joined with the folder name, which
            // getFolderName gives as bh.
            String path = new StringBuilder(FileUtil.getTmpDir()).append(File.separator)
                    .append(folderName).toString();
            writeToFile(path, buffer);
            // Debug mode keeps the data on disk without starting an upload.
            if (flush && !getDebugEnabled()) {
                StatisticsUploader.getInstance(context).upload(false);
            }
        }
    }

	/**
	 * The whole file is rewritten on each call: old content is decrypted, merged with the batch
	 * and re-encrypted, so the work grows with the stored history.
	 */
	private void writeToFile(final String path,final List buffer) { 
		String oldStrinData = null;
		byte[] data = null;
		OutputStream out = null;
        FileUtil.createFile(path);
		try {
			ChiperEncrypt pkiCipher = new ChiperEncrypt();
			pkiCipher.ChiperInit();
			byte[] olddata = FileUtil.readBytes(path);
			if (olddata != null && olddata.length > 0) {
				byte[] oldByte = pkiCipher.AESDecrypt(olddata);
                // Missing or empty decrypted content counts as no history, so a fresh array is
                // started.
                if (oldByte == null || oldByte.length ==0) {
                    oldStrinData = null;
                } else {
                    oldStrinData = new String(oldByte);
                }
			    if (Config.enabled) {
			        NoteLog.debug(TAG, "StatisticFile, oldData: " + oldStrinData);
			    }
            }
			ByteArrayOutputStream oldArrayOut = new ByteArrayOutputStream(1024);
			appendJsonArray(oldArrayOut, oldStrinData, buffer);
			data = pkiCipher.AESEncrypt(oldArrayOut.toByteArray());
            // The cipher is released before writing; if no array was built or encryption yields
            // nothing, the file is left as it was.
            pkiCipher.ChiperDestroy();
            if (data == null || data.length <= 0 || oldArrayOut.size() == 0) {
                if (Config.enabled) {
                    NoteLog.error(TAG, "writeToFileInternal no encrypt data");
                }
                return;
            }
			File file = new File(path);
			// FileOutputStream without append replaces the file with the encrypted full array.
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
		} catch (FileNotFoundException e) {
            if (Config.enabled) {
                NoteLog.error(TAG, "error FileNotFoundException:" + e.getMessage());
            }
		} catch (IOException e) {
            if (Config.enabled) {
                NoteLog.error(TAG, "error IOException:" + e.getMessage());
            }
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
                    if (Config.enabled) {
                        NoteLog.error(TAG, "error finally:" + e.getMessage());
                    }
				}
			}
		}
	}
    /**
     * Example: old text [{"id":"a"}] plus two buffered events writes an array of three. If the old
     * text is not a valid JSON array, the JSONException leaves out empty, so writeToFile returns
     * and the file keeps its old content.
     */
    private void appendJsonArray(OutputStream out, String oldString, List buffer) {
        if (out == null || buffer == null || buffer.size() == 0) {
            if (Config.enabled) {
                NoteLog.debug(TAG, "appendUBData, null");
            }
        } else {
            try {
                JSONArray jsonArray;
                if (TextUtils.isEmpty(oldString)) {
                    jsonArray = new JSONArray();
            	} else {
                    jsonArray = new JSONArray(oldString);
                }
                Iterator iterator = buffer.iterator();
                while (iterator.hasNext()) {
                    JSONObject jsonObject = (JSONObject) iterator.next();
                    jsonArray.put(jsonObject);
                }

                out.write(jsonArray.toString().getBytes());
                out.flush();
            } catch (JSONException e) {
                if (Config.enabled) {
                    NoteLog.debug(TAG, "append save failed 1.");
                }
            } catch (IOException e) {
                if (Config.enabled) {
                    NoteLog.debug(TAG, "append save failed 2.");
                }
            }
        }
    }
}
