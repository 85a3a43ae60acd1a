package com.baidu.lifenote;

import android.app.Application;

import com.baidu.lifenote.statistic.ServerUploadCallback;
import com.baidu.lifenote.statistic.StatisticsUploader;
import com.baidu.lifenote.task.AbsLinkHandler;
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
		StorageUtils.setUserDirectory2(this,
				PreferenceStore.getInstance(this).getString("user_id", "unlogin"));
		AbsLinkHandler.initContext(this);
		StatisticsUploader.getInstance(this).setCallback(new ServerUploadCallback(this));
	}
}
