package com.baidu.lifenote;

import android.app.Application;
import android.content.Context;

import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.helper.NoteHelperFactory;
import com.baidu.lifenote.helper.NoteHelperProvider;
import com.baidu.lifenote.statistic.ServerUploadCallback;
import com.baidu.lifenote.statistic.StatisticsUploader;
import com.baidu.lifenote.task.AbsLinkHandler;
import com.baidu.lifenote.ui.helper.NoteContentLoader;
import com.baidu.lifenote.util.PreferenceStore;
import com.baidu.lifenote.util.StorageUtils;

/**
 * Process start: the static set-up that the storage paths, the HTTP tasks and the statistics
 * upload need before any screen, service or provider call uses them.
 */
public class LifeNoteApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		StorageUtils.setUserDirectory(this,
				PreferenceStore.getInstance(this).getString("user_id", "unlogin"));
		AbsLinkHandler.initContext(this);
		StatisticsUploader.getInstance(this).setCallback(new ServerUploadCallback(this));
		// note helpers download a note's content when it is missing locally
		NoteHelperFactory.setProvider(new NoteHelperProvider() {
			public NoteHelper createNoteHelper(Context context) {
				return new NoteContentLoader(context);
			}
		});
	}
}
