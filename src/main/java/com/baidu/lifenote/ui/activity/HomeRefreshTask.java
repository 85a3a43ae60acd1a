/*
 * Builds the home list's NoteCache and hands it to ApplyRefreshResult through activity.handler.
 * Tasks are serialized through activity.syncLock and the refreshing flag: run waits until no
 * refresh is active and claims it. The claim is released either by ApplyRefreshResult or by an
 * early return here. When a cache exists and msgType is not 5 to 8, a new NoteCache built from the
 * current one takes a single insert (1), update (2), delete (3) or load-more (4), and other values
 * leave it unchanged. Otherwise the cache is rebuilt with a selection chosen by msgType.
 */
package com.baidu.lifenote.ui.activity;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.NoteUtils;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.type.NoteType;
import com.baidu.lifenote.ui.helper.NoteCache;

/**
 * 刷新数据任务类，由于数据量大，加载耗时，独立线程处理，避免阻塞主线程
 */
class HomeRefreshTask implements Runnable {
    final HomeActivity activity;
    /**
     * Not final: an update that drops the note out of the type filter rewrites it to 3, so
     * ApplyRefreshResult treats it as a delete.
     */
    int msgType;
    String noteGuid;

    public HomeRefreshTask(HomeActivity activity, int msgType, String noteGuid) {
        this.activity = activity;
        this.msgType = msgType;
        this.noteGuid = noteGuid;
    }

    @Override
    public void run() {
        boolean removed = false;
        // The while loop rechecks after every wake-up, since each notify wakes only one waiter and
        // interrupts are ignored.
        synchronized (activity.syncLock) {
            while (activity.refreshing) {
                try {
                    activity.syncLock.wait();
                } catch (InterruptedException e) { // ignore
                }
            }
            activity.refreshing = true;
        }
        // 插入数据前等待游标切换结束，最多等待40次
        if (1 == msgType) {
            // Waits in 50 ms steps for at most 40 rounds, about 2 seconds, then inserts even if
            // cursorChanging is still set; an interrupt also counts as a round.
            int waitCounter = 0;
            while (activity.cursorChanging) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    if (Config.enabled) {
                        NoteLog.formattedError(HomeActivity.TAG, "Error : handleMessage MSG_REFRESH_CURSOR ", e);
                    }
                }

                if (++waitCounter >= 40) {
                    break;
                }
            }
        }

        NoteCache noteCache;
        if (activity.noteCache != null && msgType != 5 && msgType != 6 && msgType != 7 && msgType != 8) {
            noteCache = new NoteCache(activity.noteCache);
            switch (msgType) {
                case 1: { // 插入
                    Note note = noteCache.loadNote(noteGuid);
                    if (note != null) {
                        // 不符合当前筛选条件的笔记不加入列表
                        if (activity.templateFilter != null && !activity.templateFilter.equals(note.getTemplateName())) {
                            // Every early return must clear refreshing and notify, otherwise no
                            // ApplyRefreshResult runs and the next task would wait forever. A note
                            // outside the template filter is simply not added.
                            synchronized (activity.syncLock) {
                                activity.refreshing = false;
                                activity.syncLock.notify();
                                return;
                            }
                        }

                        // With a search active, notes are matched by search text instead of
                        // note type. Empty text matches any note with non-null content.
                        if (activity.searchKeywords != null) {
                            String filterText = activity.searchInput;
                            String noteText = note.getContent();
                            if (filterText != null && (noteText == null || !noteText.contains(filterText))) {
                                synchronized (activity.syncLock) {
                                    activity.refreshing = false;
                                    activity.syncLock.notify();
                                    return;
                                }
                            }

                        } else if (activity.noteTypeFilter != null) {
                            NoteType noteType = note.getNoteType();
                            if (noteType == null || !activity.noteTypeFilter.equals(noteType.getGuid())) {
                                synchronized (activity.syncLock) {
                                    activity.refreshing = false;
                                    activity.syncLock.notify();
                                    return;
                                }
                            }
                        }

                        noteCache.addNote(note);
                    }
                    break;
                }

                case 2: { // 更新
                    Note note = noteCache.loadNote(noteGuid);
                    if (note != null) {
                        // Example: with the filter set to type A, a note edited to type B is
                        // removed, msgType becomes 3, and the list handles it as a deletion.
                        if (activity.noteTypeFilter != null) {
                            NoteType noteType = note.getNoteType();
                            if (noteType == null || !activity.noteTypeFilter.equals(noteType.getGuid())) {
                                // 不再属于当前类型，按删除处理
                                noteCache.removeNote(noteGuid);
                                msgType = 3;
                                removed = true;
                            }
                        }
                        if (!removed) {
                            noteCache.updateNote(noteGuid, note);
                        }
                    }
                    break;
                }

                case 3: // 删除
                    noteCache.removeNote(noteGuid);
                    break;

                case 4: { // 加载更多
                    boolean hasMoreData = noteCache.loadMore();
                    // The load-complete notice goes through noteListView.post, separately from the
                    // ApplyRefreshResult posted at the end.
                    activity.noteListView.post(new NotifyLoadCompleteTask(this, hasMoreData));
                    break;
                }

                default:
                    break;
            }

        } else {
            // msgType 6 reuses launchHelper with SplashActivity.isLaunching as the more-data flag,
            // 7 filters by search keywords, and 8 by note type. Anything else, including 6 without
            // a helper, filters by template.
            noteCache = SplashActivity.launchHelper;
            boolean hasMoreData;
            if (msgType == 6 && noteCache != null) {
                hasMoreData = SplashActivity.isLaunching;
            } else if (msgType == 7) {
                noteCache = new NoteCache(activity, NoteUtils.guidInSelection(activity.searchKeywords));
                hasMoreData = noteCache.reload();

            } else if (msgType == 8) {
                noteCache = new NoteCache(activity, NoteUtils.noteTypeSelection(activity.noteTypeFilter));
                hasMoreData = noteCache.reload();

            } else {
                noteCache = new NoteCache(activity, NoteUtils.templateSelection(activity.templateFilter));
                hasMoreData = noteCache.reload();
            }
            // Cleared on every rebuild, so a helper left over from launch is never used twice.
            SplashActivity.launchHelper = null;
            activity.noteListView.setHasMore(hasMoreData);
        }

        // Every path that doesn't return early ends here, which is what lets ApplyRefreshResult
        // release the lock.
        activity.handler.post(new ApplyRefreshResult(this, noteCache));
    }
}
