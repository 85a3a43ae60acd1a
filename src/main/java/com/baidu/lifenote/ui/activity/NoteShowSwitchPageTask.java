/*
 * Runs on the UI thread to load a new NoteHelper into NoteShowActivity's pager and open the note
 * whose guid it was given. It looks up that note's index, installs a new NoteViewPagerAdapter at
 * that index, releases the previous adapter and shows the note.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.ui.adapter.NoteViewPagerAdapter;

/**
 * @ClassName NoteShowSwitchPageTask
 * @Description 浏览页的切换页面任务
 */
class NoteShowSwitchPageTask implements Runnable {

    final NoteHelper notesHelper;
    final String noteGuid;
    final NoteShowImageShareHandler outer;

    NoteShowSwitchPageTask(NoteShowImageShareHandler msgHandler, NoteHelper noteshelper, String target) {
        outer = msgHandler;
        notesHelper = noteshelper;
        noteGuid = target;
    }

    @Override
    public void run() {
        outer.activity.notesHelper = notesHelper;
        outer.activity.currentIndex = 0;
        int count = outer.activity.notesHelper.getCount();
        // The index stays 0 when no note has a matching guid.
        for (int i = 0; i < count; i++) {
            if (noteGuid.equals(outer.activity.notesHelper.getGroupTitle(i))) {
                outer.activity.currentIndex = i;
                break;
            }

        }

        final NoteViewPagerAdapter adapter = new NoteViewPagerAdapter(
                outer.activity.getSupportFragmentManager(), notesHelper);
        outer.activity.pager.setAdapter(adapter);
        outer.activity.pager.setCurrentItem(outer.activity.currentIndex);
        if (outer.activity.viewedNotes != null) {
            outer.activity.viewedNotes.add(outer.activity.currentIndex);
        }
        // The old adapter is released only after the pager already uses the new one.
        if (outer.activity.pagerAdapter != null) {
            outer.activity.pagerAdapter.release();
        }
        outer.activity.pagerAdapter = adapter;
        outer.activity.pagerAdapter.showNote(outer.activity, outer.activity.currentIndex);
    }
}
