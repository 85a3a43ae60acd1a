/*
 * Pages through a list of ImageInfo entries. Each page is a frame holding a centered placeholder
 * icon under a full-size ExtendedPhotoView, which the shared ImageLoader fills in. Each
 * ImageInfo's tag, index and selected values seed its photo view when the page is built.
 * destroyItem and saveItemStates copy the view's params, rotation and selection back, so edits
 * survive page recycling. Live pages are tracked by position through weak references, which
 * getPhotoView and rotatePhoto look up.
 */
package com.baidu.lifenote.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.lifenote.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class ImagePagerAdapter extends PagerAdapter {

	private ArrayList imageInfos; // ImageInfo
	private ImageLoader loader;
	private boolean cropEnabled;

	/**
	 * Maps position to a WeakReference of that page's photo view. Entries are added in
	 * instantiateItem and removed in destroyItem.
	 */
	private SparseArray viewRefs = new SparseArray();
	
	ImagePagerAdapter(Context context, ArrayList images, boolean cropEnabled) {
		imageInfos = images;

		loader = new ImageLoader(context.getApplicationContext());
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Caps loaded images at 80% of the screen in each dimension; a 720x1280 screen gives
		// 576x1024.
		loader.setMaxSize((int) (dm.widthPixels * 0.8f), (int) (dm.heightPixels * 0.8f));
		this.cropEnabled = cropEnabled;
	}

	@Override
	public int getCount() {
		return imageInfos.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Context context = container.getContext();

		FrameLayout frameLayout = new FrameLayout(context);
		ImageView imageView = new ImageView(context);
		imageView.setImageResource(R.drawable.empty_icon);
		imageView.setVisibility(View.VISIBLE);
		ImageInfo imageInfo = (ImageInfo) imageInfos.get(position);
		// Restores the page's saved state: tag and index feed the constructor, and selected feeds
		// setIsTrans.
		ExtendedPhotoView photoView = new ExtendedPhotoView(context, imageInfo.tag, imageInfo.index);
		photoView.setIsTrans(imageInfo.selected);
		//某些图片查看需求要截取操作
		if (cropEnabled) {
			photoView.setCropEnable();
		}
		
		// The callback hides the placeholder once loading completes. The placeholder is added to
		// the frame first, so the photo view draws above it.
		loader.displayImage(imageInfo, photoView, new HideImageCallback(this, imageView));
		viewRefs.put(position, new WeakReference(photoView));
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		frameLayout.addView(imageView,layoutParams);
		frameLayout.addView(photoView, -1, -1);
		container.addView(frameLayout, -1, -1);
		return frameLayout;
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Copies edit state back before the page goes. If the weak reference is already cleared,
		// the ImageInfo keeps its earlier values.
		ExtendedPhotoView photoView = getPhotoView(position);
		if (photoView != null) {
			ImageInfo imageInfo = (ImageInfo) imageInfos.get(position);
			imageInfo.tag = photoView.getParams();
			imageInfo.index = photoView.getRotateDegree();
			imageInfo.selected = photoView.isTrans();
		}
		
		View view = (View) object;
		container.removeView(view);
		viewRefs.remove(position);
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are the FrameLayouts returned by instantiateItem, so an identity comparison is
		// enough.
		return view == object;
	}

	public ExtendedPhotoView getPhotoView(int position) {
		WeakReference viewRef = (WeakReference) viewRefs.get(position);
		// Returns null when no page is live at that position or when the view has been collected.
		return viewRef == null ? null : (ExtendedPhotoView) viewRef.get();
	}
	
	public void release() {
		loader.clearCache();
	}

	@SuppressLint("UseSparseArrays")
	public void rotatePhoto(int position) {
		ExtendedPhotoView photoView = getPhotoView(position);
		if (photoView != null) {
			photoView.rotate(90);
		}
	}
	
	/**
	 * 保存各页图片的编辑、截取等状态
	 */
	public void saveItemStates() {
		// Unlike destroyItem, leaves every page in place and only copies state into the matching
		// ImageInfo entries. Cleared references are skipped.
		int size = viewRefs.size();
		for (int i = 0; i < size; i++) {
			int position = viewRefs.keyAt(i);
			WeakReference ref = (WeakReference) viewRefs.valueAt(i);
			if (ref == null) continue;
			
			ExtendedPhotoView photoView = (ExtendedPhotoView) ref.get();
			if (photoView == null) continue;
			
			ImageInfo imageInfo = (ImageInfo) imageInfos.get(position);
			imageInfo.tag = photoView.getParams();
			imageInfo.index = photoView.getRotateDegree();
			imageInfo.selected = photoView.isTrans();
		}
	}
	
}
