package com.baidu.lifenote.common;

/**
 * Default is SCALE_TO_FILL. SCALE_CENTER_CROP is the only mode that crops.
 */
public enum ImageUtil$Options$ScaleType {
    /**
     * 拉伸目标尺寸
     */
    SCALE_TO_FILL,

    /**
     * 源图像按目标尺寸缩放
     */
    SCALE_ASPECT_FIT,

    /**
     * 源图像按比例撑满目标尺寸
     */
    SCALE_ASPECT_FILL,

    // 裁剪模式(裁剪图像适应ImageView宽高)

    // 将源图像的中心与目标图像的中心对齐，并剪切主，使源的几何体撑满目标。仅保持源比例的图像的2D变换。
    SCALE_CENTER_CROP,
}
