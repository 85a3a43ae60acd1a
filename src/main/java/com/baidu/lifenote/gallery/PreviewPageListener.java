/*
 * Keeps the preview activity in step with the pager. On each page selection it records the
 * position and refreshes the title, and also the select box when select mode is on.
 */
package com.baidu.lifenote.gallery;

import android.support.v4.view.ViewPager;

class PreviewPageListener implements ViewPager.OnPageChangeListener {
	
	final ImagePreviewActivity activity;
	
	PreviewPageListener(ImagePreviewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		activity.position = position;
		activity.updateTitle();
		if (activity.selectMode) {
			activity.updateSelectBox();
		}
	}

}
