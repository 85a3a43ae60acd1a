/*
 * Receives voice service results and turns them into voice panel updates and panel listener calls,
 * switching on the result status. Status 1 resets the elapsed seconds, 2 forwards interim text, 3
 * updates the shown time, 4 handles the end of a recording, 5 stops the animation and 6 shows an
 * error toast. It reaches the panel through the service connection that created it.
 */
package com.baidu.lifenote.template.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.baidu.lifenote.audio.ErrorMessages;
import com.baidu.lifenote.service.ResultListener;
import com.baidu.lifenote.ui.helper.CallbackData;

import java.util.ArrayList;
import java.util.List;

class VoiceEventCallback implements ResultListener {

    final VoiceServiceConnection connection;

    VoiceEventCallback(VoiceServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onResult(CallbackData result) {
        if (result == null) {
            return;
        }

        // The mode matters only for end results and error messages.
        int mode = result.getMode();
        switch (result.getStatus()) {
            case 1:
                connection.panel.elapsedSeconds = 0;
                break;
            case 2:
                // 返回临时结果
                String text = result.getText();
                
                PanelCallback callback = connection.panel.getListener();
                if (callback != null) {
                    // Interim text goes to the listener as a Bundle with VOICE_RET_TYPE 1 and
                    // result code 0.
                    Bundle rets = new Bundle();
                    rets.putInt("VOICE_RET_TYPE", 1);
                    rets.putString("PARSE_TEXT", text);
                    callback.onResult(connection.panel, 0, rets);
                }
                break;
            case 3:
                // 返回当前已经录制的时长
                int duration = result.getDuration();
                connection.panel.updateTime(duration);
                break;
            case 4:
                // Only modes 1 and 3 deliver an end result; other modes go straight to the
                // save-done notice below.
                if ((1 == mode) || (3 == mode)) {
                    // 已经按下了取消按钮，直接返回
                    if (connection.panel.cancelled) {
                        // 通知录音保存结束
                        if (connection.panel.callback != null) {
                            connection.panel.callback.voiceSaveDone();
                        }
                        // Returning here skips stopAnimation and the save-done notice below, which
                        // is why the notice is sent just before.
                        return;
                    }
                    String final_ret = result.getText();
                    Uri audioUri = result.getVoiceUri();
                    List tagIdLst = result.getTagIds();
                    int duration_time = result.getDuration();
                    
                    PanelCallback callback1 = connection.panel.getListener();
                    if (callback1 != null) {
                        if (duration_time >= 2000) { // 时长达到2000才保存
                            // A recording that is long enough goes out as type 3 with text, audio
                            // uri, tag ids and duration under result code 0. For example, a
                            // duration of 2500 passes the check and 1999 does not.
                            Bundle rets = new Bundle();
                            rets.putInt("VOICE_RET_TYPE", 3);
                            rets.putString("PARSE_TEXT", final_ret);
                            rets.putParcelable("PARSE_URI", audioUri);
                            rets.putStringArrayList("PARSE_TAGIDS", (ArrayList<String>)tagIdLst);
                            rets.putInt("PARSE_DRUATION", duration_time);

                            callback1.onResult(connection.panel, 0, rets);
                        }
                        else {
                            // A short recording is reported as type 4 with code 1 and NEED_CLOSE.
                            // It carries the panel's show state and, when set, the panel's own
                            // audio uri rather than the one in this result.
                            Bundle rets = new Bundle();
                            rets.putInt("VOICE_RET_TYPE", 4);
                            rets.putSerializable("show_state", connection.panel.showState);
                            rets.putBoolean("NEED_CLOSE", true);
                            if (connection.panel.audioUri != null) {
                                rets.putParcelable("PARSE_URI", connection.panel.audioUri);
                            }
                            // Setting cancelled afterwards makes any later end result in mode 1 or
                            // 3 take the early return above.
                            callback1.onResult(connection.panel, 1, rets);
                            // 标记为已取消
                            connection.panel.cancelled = true;
                        }
                    }
                    // 停止录音动画
                    connection.panel.stopAnimation();
                }

                // Every end result that does not return early ends with this save-done notice,
                // whatever its mode.
                if (connection.panel.callback != null) {
                    connection.panel.callback.voiceSaveDone();
                }

                break;
            case 5:
                // 停止录音动画
                connection.panel.stopAnimation();
                break;
            case 6:
                // The message key packs the mode into the upper 16 bits and the error code into
                // the lower 16 bits; for example, mode 1 and code 5 give 65541. No toast appears
                // once the panel has no activity.
                FragmentActivity activity = connection.panel.getActivity();
                if (activity != null) {
                    Toast.makeText(
                            activity,
                            ErrorMessages.getMessage(activity, (mode << 16) | result.getErrorCode()),
                            Toast.LENGTH_LONG).show();
                }
            default:
                break;
        }
    }
}
