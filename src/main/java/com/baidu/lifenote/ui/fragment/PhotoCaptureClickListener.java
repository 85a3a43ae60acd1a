/*
 * Starts the camera app to take a photo into a given uri after checking that storage is usable,
 * then closes the dialog. Each failed check shows a toast and returns before the dismiss, so the
 * dialog stays open.
 */
package com.baidu.lifenote.ui.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.AppInfoUtil;
import com.baidu.lifenote.util.StorageUtils;

/**
 * Item Listener of Photo Capture.
 */
class PhotoCaptureClickListener implements View.OnClickListener {
    final CustomDialogFragment fragment;
    final Uri photoUri;
    final Dialog dialog;

    PhotoCaptureClickListener(CustomDialogFragment fragment, Uri photoUri, Dialog dialog) {
        this.fragment = fragment;
        this.photoUri = photoUri;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = fragment.getActivity();

        // With no activity attached, the checks and the camera launch are skipped, but the dialog
        // is still dismissed.
        if (activity != null) {
            if (!StorageUtils.isStorageAvailable(activity)) {
                // The message depends on whether a storage type exists: an unavailable SD card
                // when one does, a storage setup error when none does.
                if (StorageUtils.hasStorageType(activity)) {
                    Toast.makeText(activity, R.string.sdcard_unavailable_erroe, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.init_storage_erroe, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            if (!AppInfoUtil.isExternalStorageMounted()) {
                Toast.makeText(activity, R.string.sdcard_unavailable_erroe, Toast.LENGTH_SHORT).show();
                return;
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image to photoUri rather than return a
            // small bitmap.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            try {
                // Request code 2 identifies this capture when the result comes back to the
                // fragment's onActivityResult.
                fragment.startActivityForResult(intent, 2);
            } catch (ActivityNotFoundException error) {
                Toast.makeText(activity, R.string.camera_unavailable_error, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        dialog.dismiss();
    }
}
