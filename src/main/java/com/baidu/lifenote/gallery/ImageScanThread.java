/*
 * Scans device images on a background thread. The static scanImages call returns a map from folder
 * name to image list. Each entry is summarized into a FolderInfo, the list is sorted, and both are
 * posted to the UI thread through ScanResultRunnable. A null scan posts null for both the map and
 * the folder list.
 */
package com.baidu.lifenote.gallery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class ImageScanThread extends Thread {
	
	final ImageSelectorActivity activity;
	
	ImageScanThread(ImageSelectorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		HashMap images = ImageSelectorActivity.scanImages(activity.getApplicationContext());
		ArrayList folders = null;
		if (images != null) {
			folders = new ArrayList(images.size());
			for (Map.Entry entry : (Set<Map.Entry>) images.entrySet()) {
				FolderInfo folder = new FolderInfo();
				folder.setName((String) entry.getKey());
				folder.imageCount = ((ArrayList) entry.getValue()).size();
				// Each folder's list must be non-empty here, since its first image becomes the
				// cover.
				folder.coverImage = (ImageInfo) ((ArrayList) entry.getValue()).get(0);
				folders.add(folder);
			}
			
			Collections.sort(folders);
		}
		activity.runOnUiThread(new ScanResultRunnable(this, images, folders));
	}

}
