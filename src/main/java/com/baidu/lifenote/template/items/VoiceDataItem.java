/*
 * Item for the draft's last attachment, built by loadResources for the voice key. The uri comes
 * from the resource, and the duration comes from its attributes when present, otherwise it stays
 * zero.
 */
package com.baidu.lifenote.template.items;

import android.net.Uri;

/**
 * 语音数据项目
 * 
 */
public class VoiceDataItem extends DataItem {

    /** Uri */
    private Uri uri;

    /**voice长度*/
    private int duration;

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
   

    public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Duration has no getter, so this string is the only place it appears in this code.
	 */
	@Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("VoiceDataItem(");
        builder.append(super.toString());
        builder.append(", ");
        builder.append("uri:");
        builder.append(uri);
        builder.append(", ");
        builder.append("duration:");
        builder.append(duration);
        builder.append(")");
        return builder.toString();
    }
}
