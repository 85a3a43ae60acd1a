package com.baidu.lifenote.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

/**
 * Item Listener of Image Picker.
 */
class ImagePickerClickListener implements View.OnClickListener {
    final CustomDialogFragment fragment;
    final String chooserTitle;
    final Dialog dialog;

    ImagePickerClickListener(CustomDialogFragment fragment, String chooserTitle, Dialog dialog) {
        this.fragment = fragment;
        this.chooserTitle = chooserTitle;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // A detached fragment cannot start the picker; the dialog is only dismissed then.
        if (fragment.getActivity() != null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Started from the fragment so the picked image comes back under request code 1.
            fragment.startActivityForResult(Intent.createChooser(intent, chooserTitle), 1);
        }
        dialog.dismiss();
    }
}
