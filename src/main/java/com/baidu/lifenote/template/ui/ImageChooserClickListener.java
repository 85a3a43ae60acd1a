/*
 * Handles the panel's gallery and camera buttons, capping the images shown in the panel's adapter
 * at five.
 */
package com.baidu.lifenote.template.ui;

import android.view.View;
import android.widget.Toast;

import com.baidu.lifenote.R;

/**
 * 图片选择入口监听器
 *
 */
class ImageChooserClickListener implements View.OnClickListener {

    final ImagePanel panel;

    ImageChooserClickListener(ImagePanel panel) {
        this.panel = panel;
    }

    @Override
    public void onClick(View v) {
        // Room left under the cap of five. For example, 3 visible images leave 2, which is passed
        // to the gallery as its pick limit; at 0 or below, a toast naming the limit appears and
        // nothing opens.
        int maxcout = 5 - panel.imageAdapter.getVisibleCount();
        if (maxcout <= 0) {
            Toast.makeText(panel.getActivity().getApplicationContext(),
                    panel.getString(R.string.gallery_max_cout_text, 5), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (v.getId()) {
            case R.id.image_panel_choose_gallery: {
                panel.chooseFromGallery(maxcout);
            }
                break;
            case R.id.image_panel_choose_camera:    //相机
                panel.openCamera();
                break;
        }
    }
}
