/*
 * Lists audio files from the external media store as AudioItem arrays through one lazily created
 * instance bound to the application context. queryAudioFiles asks the store for title, path and
 * size columns and passes the cursor to createList. createList turns the rows into items and drops
 * small files.
 */
package com.baidu.lifenote.ui.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class AudioFileQuery {

    public static AudioFileQuery getInstance(Context context) {
        if (instance == null) {
            instance = new AudioFileQuery(context.getApplicationContext());
        }
        return instance;
    }

    private AudioFileQuery(Context context) {
        this.context = context;
    }

    public AudioItem[] queryAudioFiles() {
        AudioItem[] list = null;

        if (context != null) {
            String[] columns = new String[] {
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE
            };

            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null,
                    null, null);
            if (cursor != null) {
                list = createList(cursor);
            }
        }

        return list;
    }

    private AudioItem[] createList(Cursor cursor) {
        AudioItem[] list = null;

        // When there are no rows the result is null rather than an empty array. The cursor is
        // closed on both branches.
        if (cursor.getCount() == 0) {
            cursor.close();
        } else {
            list = new AudioItem[cursor.getCount()];
            cursor.moveToFirst();

            // The array is sized to the full row count, so a row under 100 KiB (100 * 1024 =
            // 102400 bytes) leaves a null slot at its index. Callers must skip null entries.
            for (int i = 0; i < list.length; i++) {
                String size = cursor.getString(2);
                // A missing size is read as 0, so that row counts as small and is skipped.
                if (size == null) {
                    size = "0";
                }

                long res = Long.parseLong(size);
                // 跳过小于100k的音频文件
                if (res < 100 * 1024) {
                    cursor.moveToNext();
                } else {
                    list[i] = new AudioItem();
                    list[i].setTitle(cursor.getString(0));
                    list[i].setPath(cursor.getString(1));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }

        return list;
    }

    private Context context;
    private static AudioFileQuery instance = null;
}
