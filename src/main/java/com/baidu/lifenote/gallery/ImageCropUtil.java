/*
 * Turns an optional JSON crop description into view geometry. createCropMatrix builds a
 * scale-and-translate matrix: with no crop description it center-crops the whole image into the
 * view, and with crop rates it scales the cropped region to fill the view and moves its top-left
 * corner to the origin. applyCropRates enlarges requested decode sizes so that the cropped part
 * still meets them. Malformed JSON is caught and logged only when Config.enabled is set. Parsing
 * runs before any assignment, so on failure the matrix stays identity and the options stay
 * unchanged.
 */
package com.baidu.lifenote.gallery;

import android.graphics.Matrix;
import android.text.TextUtils;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.ImageUtil;

import org.json.JSONObject;

public class ImageCropUtil {

	/**
	 * Non-positive view sizes return the identity matrix without reading cropContext.
	 */
	public static Matrix createCropMatrix(int viewWidth, int viewHeight, int originWidth, int originHeight, String cropContext) {
		Matrix cropMatrix = new Matrix();
		if (viewWidth <= 0 || viewHeight <= 0) return cropMatrix;
		
		try {
			if (TextUtils.isEmpty(cropContext)) {
				float scale = 1;
				float translateX = 0;
				float translateY = 0;
				// Compares aspect ratios by cross-multiplying. A 400x200 image in a 100x100 view
				// gives 40000 > 20000, so the height fits: scale = 0.5 and translateX = (100 -
				// 200) * 0.5 = -50.
				if (originWidth * viewHeight > viewWidth * originHeight) {
					scale = viewHeight / (float) originHeight;  
					translateX = (viewWidth - originWidth * scale) * 0.5f; 
				} else {
					scale = viewWidth / (float) originWidth;
					translateY = (viewHeight - originHeight * scale) * 0.5f;
				} 
				cropMatrix.setScale(scale, scale);
				// Offsets are snapped to whole pixels after scaling.
				cropMatrix.postTranslate((int) (translateX + 0.5f), (int) (translateY + 0.5f));
			} else {
				JSONObject json = new JSONObject(cropContext);
				float widthRate = Float.parseFloat(json.getString("cropWidthRate"));
				float heightRate = Float.parseFloat(json.getString("cropHeightRate"));
				float leftRate = Float.parseFloat(json.getString("cropLeftRate"));
				float topRate = Float.parseFloat(json.getString("cropTopRate")); 
				float cropWidth = originWidth * widthRate;
				float cropHeight = originHeight * heightRate;
				
				float scale = 1;
				// Picks the scale that makes the crop region cover the view. A 200x100 crop in a
				// 100x100 view compares 20000 > 10000, so scale = 100 / 100 = 1 and the crop fills
				// the height.
				if (viewHeight * cropWidth > viewWidth * cropHeight) {
					scale = viewHeight / cropHeight;
				} else {
					scale = viewWidth / cropWidth;
				}
				
				// Rates are fractions of the original image, so the crop's left edge sits at
				// originWidth * leftRate before scaling. Negating the scaled offset puts that
				// corner at the view origin instead of centering it.
				float translateX = -originWidth * scale * leftRate;
				float translateY = -originHeight * scale * topRate;
				cropMatrix.setScale(scale, scale);
				cropMatrix.postTranslate((int) (translateX + 0.5f), (int) (translateY + 0.5f));
			}
		} catch (Exception e) {
			// cropContext格式错误
			if (Config.enabled) e.printStackTrace();
		}
		
		return cropMatrix;
	}
	
	/**
	 * Divides positive requested sizes by the crop rates. A 100-pixel request with cropWidthRate
	 * 0.5 becomes 200, so the cropped half still decodes at 100 pixels. Zero or negative requests
	 * are left as they are.
	 */
	public static void applyCropRates(String cropContext, ImageUtil.Options opts) {
		if (TextUtils.isEmpty(cropContext)) return;
		
		try {
			JSONObject json = new JSONObject(cropContext);
			float widthRate = Float.parseFloat(json.getString("cropWidthRate"));
			float heightRate = Float.parseFloat(json.getString("cropHeightRate"));
			// 按截取比例换算尺寸
			if (opts.reqWidth > 0) {
				opts.reqWidth = (int) (opts.reqWidth / widthRate);
			}
			if (opts.reqHeight > 0) {
				opts.reqHeight = (int) (opts.reqHeight / heightRate);
			}
		} catch (Exception e) {
			// cropContext格式错误
			if (Config.enabled) e.printStackTrace();
		}
	}
	
}
