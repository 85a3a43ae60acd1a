/*
 * Routes taps on a note card to the adapter. Every clickable view carries its list position in the
 * tag_position tag. A long press on the title toggles expansion, and a tap forwards to the
 * adapter's listener when one is set. The edit, delete and share actions also collapse the card
 * afterwards, while a title tap leaves it as it is.
 */
package com.baidu.lifenote.ui.adapter;

import android.view.View;

import com.baidu.lifenote.R;
import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

class CardClickListener implements View.OnClickListener, View.OnLongClickListener {

    final NoteListAdapter adapter;

    CardClickListener(NoteListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;
        switch (v.getId()) {
            case R.id.note_list_card_title:
                Integer position = (Integer) v.getTag(R.id.tag_position);
                adapter.toggleExpanded(position);
                handled = true;
                break;
        }
        // Only the title consumes a long press; other views return false so the default long-click
        // handling continues.
        return handled;
    }

    @Override
    public void onClick(View v) {
        Integer position = (Integer) v.getTag(R.id.tag_position);
        // A view without a position tag is ignored, and this is logged only when Config.enabled is
        // set.
        if (position == null) {
            if (Config.enabled) NoteLog.error(NoteListAdapter.TAG,
                    "NoteListAdapter onClick position == null");
            return;
        }
        switch (v.getId()) {
            case R.id.note_list_card_title:
                if (adapter.listener != null) {
                    adapter.listener.onItemView(position);
                }
                break;
            case R.id.note_list_expand_edit:
                if (adapter.listener != null) {
                    adapter.listener.onItemEdit(position);
                }
                adapter.collapse(position);
                break;
            case R.id.note_list_expand_delete:
                if (adapter.listener != null) {
                    adapter.listener.onItemDelete(position);
                }
                adapter.collapse(position);
                break;
            case R.id.note_list_expand_share:
                if (adapter.listener != null) {
                    adapter.listener.onItemShare(position);
                }
                adapter.collapse(position);
                break;
        }
    }
}
