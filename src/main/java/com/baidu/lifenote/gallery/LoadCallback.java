/*
 * Implementations react in onLoaded; HideImageCallback uses it to hide a placeholder.
 */
package com.baidu.lifenote.gallery;

/**
 * 在ImageLoader中使用的回调接口
 */
public interface LoadCallback {
	
	void onLoaded();
}
