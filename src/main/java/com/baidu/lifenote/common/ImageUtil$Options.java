package com.baidu.lifenote.common;

import android.graphics.Bitmap;

/**
 * Decode settings read by ImageUtil. Loaders overwrite srcWidth and srcHeight, and center crop may
 * shrink reqWidth and reqHeight.
 */
public class ImageUtil$Options {

    /**
     * 目标宽度 <=0忽略
     */
    public int reqWidth;

    /**
     * 目标高度 <=0忽略
     */
    public int reqHeight;

    /**
     * 是否抖动
     */
    public boolean dither = false;

    /**
     * 解码后的像素是否可被系统回收
     */
    public boolean purgeable;

    /**
     * 独占缓冲区空间
     */
    public byte[] tempStorage;

    /**
     * 解码后是否可变
     */
    public boolean mutable;

    /**
     * 解码色彩模式
     */
    public Bitmap.Config preferredConfig;

    /**
     * 是否共享输入源数据
     */
    public boolean inputShareable;

    /**
     * 源图片宽度
     */
    public int srcWidth;

    /**
     * 源图片高度
     */
    public int srcHeight;

    /**
     * 缩放模式
     */
    public ImageUtil$Options$ScaleType scaleType;

    /**
     * Defaults: stretch mode and ARGB_8888. Requested sizes are 0, so no scaling is applied.
     */
    public ImageUtil$Options() {
        scaleType = ImageUtil$Options$ScaleType.SCALE_TO_FILL;
        preferredConfig = Bitmap.Config.ARGB_8888;
    }
}
