/*
 * Runs messages for every instance on one shared daemon background HandlerThread, which is started
 * once at class load, so messages from all instances run one at a time. dispatchMessage catches
 * RuntimeException so one failing message cannot stop that shared looper.
 */
package com.baidu.lifenote.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

public class AsyncMessageHandler extends Handler {
	public static final String TAG = AsyncMessageHandler.class.getSimpleName();

	private static final HandlerThread handlerThread = new HandlerThread("AsyncHandler", Process.THREAD_PRIORITY_BACKGROUND);

	static {
		handlerThread.setDaemon(true);
		handlerThread.start();
	}

	public AsyncMessageHandler() {
		super(handlerThread.getLooper());
	}

	public AsyncMessageHandler(Callback callback) {
		super(handlerThread.getLooper(), callback);
	}

	@Override
	public void dispatchMessage(Message msg) {
		try {
			super.dispatchMessage(msg);
		} catch (RuntimeException ex) {
			if (Config.enabled) {
				ex.printStackTrace();
			}
		}
	}

}
