/*
 * Extends NoteHelper's note content lookup with a fallback. When no local content exists for a
 * guid, it downloads the note and then reads the content column from the contents provider by
 * note_guid.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.provider.NoteContents;
import com.baidu.lifenote.service.SyncService;
import com.baidu.lifenote.util.AccountUtil;

/**
 * 内容加载器
 *
 */
public class NoteContentLoader extends NoteHelper {

	public NoteContentLoader(final Context context) {
		super(context);
	}

	@Override
	protected String queryContent(final String guid) {
		String content = null;

		// A blank guid returns null without any query.
		if (StringUtils.isBlank(guid)) {
		    return content;
		}

		content = super.queryContent(guid);

		// The re-query runs only if the download reports success; otherwise the null local result
		// is returned.
		if (content == null && downloadContent(guid)) {
			String where = "note_guid=?";
			Cursor cursor = context.getContentResolver().query(
					NoteContents.getContentsUri(),
					new String[] { "content" }, where, new String[] { guid }, null);
			if (cursor != null) {
				if (cursor.getCount() > 0 && cursor.moveToFirst()) {
					content = cursor.getString(cursor
							.getColumnIndex("content"));
				}
				cursor.close();
			}
		}

		return content;
	}

	/**
	 * 下载指定笔记的内容
	 * 
	 * @param guid
	 *            String 笔记的guid
	 * @return boolean 是否成功
	 */
    private boolean downloadContent(final String guid) {
        boolean result = false;

        // Downloads happen only for a logged-in account and off the main thread. A call from the
        // UI thread never downloads and returns false.
        if (!StringUtils.isBlank(guid)) {
            // 只在已登录且非UI线程时下载
            if (!AccountUtil.isUnlogin(context)
                    && Looper.myLooper() != Looper.getMainLooper()) {
                result = SyncService.downloadNoteContent(context, guid,
                        "content.ntml");
            }
        }

        return result;
	}
}
