/*
 * Base for background tasks that report through a status-bar notification and a TaskCallback, plus
 * a static registry keyed by int. register stores a task, builds its default intent and calls
 * onAttached; dispatch and isRunning look tasks up by key. Subclasses call onStarted, onProgress
 * and onFinished, which become states 1, 2 and 3. The callback's handleState decides whether
 * updateNotification rebuilds and posts the notification. The registry methods synchronize on the
 * class, and the notification methods on the instance.
 */
package com.baidu.lifenote.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.baidu.lifenote.install.ConfirmDialog;
import com.baidu.lifenote.ui.activity.TransparentActivity;

public abstract class AbsNotifyTask implements ResultListener {
	/**
	 * Raw SparseArray of tasks. It is null whenever no task is registered, which findTask and
	 * unregister rely on.
	 */
	private static SparseArray tasks;
	private Context context;
	private TaskCallback callback;
	private int progress = 0;
	private boolean failed = false;
	private String message;
	private int minProgress = 0;
	private int maxProgress = 100;
	private Notification notification;
	private NotificationManager notificationManager;
	private int notificationId;
	private boolean visible;
	private Intent defaultIntent;

	// --------------------------------------------------------------

	public static synchronized void register(int key, AbsNotifyTask task) {
		if (task != null) {
			if (tasks == null) {
				tasks = new SparseArray();
			}
			// Registering again under the same key replaces the earlier task.
			tasks.put(key, task);
			task.prepareIntent(key);
			task.onAttached();
		}
	}

	public static synchronized void unregister(int key) {
		if (tasks != null) {
			tasks.remove(key);
			if (tasks.size() == 0) {
				tasks = null;
			}
		}
	}

	public static synchronized void dispatch(int key, ConfirmDialog dialog) {
		AbsNotifyTask task = findTask(key);
		if (task != null) {
			task.notifyCallback(dialog);
		}
	}

	public static synchronized boolean isRunning(int key) {
		return (findTask(key) != null);
	}

	private static AbsNotifyTask findTask(int key) {
		return tasks == null ? null : (AbsNotifyTask)tasks.get(key);
	}

	// --------------------------------------------------------------

	public Context getContext() {
		return context;
	}

	public AbsNotifyTask(Context context, TaskCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	/**
	 * Maps a 0 to 100 percentage into minProgress..maxProgress and clamps values outside it. With
	 * the default 0..100, 42 stays 42, -5 becomes 0 and 150 becomes 100.
	 */
	private int scaleProgress(final int input) {
		int ret;
		if (input < 0) {
			ret = minProgress;
		} else if (input >= 100) {
			ret = maxProgress;
		} else {
			ret = minProgress + (maxProgress - minProgress) * input / 100;
		}
		return ret;
	}

	// --------------------------------------------------------------

	private void notifyCallback(ConfirmDialog dialog) {
		if (callback != null) {
			callback.showDialog(this, dialog);
		}
	}

	private void notifyState(int state) {
		boolean notify = true;
		if (callback != null) {
			notify = callback.handleState(this, state);
		}

		// When handleState returns false the notification is left untouched, so a callback that
		// has already cancelled it keeps it gone.
		if (notify) {
			updateNotification(state);
		}
	}

	// --------------------------------------------------------------

	protected void onStarted() {
		notifyState(1);
	}

	protected void onProgress(int progress) {
		this.progress = scaleProgress(progress);
		notifyState(2);
	}

	protected void onFinished(boolean succeeded) {
		this.failed = !succeeded;
		this.message = null;
		notifyState(3);
	}

	protected abstract void onAttached();

	public abstract void abort();

	// --------------------------------------------------------------

	public final synchronized void setNotification(int id, Notification notification) {
		this.notificationId = id;
		this.notification = notification;
		this.visible = true;
	}

	public final synchronized void cancelNotification() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager)getContext().getSystemService(
			        Context.NOTIFICATION_SERVICE);
		}
		notificationManager.cancel(notificationId);
		notification = null;
		visible = false;
	}

	public final synchronized void updateNotification(int state) {
		// Nothing is shown until setNotification makes the task visible, and cancelNotification
		// hides it again.
		if (visible) {
			notification = buildNotification(state, notification);
			if (notification != null) {
				Intent intent = null;
				if (callback != null) {
					intent = callback.createIntent(this, state);
				}

				// Without a callback intent, a finished task gets an empty Intent rather than the
				// default install intent used for earlier states.
				if (intent == null) {
					if (state == 3) {
						intent = new Intent();
					} else {
						intent = defaultIntent;
					}
				}
				// The notification id doubles as the PendingIntent request code, and
				// FLAG_UPDATE_CURRENT replaces the extras of an earlier one.
				notification.contentIntent = PendingIntent.getActivity(getContext(),
				        notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				if (notificationManager == null) {
					notificationManager = (NotificationManager)getContext().getSystemService(
					        Context.NOTIFICATION_SERVICE);
				}
				notificationManager.notify(notificationId, notification);
			}
		}
	}

	protected abstract Notification buildNotification(int state, Notification notification);

	private void prepareIntent(int key) {
		// The default intent reopens the transparent activity with type 1 and this task's registry
		// key. It differs from the type 2 intent ApkInstaller builds for installing.
		Intent intent = new Intent(context, TransparentActivity.class);
		intent.setAction("com.baidu.lifenote.intent.action.INSTALL");
		intent.putExtra("key", 0xBD28);
		intent.putExtra("type", (byte)1);
		intent.putExtra("task_key", key);
		defaultIntent = intent;
	}

	// --------------------------------------------------------------

	public int getProgress() {
		return progress;
	}

	public boolean isFailed() {
		return failed;
	}

	public String getMessage() {
		return message;
	}

	public Notification getNotification() {
		return notification;
	}
}
