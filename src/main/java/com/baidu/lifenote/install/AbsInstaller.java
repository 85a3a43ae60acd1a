/*
 * Base for installer helpers hosted in a transparent activity: it holds the running link task,
 * takes that task's results through toUI, and closes the hosting activity when a dialog is
 * dismissed. Subclasses hook in through onMessage, updateProgress and onBeforeFinish. cancel
 * aborts the task and clears running.
 */
package com.baidu.lifenote.install;

import android.content.Context;
import android.content.DialogInterface;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.task.AbsLinkHandler;
import com.baidu.lifenote.task.ResultListener;
import com.baidu.lifenote.ui.activity.TransparentActivity;

public abstract class AbsInstaller
implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener, ResultListener {
	protected AbsLinkHandler task;
	protected Context context;
	protected byte state;
	protected boolean enabled = true;
	protected int progress;
	protected boolean running;

	public AbsInstaller(Context context) {
		this.context = context;
		running = true;
	}
	
	public void cancel() {
		if (task != null) {
			task.setAborted(true);
			task = null;
		}
		running = false;
	}

	protected void finishActivity() {
		// The context must be a TransparentActivity or the cast throws. The finishing check keeps
		// onBeforeFinish from running again once finish has been called.
		if (!((TransparentActivity)context).isFinishing()) {
			onBeforeFinish();
			((TransparentActivity)context).finish();
		}
	}
	
	protected void onBeforeFinish() {
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finishActivity();
	}

	@Override
	public void toUI(int what, String[] result) {
		// A null or empty result sets state to 1. Message 40 carries progress as its first string,
		// and every other message goes to onMessage.
		if (result == null || result.length == 0) {
			state = 1;
		} else if (what == 40) { //--progress
			updateProgress(result[0]);
		} else {
			onMessage(what, result);
		}
	}

	protected void onMessage(int what, String[] result) {
	}

	protected void updateProgress(String progStr) {
		int prog = (int)(Float.parseFloat(progStr) * (100 - progress) / 100F);
		int total = progress + prog;
		if (Config.enabled) NoteLog.debug("AbsInstaller", "progress = " + progress + "||" + prog);
	}
}
