/*
 * Shows a yes/no confirmation for whichever task is registered under a key. It finishes the
 * hosting activity when no dialog appears, or when the dialog is dismissed.
 */
package com.baidu.lifenote.install;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.baidu.lifenote.R;
import com.baidu.lifenote.task.AbsNotifyTask;

public class ConfirmDialog extends AbsInstaller {
	boolean confirmed = false;

	public ConfirmDialog(Context context, int taskKey) {
		super(context);
		AbsNotifyTask.dispatch(taskKey, this);
		// dispatch runs synchronously, so confirmed is already true here if the task's callback
		// called showConfirm.
		if (!confirmed) {
			finishActivity();
		}
	}

	public void showConfirm(String message, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setMessage(message);
		builder.setPositiveButton(R.string.bt_yes, listener);
		builder.setNegativeButton(R.string.bt_no, listener);
		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(this);
		dialog.show();
		confirmed = true;
	}

}
