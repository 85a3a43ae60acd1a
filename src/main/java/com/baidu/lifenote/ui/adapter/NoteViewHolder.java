/*
 * Holds the views of one note list row so the adapter can fill them without repeated lookups; it
 * only stores references, plus the adapter that created it.
 */
package com.baidu.lifenote.ui.adapter;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.lifenote.ui.widget.CircularImageView;
import com.baidu.lifenote.ui.widget.TagLinearLayout;
import com.baidu.lifenote.ui.widget.VoiceButton;

class NoteViewHolder {

    final NoteListAdapter adapter;

    ImageView arrowIcon;

    TextView dateText;

    CircularImageView avatarView;

    TextView hintText;

    View contentPanel;

    ImageView checkIcon;

    TextView timeText;

    TextView titleText;

    VoiceButton voiceButton;

    ImageView lockIcon;

    TextView extraText;

    TextView contentText;

    /**
     * A ViewStub is replaced in the view hierarchy once it is inflated, so this reference is only
     * useful until then.
     */
    ViewStub stubView;

    View footer;

    TagLinearLayout tagLayout;

    ImageView templateIcon;

    ImageView badgeImage;

    TextView countText;

    ImageView starIcon;

    View expandPanel;

    View actionBar;

    View editButton;

    View shareButton;

    ImageView moreButton;

    ImageView moreIcon;

    View divider;

    NoteViewHolder(NoteListAdapter adapter) {
        this.adapter = adapter;
    }

}
