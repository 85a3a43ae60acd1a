/*
 * Handles UI-thread messages for a NoteShowFragmnet's card. Message 3 redraws the card. Message 4
 * finishes loading: it reveals the audio button, image count and thumbnail, fades out the loading
 * view and, when expanded, passes the data to NoteShowActivity, then falls into message 5. Message
 * 5 shows the current image and, with two or more images, advances the index and asks workHandler
 * for the next thumbnail after 2.5 seconds, which forms a slideshow loop. Message 7 shows a toast
 * from either a string or a string resource id.
 */
package com.baidu.lifenote.ui.fragment;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.ui.activity.NoteShowActivity;
import com.baidu.lifenote.ui.adapter.NoteEditData;

import java.lang.ref.WeakReference;

class NoteShowHandler extends Handler {
    private WeakReference fragmentRef;

    /**
     * super() binds the handler to the looper of the thread that builds it, so it must be created
     * on the UI thread for the view updates below.
     */
    NoteShowHandler(NoteShowFragmnet f) {
        super();
        fragmentRef = new WeakReference(f);
    }

    @Override
    public void handleMessage(Message msg) {
        NoteShowFragmnet f = (NoteShowFragmnet) fragmentRef.get();
        if (f == null || f.isDetached()) {
            return;
        }

        switch (msg.what) {
            case 3:
                f.updateCard();
                break;

            case 4:
                NoteEditData data = f.cardData;
                if (data == null) {
                    return;
                }

                if (!StringUtils.isBlank(data.label)) {
                    f.voicePlayButton.setVisibility(View.VISIBLE);
                }

                // The count badge appears only when there is more than one image.
                if (data.images != null && data.images.size() > 1) {
                    f.imageCountText.setVisibility(View.VISIBLE);
                    f.imageCountText.setText(String.valueOf(data.images.size()));
                }

                // The thumbnail can be tapped only when fromResource is true.
                f.thumbnailView.setClickable(f.fromResource);

                Animation animation = AnimationUtils.loadAnimation(f.context, R.anim.fade_out);
                // The fragment itself receives the fade-out animation callbacks.
                animation.setAnimationListener(f);
                f.loadingView.startAnimation(animation);

                data.selected = true;

                if (f.expanded) {
                    Activity activity = f.getActivity();
                    if (activity != null && !activity.isFinishing() && activity instanceof NoteShowActivity) {
                        ((NoteShowActivity) activity).notifyNoteDataReady(f.position, data);
                    }
                }

                // falls through to show the current image

            case 5:
                // data is read again because execution reaches here either directly with message 5
                // or by falling through from message 4.
                data = f.cardData;
                if (data == null) {
                    return;
                }

                // The tag records the index of the image now shown, taken before count is advanced
                // below.
                f.thumbnailView.setTag(R.id.tag_position, Integer.valueOf(data.count));

                if (data.image != null && !data.image.isRecycled()) {
                    f.thumbnailView.setImageBitmap(data.image);
                } else {
                    f.thumbnailView.setImageDrawable(null);
                }

                // With zero or one image there is nothing to cycle, so the slideshow loop ends
                // here.
                if (data.images == null || data.images.size() <= 1) {
                    return;
                }

                // Example with three images: a count of 2 becomes (2 + 1) % 3 = 0, wrapping back
                // to the first image.
                data.count = (data.count + 1) % data.images.size();
                if (f.workHandler != null) {
                    // Message 2 on the worker builds the next thumbnail 2500 ms later, which leads
                    // back to message 5 and keeps the cycle going.
                    f.workHandler.sendMessageDelayed(f.workHandler.obtainMessage(2, data), 2500L);
                }

                break;

            case 7:
                Activity activity = f.getActivity();
                if (activity == null || activity.isFinishing()) {
                    return;
                }

                Toast toast = null;
                // A non-blank string in obj takes priority; otherwise a positive arg1 is used as a
                // string resource id, and with neither no toast is shown.
                String hint = (String) msg.obj;
                if (!StringUtils.isBlank(hint)) {
                    toast = Toast.makeText(activity, hint, Toast.LENGTH_SHORT);
                } else if (msg.arg1 > 0) {
                    toast = Toast.makeText(activity, msg.arg1, Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.show();
                }
                break;

            default:
                break;
        }
    }

}
