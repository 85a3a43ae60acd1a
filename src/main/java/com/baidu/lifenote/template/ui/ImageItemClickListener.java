/*
 * Opens the preview screen for a tapped image in the image panel, passing a one-entry list built
 * from that item.
 */
package com.baidu.lifenote.template.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.baidu.lifenote.gallery.ImageInfo;
import com.baidu.lifenote.gallery.ImagePreviewActivity;

import java.util.ArrayList;

/**
 * 图片被点击处理监听器
 *
 */
class ImageItemClickListener implements AdapterView.OnItemClickListener {

    final ImagePanel panel;

    ImageItemClickListener(ImagePanel panel) {
        this.panel = panel;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int len = panel.imageItems.size();
        // Positions outside the panel's item list are ignored.
        if (len != 0 && position < len) {
            ArrayList<ImageInfo> data = new ArrayList<ImageInfo>(len);

            ImageItem item = panel.imageItems.get(position);
            // The entry carries the item's uri and extra rotation, with its path as tag and the
            // tapped position in total.
            ImageInfo info = new ImageInfo(null, item.uri, item.extraRotation);
            info.tag = item.path;
            info.total = position;
            data.add(info);

            // Rotation and cropping are both enabled. The result comes back with request code 103,
            // and the panel's state is set to 1 once the screen has been requested.
            Intent intent = new Intent(panel.getActivity(), ImagePreviewActivity.class);
            intent.putExtra("image_list", data);
            intent.putExtra("is_rotate", true);
            intent.putExtra("is_crop", true);
            panel.startActivityForResult(intent, 103);
            panel.setState(1);
        }
    }
}
