/*
 * Carries scan results to the UI thread. run hands the image map and the sorted folder list,
 * either possibly null, to the activity's updateFolderList.
 */
package com.baidu.lifenote.gallery;

import java.util.ArrayList;
import java.util.HashMap;

class ScanResultRunnable implements Runnable {

	final ImageScanThread scanThread;
	final HashMap imageMap;
	final ArrayList folders;

	ScanResultRunnable(ImageScanThread scanThread, HashMap imageMap, ArrayList folders) {
		this.scanThread = scanThread;
		this.imageMap = imageMap;
		this.folders = folders;
	}

	@Override
	public void run() {
		scanThread.activity.updateFolderList(imageMap, folders);
	}

}
