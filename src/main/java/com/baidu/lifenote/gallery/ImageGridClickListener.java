/*
 * On a grid tap, passes the image adapter's current image list and the tapped position to the
 * activity's previewImage.
 */
package com.baidu.lifenote.gallery;

import android.view.View;
import android.widget.AdapterView;

class ImageGridClickListener implements AdapterView.OnItemClickListener {

	final ImageSelectorActivity activity;
	
	ImageGridClickListener(ImageSelectorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView av, View v, int pos, long id) {
		activity.previewImage(activity.imageAdapter.getImages(), pos);
	}

}
