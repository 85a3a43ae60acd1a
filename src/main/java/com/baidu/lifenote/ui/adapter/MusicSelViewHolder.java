/*
 * Holds a music row's title, check and playing views. It is stored as the row view's tag, so
 * recycled rows skip the findViewById lookups.
 */
package com.baidu.lifenote.ui.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 音频选择列表的视图保持
 * 
 */

class MusicSelViewHolder {
    final MusicSelAdapter owner;

    MusicSelViewHolder(MusicSelAdapter owner) {
	this.owner = owner;
    }

    TextView title;

    ImageView check;

    ImageView playing;

}
