/*
 * Downloads an APK in two phases under notification key 128 and can launch the package installer
 * when it is done. The constructor registers a size-only probe task. When handleState sees that
 * probe finish, it stores the reported size in task2 and registers a resumable download task under
 * the same key, reusing the probe's notification. When the download finishes, the file is either
 * handed to the system installer at once or left for the install intent built by createIntent.
 * showDialog and onClick let the user abort the active download through a ConfirmDialog.
 */
package com.baidu.lifenote.install;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.baidu.lifenote.R;
import com.baidu.lifenote.task.AbsNotifyTask;
import com.baidu.lifenote.task.DownloadInfo;
import com.baidu.lifenote.task.ResumableDownloadTask;
import com.baidu.lifenote.task.SkinDownloadTask;
import com.baidu.lifenote.task.TaskCallback;
import com.baidu.lifenote.task.UrlLinkHandler;
import com.baidu.lifenote.ui.activity.TransparentActivity;

import java.io.File;

public class ApkInstaller extends AbsInstaller implements DialogInterface.OnClickListener, TaskCallback {
	DownloadInfo task2;
	private AbsNotifyTask installTask;
	private String appName = "";

	public ApkInstaller(Context context, DownloadInfo apkInfo, String appname) {
		super(context);
		this.task2 = apkInfo;
		this.appName = appname;
		String apkPath = apkInfo == null ? null : apkInfo.path;
		// Nothing starts if a task already runs under key 128, or if the URL or the target path is
		// empty. The hosting activity is still finished below.
		if (!AbsNotifyTask.isRunning(128) && apkInfo != null
		        && !android.text.TextUtils.isEmpty(apkInfo.url)
		        && !android.text.TextUtils.isEmpty(apkPath)) {
			ensureDirectory(apkPath);

			// Without an MD5 the existing partial file is deleted, so the download starts over
			// instead of resuming.
			if (TextUtils.isEmpty(apkInfo.md5)) { //--*.apk. can not check file integrity
				File apkfile = new File(apkInfo.path);
				if (apkfile.exists()) {
					apkfile.delete(); //--if partially downloaded, we will be unable to resume.
				}
			}

			installTask = new SkinDownloadTask(context, this);
			installTask.setNotification(128, null);
			((SkinDownloadTask)installTask).setup(new UrlLinkHandler(installTask, apkInfo.url), this.appName);
			AbsNotifyTask.register(128, installTask);
		}

		if (context instanceof TransparentActivity) {
			finishActivity();
		}
	}

	private void removeTask() {
		AbsNotifyTask.unregister(128);
	}

	@Override
	public boolean handleState(AbsNotifyTask task, int state) {
		boolean notify = true;
		if (state == 3) {
			if (!task.isFailed()) {
				if (task instanceof SkinDownloadTask) {
					String[] result = ((SkinDownloadTask)task).getResults();
					// A first result of "false" ends the job. Any other value must parse as an
					// integer size, or parseInt throws.
					if (result[0].equals("false")) {
						task.cancelNotification();
						removeTask();
					} else {
						task2.size = Integer.parseInt(result[0]);
						this.installTask = new ResumableDownloadTask(context, this);
						((ResumableDownloadTask)this.installTask).setup(task2, appName);
						this.installTask.setNotification(128, task.getNotification());
						AbsNotifyTask.register(128, this.installTask);
					}
				}
				if (task instanceof ResumableDownloadTask) {
					// autoStart chooses between installing now and leaving the install to the
					// notification. notify is false only after an immediate install, because the
					// notification has already been cancelled.
					if (!task2.autoStart) {
						task.cancelNotification();
						removeTask();
					} else {
						installApk(context);
						task.cancelNotification();
						removeTask();
						notify = false;
					}
				}
			} else {
				removeTask();
			}
		}
		return notify;
	}

	@Override
	public void showDialog(AbsNotifyTask task, ConfirmDialog dialog) {
		// Only the task this installer currently owns gets the cancel confirmation.
		if (task == installTask) {
			String msg = context.getString(R.string.str_tell) + "\n"
			        + context.getString(R.string.installer_cancel_downloading);
			dialog.showConfirm(msg, this);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button aborts; the negative button just lets the dialog close.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			this.installTask.abort();
			removeTask();
		}
	}

	@Override
	public Intent createIntent(AbsNotifyTask task, int state) {
		// Only a successful finish (state 3) gets the install intent. Returning null lets
		// AbsNotifyTask use its default.
		if (state == 3 && !task.isFailed()) {
			return createInstallIntent(context);
		}
		return null;
	}

	private void installApk(Context context) {
		File file = new File(task2.path);
		if (file.exists()) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	private Intent createInstallIntent(Context context) {
		Intent intent = new Intent(context, TransparentActivity.class);
		intent.setAction("com.baidu.lifenote.intent.action.INSTALL");
		intent.putExtra("type", (byte)2);
		intent.putExtra("task_extra", task2);
		intent.putExtra("task_appname", appName);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	private static final void ensureDirectory(String path) {
		File file = new File(path);
		if (!file.exists()) {
			if (!file.isDirectory()) {
				file = file.getParentFile();
				if (!file.exists()) {
					file.mkdirs();
				}
			} else {
				file.mkdirs();
			}
		}
	}
}
