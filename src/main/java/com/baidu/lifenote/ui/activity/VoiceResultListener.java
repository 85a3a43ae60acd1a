/*
 * Handles voice service callbacks for NoteEditActivity, reached through its
 * NoteVoiceServiceConnection. Only status 4 is acted on. Mode 2 saves recognized tag ids for the
 * draft through NoteService, and mode 4 turns a recorded voice URI into an audio attachment and
 * updates the editor toolbar. Null data, other statuses and other modes are ignored.
 */
package com.baidu.lifenote.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.baidu.lifenote.R;
import com.baidu.lifenote.service.NoteService;
import com.baidu.lifenote.service.ResultListener;
import com.baidu.lifenote.template.ui.PanelType;
import com.baidu.lifenote.type.Resource.ResourceType;
import com.baidu.lifenote.ui.helper.Attachment;
import com.baidu.lifenote.ui.helper.CallbackData;

import java.util.ArrayList;

class VoiceResultListener implements ResultListener {
    final NoteVoiceServiceConnection connection;

    VoiceResultListener(NoteVoiceServiceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onResult(CallbackData cbData) {
        if (cbData == null) {
            return;
        }
        int mode = cbData.getMode();
        int status = cbData.getStatus();
        switch (status) {
            case 4:
                switch (mode) {
                    case 2: // 保存识别出的标签
                        // Without a draft there is no guid to attach tags to, so nothing is
                        // stored. Tags are kept on the activity even when the context is missing.
                        if (connection.activity.draft != null) {
                            connection.activity.tags = cbData.getTagIds();
                            Context context = connection.activity.getApplicationContext();
                            if (connection.activity.tags != null && context != null) {
                                Intent saveTagIntent = new Intent("com.baidu.lifenote.action.SAVE_NOTE_TAG", null,
                                        context, NoteService.class);
                                saveTagIntent.putExtra("note_guid", connection.activity.draft.getGuid());
                                // The cast needs getTagIds to return an ArrayList; any other List
                                // type would throw ClassCastException here.
                                saveTagIntent.putStringArrayListExtra("note_tags",
                                        (ArrayList<String>) connection.activity.tags);
                                context.startService(saveTagIntent);
                            }
                        }
                        break;

                    case 4: // 添加录音附件
                        Uri voiceUri = cbData.getVoiceUri();
                        Context context = connection.activity.getApplicationContext();
                        // If there is no panel controller or no URI, nothing is added and the
                        // custom dialog is left in place.
                        if (connection.activity.panelController != null && voiceUri != null) {
                            Attachment attach = new Attachment(context, voiceUri, "Attach Voice", "audio/aac", ResourceType.AUDIO);
                            attach.setDuration(cbData.getDuration());
                            // The current location is filled in, then the attachment is added to
                            // the draft as a resource. Both calls are needed.
                            connection.activity.panelController.fillLocation(context, attach);
                            connection.activity.panelController.addAttachmentResource(attach);

                            /**
                             * 如果面板控制器存在，需要修改图标颜色和标志位变量
                             */
                            connection.activity.panelController.updateToolbarItem(PanelType.VOICE, R.drawable.voice_selected, true);

                            // The toolbar reset and dialog removal run only after the attachment
                            // is added, so the dialog stays up until the voice note is in the
                            // draft.
                            connection.activity.resetToolBar();
                            connection.activity.removeCustomDialog();
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }
}
