/*
 * Runs on a worker looper and turns a note id into the card data of a NoteShowFragmnet. Message 1
 * loads the full note from the fragment's dataSource and fills the shared cardData with the guid,
 * date, template fields, image list and first audio resource. It then asks the fragment's
 * uiHandler to redraw the card with message 3 and queues message 2 on workHandler to build the
 * thumbnail. Message 2 hands the data to updateThumbnail, and message 6 recycles bitmaps and stops
 * the worker thread. The fragment is held weakly, and each message is dropped once the fragment is
 * gone or detached.
 */
package com.baidu.lifenote.ui.fragment;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.template.DurexTemplate;
import com.baidu.lifenote.template.LoveTemplate;
import com.baidu.lifenote.template.SlimTemplate;
import com.baidu.lifenote.template.Template;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.type.Resource;
import com.baidu.lifenote.type.Resource.ResourceType;
import com.baidu.lifenote.ui.adapter.NoteEditData;
import com.baidu.lifenote.ui.helper.ResourceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the note data of a NoteShowFragmnet on its worker thread.
 */
class NoteLoadHandler extends Handler {
    /**
     * A weak reference means queued messages do not keep a closed fragment alive.
     */
    private WeakReference fragmentRef;

    NoteLoadHandler(NoteShowFragmnet f, Looper looper) {
        super(looper);
        fragmentRef = new WeakReference(f);
    }

    @Override
    public void handleMessage(Message msg) {
        NoteShowFragmnet f = (NoteShowFragmnet) fragmentRef.get();
        if (f == null || f.isDetached()) {
            return;
        }

        switch (msg.what) {
            case 1:
                // arg1 carries the note identity passed to getFullNote.
                int identity = msg.arg1;
                if (f.dataSource != null) {
                    Note note = f.dataSource.getFullNote(identity);
                    if (note != null) {
                        NoteEditData data = f.cardData;
                        data.path = note.getGuid();
                        // A note without a guid stops here, so no redraw or thumbnail message is
                        // sent for it.
                        if (StringUtils.isBlank(data.path)) {
                            return;
                        }

                        f.updateDate(note);
                        // Only the three template names matched below fill template fields; any
                        // other name is stored in data.source and nothing more.
                        Template templateObject = note.getTemplate();
                        if (templateObject != null) {
                            data.source = templateObject.getName();
                            if ("durex".equals(data.source)) {
                                f.updateTemplate(f.context, data, (DurexTemplate) templateObject);
                            } else if ("love".equals(data.source)) {
                                f.updateTemplate(f.context, data, (LoveTemplate) templateObject);
                            } else if ("slim".equals(data.source)) {
                                f.updateTemplate(f.context, data, (SlimTemplate) templateObject);
                            }
                        }

                        // A fresh list replaces any images from an earlier load before the
                        // resources are scanned.
                        data.images = new ArrayList();
                        List list = note.getResources();
                        if (list != null && !list.isEmpty()) {
                            Resource resource;
                            ResourceType type;
                            for (Object res : list) {
                                resource = (Resource) res;
                                if (resource == null) {
                                    continue;
                                }
                                type = resource.getResourceType();
                                if (ResourceType.IMAGE == type) {
                                    data.images.add(resource);
                                }

                                // Once label is non-blank, later audio resources are skipped, so
                                // only one audio hash becomes the label and its duration is stored
                                // in type.
                                if (StringUtils.isBlank(data.label) && ResourceType.AUDIO == type) {
                                    data.label = resource.getHash();
                                    data.type = resource.getAttributes().getDuration();
                                }
                            }
                        }

                        if (!StringUtils.isBlank(data.label)) {
                            // The audio uri is built from the note guid, the audio hash and the
                            // AUDIO ordinal as the type code.
                            data.uri = ResourceManager.getInstance(f.context).getResourceUri(data.path, data.label, ResourceType.AUDIO.ordinal());
                        }

                        if (f.uiHandler != null) {
                            // Message 3 asks the UI-side handler to redraw the card with the
                            // fields filled so far.
                            f.uiHandler.sendEmptyMessage(3);
                        }

                        // -1 marks that no image has been shown yet; the slideshow step in
                        // NoteShowHandler computes (count + 1) % size, so -1 becomes 0, the first
                        // image.
                        data.count = -1;
                        data.text = note.getSourceUrl();
                        if (f.workHandler != null) {
                            // retryCount is reset before each new thumbnail pass.
                            f.retryCount = 0;
                            f.workHandler.obtainMessage(2, data).sendToTarget();
                        }
                    }
                }
                break;

            case 2:
                // msg.obj is the NoteEditData queued with message 2, either by message 1 here or
                // by the slideshow timer in NoteShowHandler.
                f.updateThumbnail((NoteEditData) msg.obj);
                break;

            case 6:
                // The field is cleared first and the local reference is used to quit, so the
                // bitmaps are recycled on this thread before its looper stops.
                HandlerThread thread = f.workThread;
                f.workThread = null;
                f.recycleBitmaps(true);
                thread.quit();
                break;

            default:
                break;
        }
    }
}
