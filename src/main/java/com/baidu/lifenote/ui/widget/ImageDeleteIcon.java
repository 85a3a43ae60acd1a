package com.baidu.lifenote.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The delete mark on an image of the image panel (panel_image_item, id ItemDelete).
 */
public class ImageDeleteIcon extends ImageView {

    public ImageDeleteIcon(Context context) {
        super(context);
    }

    public ImageDeleteIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageDeleteIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
