/*
 * Holds the result of saving one edited picture: its source and saved URIs, the orientation it was
 * rotated to, its pixel size, flag bits and descriptive metadata.
 */
package com.baidu.lifenote.template.ui;

import android.net.Uri;

import com.baidu.lifenote.ui.widget.ImageRotateView.Orientation;

public class EditedImage {

	public Uri original;
	public Uri saved;
	public String sourcePath;
	public Orientation orientation;
	public int width;
	public int height;
	public int flags;
	public String fileName;
	public boolean checked;
	public String mimeType;
	public double latitude;
	public double longitude;
	public String description;
	/**
	 * Null-safe match: two null paths match, but a null and a non-null path do not.
	 */
	public boolean matchesSourcePath(String path) {
		return (this.sourcePath == null && path == null) ||
				(this.sourcePath != null && this.sourcePath.equals(path));
	}

}
