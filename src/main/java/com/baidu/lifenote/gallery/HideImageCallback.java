/*
 * Load callback that hides the given placeholder ImageView once the loader reports that the image
 * has finished loading.
 */
package com.baidu.lifenote.gallery;

import android.view.View;
import android.widget.ImageView;

class HideImageCallback implements LoadCallback {
	
	final ImagePagerAdapter adapter;
	final ImageView imageView;
	
	HideImageCallback(ImagePagerAdapter adapter, ImageView imageView) {
		this.adapter = adapter;
		this.imageView = imageView;
	}

	@Override
	public void onLoaded() {
		imageView.setVisibility(View.GONE);
	}

}
