/*
 * Receives the user-info reply from the account SDK and starts a PortraitLoadTask that downloads
 * the portrait into the given CircularImageView. System errors, an invalid session, network
 * failures and finish are all ignored, so the view keeps whatever image it had.
 */
package com.baidu.lifenote.ui.fragment;

import android.text.TextUtils;

import com.baidu.lifenote.ui.widget.CircularImageView;
import com.baidu.sapi2.shell.callback.GetUserInfoCallBack;
import com.baidu.sapi2.shell.response.GetUserInfoResponse;
import com.baidu.sapi2.shell.response.SapiResponse;

/**
 * Callback to Load Portrait.
 */
class PortraitLoadCallback extends GetUserInfoCallBack {

    final CustomDialogFragment dialogFragment;
    final CircularImageView portraitView;

    PortraitLoadCallback(CustomDialogFragment dialogFragment, CircularImageView portraitView) {
        this.dialogFragment = dialogFragment;
        this.portraitView = portraitView;
    }

    @Override
    public void onSuccess(SapiResponse response) {
        loadPortrait((GetUserInfoResponse) response);
    }

    @Override
    public void onSystemError(int code) {
    }

    @Override
    public void onBdussInvalid() {
    }

    @Override
    public void onNetworkFailed() {
    }

    @Override
    public void onFinish() {
    }

    public void loadPortrait(GetUserInfoResponse response) {
        // With no reply or an empty portrait address, nothing is downloaded.
        if (response == null || TextUtils.isEmpty(response.portrait)) {
            return;
        }

        // Appending the current time as cdnversion makes each request url unique, so a cached copy
        // is not reused.
        String path = response.portrait + "?cdnversion=" + String.valueOf(System.currentTimeMillis());
        // The task is stored on the fragment, so the fragment holds a reference to the running
        // download.
        dialogFragment.task = new PortraitLoadTask(dialogFragment, portraitView);
        dialogFragment.task.execute(path);
    }

}
