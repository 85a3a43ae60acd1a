/*
 * Holds one picked image in the editing panel, with its rotation state and one cached saved result
 * per orientation. save writes a rotated copy to the temporary notes folder, renames it after a
 * salted digest and returns an EditedImage. putResult can then store that result under its
 * orientation.
 */
package com.baidu.lifenote.template.ui;

import android.content.Context;
import android.net.Uri;

import com.baidu.lifenote.common.DigestUtil;
import com.baidu.lifenote.common.ImageSize;
import com.baidu.lifenote.ui.helper.Attachment;
import com.baidu.lifenote.ui.widget.ImageRotateView.Orientation;
import com.baidu.lifenote.util.StorageUtils;

import java.io.File;

class ImageItem {

    String path;

    Uri uri;

    /**
     * Indexed by Orientation ordinal; getResult reads the slot for the current rotation and
     * putResult fills the slot for the result's orientation.
     */
    EditedImage[] results = new EditedImage[4];

    int baseRotation;

    int extraRotation;

    boolean flagged;

    boolean transformable = true;

    /**
     * 获取图片方向
     */
    int getRotation()
    {
        // Example: base 270 plus extra 180 gives 450 % 360 = 90. A sum that is not a multiple of
        // 90 falls through to ORIENTATION_0 in getOrientation.
        return (baseRotation + extraRotation) % 360;
    }

    Orientation getOrientation() {
        Orientation mOrientation = Orientation.ORIENTATION_0;
        switch (getRotation()) {
            case 90:
                mOrientation = Orientation.ORIENTATION_90;
                break;
            case 180:
                mOrientation = Orientation.ORIENTATION_180;
                break;
            case 270:
                mOrientation = Orientation.ORIENTATION_270;
                break;
        }
        return mOrientation;
    }

    EditedImage getResult() {
        return results[getOrientation().ordinal()];
    }

	void putResult(EditedImage result) {
		results[result.orientation.ordinal()] = result;
	}

    /**
     * 保存编辑后的图片并返回结果
     */
    EditedImage save(Context context)
    {
        String folder = StorageUtils.getNotesTmpDir();
        // The temporary file is first named after the MD5 of the source URI path, and is renamed
        // once its content has been written.
        String fileName = DigestUtil.md5(uri.getPath());
        String filePath = folder + File.separator + fileName;
        ImageSize size = Attachment.saveRotatedImage(context, uri, filePath, getRotation());
        EditedImage result = null;
        // A null size means no rotated copy was produced; save then returns null and renames
        // nothing.
        if (size != null) {
            result = new EditedImage();
            if (flagged) {
                // Bit 0 of flags records that the item was flagged.
                result.flags |= 1;
            }
            result.orientation = getOrientation();
            result.width = size.width;
            result.height = size.height;
            // The final name is derived from the written file and the current time, so saving the
            // same image again gives a new name.
            result.fileName = DigestUtil.md5WithSalt(new File(filePath), System.currentTimeMillis());
            String targetPath = folder + File.separator + StorageUtils.toDataFileName(result.fileName);
            StorageUtils.renameFile(filePath, targetPath);
            result.original = uri;
            result.saved = Uri.fromFile(new File(targetPath));
            result.sourcePath = path;
        }

        return result;
    }

}
