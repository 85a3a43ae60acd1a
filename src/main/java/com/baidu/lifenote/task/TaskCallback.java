package com.baidu.lifenote.task;

import android.content.Intent;

import com.baidu.lifenote.install.ConfirmDialog;

public interface TaskCallback {

	/**
	 * Called when the task changes state (1 started, 2 progress, 3 finished).
	 * Returns true to update the notification, false to skip it.
	 */
	boolean handleState(AbsNotifyTask task, int state);

	/**
	 * Lets the callback show its confirmation through the given dialog.
	 */	
	void showDialog(AbsNotifyTask task, ConfirmDialog dialog);

	/**
	 * Returns the notification intent for the given state, or null to use the default.
	 */
	Intent createIntent(AbsNotifyTask task, int state);

}
