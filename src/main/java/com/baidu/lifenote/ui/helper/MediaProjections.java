package com.baidu.lifenote.ui.helper;

import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video.VideoColumns;

/**
 * 定义多媒体投影
 */
final class MediaProjections {

    /** 图像投影列 */
    static final String[] IMAGE_PROJECTION = {
            ImageColumns.TITLE,
            ImageColumns.DISPLAY_NAME,
            ImageColumns.DATA,
            ImageColumns.SIZE,
            ImageColumns.MIME_TYPE };

    /** 音频投影列 */
    static final String[] AUDIO_PROJECTION = {
            AudioColumns.TITLE,
            AudioColumns.DISPLAY_NAME,
            AudioColumns.DATA,
            AudioColumns.DURATION,
            AudioColumns.MIME_TYPE };

    /** 视频投影列 */
    static final String[] VIDEO_PROJECTION = {
            VideoColumns.TITLE,
            VideoColumns.DISPLAY_NAME,
            VideoColumns.DATA,
            VideoColumns.DURATION,
            VideoColumns.MIME_TYPE };
}
