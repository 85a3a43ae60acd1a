/*
 * Adapts the share SDK's listener interface to ShareCallbacks and adds toasts for the user. Every
 * callback clears the SDK's share state with SocialShare.clean and then forwards to the matching
 * ShareCallbacks method, which records the statistic and resets the pending card type.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.widget.Toast;

import com.baidu.cloudsdk.BaiduException;
import com.baidu.cloudsdk.IBaiduListener;
import com.baidu.cloudsdk.social.share.SocialShare;
import com.baidu.lifenote.R;
import com.baidu.lifenote.common.ImageUtil;
import com.baidu.lifenote.util.StorageUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareListener implements IBaiduListener {

    Context context;

    public ShareListener(Context ctx) {
        context = ctx;
    }

    @Override
    public void onCancel() {
        SocialShare.clean();
        ShareCallbacks.onShareCancel();
    }

    @Override
    public void onComplete() {
        SocialShare.clean();
        ShareCallbacks.onShareComplete(context);
    }

    @Override
    public void onComplete(JSONObject arg0) {
        // arg0 is dereferenced directly, so this callback needs a non-null result even though
        // ShareCallbacks accepts null.
        String mediaType = arg0.optString("mediatype");
        // custom1 marks a save-to-device share: the share image is written to storage, the media
        // scanner is told about the new file, and the toast names the fixed /sdcard/LIFENOTE/
        // folder.
        if (mediaType != null && "custom1".equals(mediaType)) {
            String path = StorageUtils.createShareImage();
            if (path != null) {
                ImageUtil.notifyMediaScanner(context, path);
                Toast.makeText(context, String.format(
                        context.getString(R.string.share_save_local_success),
                        "/sdcard/LIFENOTE/"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context,
                        context.getString(R.string.share_save_local_fail),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.share_result_success,
                    Toast.LENGTH_LONG).show();
        }

        SocialShare.clean();
        ShareCallbacks.onShareObjectComplete(arg0, context);
    }

    @Override
    public void onComplete(JSONArray arg0) {
        // Array results show no toast and record no statistic.
        SocialShare.clean();
        ShareCallbacks.onShareArrayComplete(arg0, context);
    }

    @Override
    public void onError(BaiduException arg0) {
        Toast.makeText(context, context.getString(R.string.share_result_failed),
                Toast.LENGTH_LONG).show();

        SocialShare.clean();
        ShareCallbacks.onShareError(arg0);
    }

}
