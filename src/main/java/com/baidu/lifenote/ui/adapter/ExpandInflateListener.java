/*
 * When the expand ViewStub inflates, this listener finds the edit, delete and share icons in the
 * inflated layout and stores them in the holder's checkIcon, lockIcon and starIcon fields. It
 * copies the stub's R.id.tag_position tag onto each icon and gives every icon the adapter's shared
 * clickListener, so one listener can tell from the clicked view which row it belongs to.
 */
package com.baidu.lifenote.ui.adapter;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.baidu.lifenote.R;

class ExpandInflateListener implements ViewStub.OnInflateListener {
    final NoteListAdapter adapter;
    final NoteViewHolder holder;

    ExpandInflateListener(NoteListAdapter adapter, NoteViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onInflate(ViewStub stub, View inflated) {
        // The value is whatever was tagged on the stub before inflation. If none was set, a null
        // is copied to the icons.
        Integer position = (Integer) stub.getTag(R.id.tag_position);

        holder.checkIcon = (ImageView) inflated.findViewById(R.id.note_list_expand_edit);
        if (holder.checkIcon != null) {
            holder.checkIcon.setTag(R.id.tag_position, position);
            holder.checkIcon.setOnClickListener(adapter.clickListener);
        }

        holder.lockIcon = (ImageView) inflated.findViewById(R.id.note_list_expand_delete);
        if (holder.lockIcon != null) {
            holder.lockIcon.setTag(R.id.tag_position, position);
            holder.lockIcon.setOnClickListener(adapter.clickListener);
        }

        holder.starIcon = (ImageView) inflated.findViewById(R.id.note_list_expand_share);
        if (holder.starIcon != null) {
            holder.starIcon.setTag(R.id.tag_position, position);
            holder.starIcon.setOnClickListener(adapter.clickListener);
        }
    }

}
