/*
 * Keeps an in-memory, paged list of notes read from a NoteHelper store for a list view, together
 * with a guid index and one date-header flag per list position. reload and addNote call
 * refreshState, which reopens the store, recounts the notes and rebuilds the header flags from the
 * store's date groups. reload then takes the first 20 notes, and loadMore appends 20 more at a
 * time. An optional template note from TemplateManager is not stored in the database, but it is
 * counted in totalCount and spliced into the list by insertTemplate on its calendar day.
 * updateNote, removeNote and addNote edit the list, the map and the header array in place, and
 * reload must run before loadMore because it opens the store.
 */
package com.baidu.lifenote.ui.helper;

import android.content.Context;
import android.text.format.Time;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;
import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.common.TimeUtil;
import com.baidu.lifenote.helper.DateGroup;
import com.baidu.lifenote.helper.NoteHelper;
import com.baidu.lifenote.helper.NoteSorter;
import com.baidu.lifenote.type.Note;
import com.baidu.lifenote.type.NoteAttributes;
import com.baidu.lifenote.util.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 日记缓存客户端
 * 
 */
public class NoteCache {

    private static final String logTag = NoteCache.class.getSimpleName();

    /**
     * Guards edits and swaps of notes, notesByGuid and dateHeaders.
     */
    private Object lock = new Object();

    private Context context;

    /**
     * Key-source filter applied by openStore; when it is non-blank it must contain
     * templateName=<title> for the template note to be kept, see refreshState.
     */
    private String filter;

    /**
     * Number of notes in the store that match the filter, plus one while a template note is
     * active; hasMore compares the cached size against it.
     */
    private int totalCount;

    /**
     * Cached entries in display order, newest first, possibly including templateNote.
     */
    private List notes;

    /**
     * Maps each guid to its Note for the same entries as notes, and is used for lookups and
     * duplicate checks.
     */
    private Map notesByGuid;

    /**
     * One flag per list position, true where a new calendar day starts; updateDateHeaders sizes it
     * to totalCount, and the edit methods shift it.
     */
    private boolean[] dateHeaders;

    /**
     * Store opened by openStore; null until the first refresh and again after clear.
     */
    private NoteHelper noteStore;

    /**
     * Whether templateNote currently sits in notes; loadMore uses it to leave the template out of
     * the store offset.
     */
    private boolean templateInserted;

    /**
     * Starts empty with no store; reload fills it.
     */
    public NoteCache(Context context, String filter) {
        this.context = context;
        this.filter = filter;

        this.notes = new ArrayList();
        this.notesByGuid = new HashMap();
        dateHeaders = new boolean[0];
    }

    /**
     * Copies the list and the map into new collections but shares the header array and the store
     * with the source, so in-place header shifts made by one cache show in the other.
     */
    public NoteCache(NoteCache noteCache) {
        this.context = noteCache.context;
        this.templateNote = noteCache.templateNote;
        this.filter = noteCache.filter;
        this.totalCount = noteCache.totalCount;

        this.notes = new ArrayList(noteCache.notes);
        this.notesByGuid = new HashMap(noteCache.notesByGuid);
        this.dateHeaders = noteCache.dateHeaders;
        this.noteStore = noteCache.noteStore;
        this.templateInserted = noteCache.templateInserted;
    }

    /**
     * 必须在调用reload之前使用
     * 
     * @param filter
     */
    public void setFilter(String filter) {
        // Takes effect at the next refreshState, through openStore.
        this.filter = filter;
    }

    /**
     * Closes and drops the store before emptying the list and the map; totalCount and dateHeaders
     * keep their values, and loadMore needs another reload.
     */
    public void clear() {
        if (Config.enabled) {
            NoteLog.debug(logTag, "clean all cached notes");
        }

        if (noteStore != null) {
            noteStore.close();
            noteStore = null;
        }
        synchronized(lock) {
            notes.clear();
            notesByGuid.clear();
        }
    }

    /**
     * 重新加载缓存数据
     * 
     * @return true: 数据还没没有完全被加载
     */
    public boolean reload() {
        // Reopens the store and rebuilds totalCount, templateNote and dateHeaders before the first
        // page is read.
        refreshState();

        List newNotes = new ArrayList();
        Map newNotesByGuid = new HashMap();
        List list = noteStore.getNotesRange(0, 20);
        if (list != null) {
            newNotes.addAll(list);
            Iterator iterator = list.iterator();
            while (iterator.hasNext()) {
                Note note = (Note) iterator.next();
                newNotesByGuid.put(note.getGuid(), note);
            }
        }

        // The new list and map are built outside the lock and swapped in together; the template is
        // then placed again in the fresh list.
        synchronized(lock) {
            this.notes = newNotes;
            this.notesByGuid = newNotesByGuid;
            templateInserted = false;
            insertTemplate();
        }

        if (Config.enabled) {
            NoteLog.debug(logTag, "reload note number = " + notes.size());
        }

        return hasMore();
    }

    /**
     * True while fewer entries are cached than totalCount, template included.
     */
    public boolean hasMore() {
        return notes.size() < totalCount;
    }

    /**
     * @return true: 数据没有被完全加载
     */
    public boolean loadMore() {
        int oldNotes = notes.size();
        // The template is not in the store, so it is left out of the offset; for example, 21
        // cached entries with the template inserted give offset 20.
        int offset = oldNotes;
        if (templateInserted) {
            offset--;
        }
        int limits = 20;
        List list = noteStore.getNotesRange(offset, limits);
        boolean noMore = false;
        if (list != null) {
            synchronized(lock) {
                notes.addAll(list);
                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    Note note = (Note) iterator.next();
                    notesByGuid.put(note.getGuid(), note);
                }
                // The template may find its place only now, when this page reaches its day or
                // completes the list.
                insertTemplate();
            }

            if (Config.enabled) {
                NoteLog.debug(logTag, "append cached note number = " + notes.size());
            }

            // A full page of 20 means the store may hold more, so true is returned; a short page
            // or a null list returns false.
            if (list.size() == limits) {
                noMore = true;
            }
        }
        return noMore;
    }

    /**
     * 在当前页面更新日记内容
     * 
     * @param guid
     * @param newNote
     * @return 日记时间未改变时返回true
     */
    public boolean updateNote(String guid, Note newNote) {
        // A blank guid or a null note changes nothing and reports the time as unchanged.
        if (StringUtils.isBlank(guid) || newNote == null) {
            return true;
        }

        boolean noMore = true;
        Note oldNote = (Note) notesByGuid.get(guid);
        // index is -1 when the guid is not cached, and then nothing is changed.
        int index = notes.indexOf(oldNote);
        if (oldNote != null && index >= 0) {
            long oldCreateTime = oldNote.getCreated();
            long newCreateTime = newNote.getCreated();
            if (oldCreateTime != newCreateTime) {
                noMore = false;
                /*
                 * 更新日记时间后重新排序，对日记重新定位
                 */
                synchronized(lock) {
                    notesByGuid.remove(guid);

                    // 先删除dateHeader
                    if (index >= 0 && index < dateHeaders.length) {
                        boolean[] tmpDateHeaders = new boolean[dateHeaders.length - 1];
                        System.arraycopy(dateHeaders, 0, tmpDateHeaders, 0, index);
                        System.arraycopy(
                                dateHeaders,
                                index + 1,
                                tmpDateHeaders,
                                index,
                                tmpDateHeaders.length - index);
                        if (tmpDateHeaders.length > index && dateHeaders[index]) {
                            tmpDateHeaders[index] = true;
                        }
                        dateHeaders = tmpDateHeaders;
                    }

                    notes.remove(oldNote);
                    int n = notes.size();
                    long date = newNote.getCreated();
                    // Finds the first non-template note older than the new time, which keeps the
                    // list newest first; for example, times 100, 80 and 50 with a new time of 70
                    // give index 2, and with nothing older the index stays at the end.
                    index = n;
                    for (int i = 0; i < n; i++) {
                        Note note = (Note) notes.get(i);

                        if (templateNote != null && templateNote == note) {
                            // 比较时间时排除templateNote
                            continue;
                        }

                        if (note.getCreated() < date) {
                            index = i;
                            break;
                        }
                    }

                    // Inserts only inside the loaded range, or at the end when every note is
                    // loaded (n equals totalCount - 1 after the removal); otherwise the note is
                    // left for a later loadMore.
                    if (index < n || n == totalCount - 1) {
                        notes.add(index, newNote);
                        notesByGuid.put(guid, newNote);

                        // 更新header
                        boolean[] tmpDateHeaders = new boolean[dateHeaders.length + 1];
                        System.arraycopy(dateHeaders, 0, tmpDateHeaders, 0, index);
                        System.arraycopy(
                                dateHeaders,
                                index,
                                tmpDateHeaders,
                                index + 1,
                                dateHeaders.length - index);
                        tmpDateHeaders[index] = false;

                        Time t = new Time();
                        t.set(date);

                        // The moved note starts a day when it is first, or when its predecessor
                        // falls in another year or on another day of the year.
                        if (index - 1 >= 0) {
                            Note preNote = (Note) notes.get(index - 1);
                            if (preNote != null) {
                                Time pre = new Time();
                                pre.set(preNote.getCreated());
                                if (pre.year != t.year || pre.yearDay != t.yearDay) {
                                    tmpDateHeaders[index] = true;
                                }
                            }
                        } else {
                            tmpDateHeaders[index] = true;
                        }

                        // If the moved note starts a day and the next entry shares that day, the
                        // next entry loses its header.
                        if (tmpDateHeaders[index]
                                && (index + 1 < tmpDateHeaders.length)
                                && (index + 1 < notes.size())) {
                            Note preNote = (Note) notes.get(index + 1);
                            if (preNote != null) {
                                Time pre = new Time();
                                pre.set(preNote.getCreated());
                                if (pre.year == t.year && pre.yearDay == t.yearDay) {
                                    tmpDateHeaders[index + 1] = false;
                                }
                            }
                        }
                        dateHeaders = tmpDateHeaders;
                    }

                    if (Config.enabled) {
                        NoteLog.debug(logTag, "update cached note [" + (index) + "][" + guid + "]");
                    }

                    // Shifts the flags from the template's slot one place right, dropping the last
                    // flag, then sets the flag after the template by whether that entry shares the
                    // template's day.
                    if (templateInserted) {
                        n = notes.size();
                        for (int i = 0; i < n; i++) {
                            Note note = (Note) notes.get(i);
                            if (templateNote != null && templateNote == note) {
                                if (i != n - 1) {
                                    System.arraycopy(
                                            dateHeaders,
                                            i,
                                            dateHeaders,
                                            i + 1,
                                            dateHeaders.length - i - 1);
                                    // templateNote不更换时间
                                    dateHeaders[i + 1] = !TimeUtil.isSameDay(
                                            ((Note) notes.get(i + 1)).getCreated(),
                                            templateNote.getCreated());
                                }
                                break;
                            }
                        }
                    }
                }
            } else {
                // Same creation time: the note is replaced in place, and the order and headers
                // stay as they are.
                synchronized(lock) {
                    notes.set(index, newNote);
                    notesByGuid.put(guid, newNote);
                }
                if (Config.enabled) {
                    NoteLog.debug(logTag, "update cached note [" + (index) + "][" + guid + "]");
                }
            }
        }
        return noMore;
    }

    /**
     * 删除或者屏蔽掉某个日记
     * 
     * @param guid
     */
    public void removeNote(String guid) {
        if (StringUtils.isBlank(guid)) {
            return;
        }

        synchronized(lock) {
            // The note leaves the map first; an uncached guid gives index -1, so only totalCount
            // changes.
            Note note = (Note) notesByGuid.remove(guid);
            int index = notes.indexOf(note);
            if (index >= 0 && index < dateHeaders.length) {
                boolean[] tmpDateHeaders = new boolean[dateHeaders.length - 1];
                System.arraycopy(dateHeaders, 0, tmpDateHeaders, 0, index);
                System.arraycopy(
                        dateHeaders,
                        index + 1,
                        tmpDateHeaders,
                        index,
                        tmpDateHeaders.length - index);
                // As in updateNote, a header on the removed entry passes to the entry that takes
                // its place.
                if (tmpDateHeaders.length > index && dateHeaders[index]) {
                    tmpDateHeaders[index] = true;
                }
                dateHeaders = tmpDateHeaders;
            }
            notes.remove(note);

            totalCount--; // remove A, don't know if A exists in cache
        }

        if (Config.enabled) {
            NoteLog.debug(logTag, "uncached note [" + guid + "]");
        }
    }

    /**
     * Fake note from TemplateManager, shown until a real note with the same template title exists;
     * null when none applies to the filter.
     */
    private Note templateNote;

    /**
     * 添加日记到缓存中
     * 
     * @param note
     */
    public void addNote(Note note) {
        if (note == null) {
            return;
        }

        // A real note with the template's title replaces the fake one; removing the template entry
        // also lowers totalCount.
        if (templateNote != null
                && templateNote.getTemplateTitle().equals(note.getTemplateTitle())) {
            //删除虚日记，与真实日记重复
            removeNote(templateNote.getGuid());
            templateNote = null;
        }

        String guid = note.getGuid();

        // Recounts from the store, so totalCount already includes the new note, and the header
        // flags come again from the store's groups.
        refreshState();

        synchronized(lock) {
            // A guid that is already cached is ignored.
            if (notesByGuid.get(guid) == null) {
                int index = notes.size();
                long date = note.getCreated();
                for (int i = 0, n = notes.size(); i < n; i++) {
                    Note n1 = (Note) notes.get(i);

                    if (templateNote != null && templateNote == n1) {
                        // 比较时间时排除templateNote, 不做缓存
                        continue;
                    }

                    if (n1.getCreated() < date) {
                        index = i;
                        break;
                    }
                }

                // Same placement rule as updateNote: inside the loaded range, or appended only
                // when this note completes the list.
                if (index < notes.size() || notes.size() == totalCount - 1) {
                    notes.add(index, note);
                    notesByGuid.put(guid, note);
                }

                if (Config.enabled) {
                    NoteLog.debug(logTag, "cached note [" + (index) + "][" + guid + "]");
                }

                // Repositions the header flags around the template in the same way as updateNote.
                if (templateInserted) {
                    int n1 = notes.size();
                    for (int i = 0; i < n1; i++) {
                        Note note1 = (Note) notes.get(i);
                        if (templateNote != null && templateNote == note1) {
                            if (i != n1 - 1) {
                                System.arraycopy(
                                        dateHeaders,
                                        i,
                                        dateHeaders,
                                        i + 1,
                                        dateHeaders.length - i - 1);
                                // templateNote不更换时间
                                dateHeaders[i + 1] = !TimeUtil.isSameDay(
                                        ((Note) notes.get(i + 1)).getCreated(),
                                        templateNote.getCreated());
                            }
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * 按GUID加载Note
     * 
     * @param guid
     * @return
     */
    public Note loadNote(String guid) {
        // Uses its own NoteHelper, separate from noteStore, and closes it; returns the full note,
        // or null for a blank guid or no match.
        Note note = null;
        if (!StringUtils.isBlank(guid)) {
            NoteHelper helper = NoteHelper.getNoteHelper(context);
            if (helper.selectByGuid(guid)) {
                note = helper.getFullNote(0);
            }
            helper.close();
        }
        return note;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int size() {
        return notes.size();
    }

    public boolean isEmpty() {
        return notes == null ? true : notes.isEmpty();
    }

    public Note getNote(int position) {
        // Out-of-range positions give null.
        return position >= 0 && position < notes.size() ? (Note) notes.get(position) : null;
    }

    public Note getNoteByGuid(String guid) {
        return (Note) notesByGuid.get(guid);
    }

    public String getGuid(int index) {
        Note note = getNote(index);
        if (note != null) {
            return note.getGuid();
        }
        return null;
    }

    public int indexOfGuid(String guid) {
        Note note = (Note) notesByGuid.get(guid);
        int index = -1;
        if (note != null) {
            index = notes.indexOf(note);
        }
        return index;
    }

    public boolean isDateHeader(int position) {
        // Out-of-range positions give false.
        return position >= 0 && position < dateHeaders.length ? dateHeaders[position] : false;
    }

    public NoteHelper getNoteStore() {
        return noteStore;
    }

    /**
     * Copies made with NoteCache(NoteCache) share the note store, so they report the same id.
     */
    public int getSourceId() {
        // identityHashCode of a null store is 0, so a cache that was cleared or never loaded
        // reports 0.
        return System.identityHashCode(noteStore);
    }

    private void refreshState() {
        // The new store opens before the old one closes, so noteStore is never left holding a
        // closed helper.
        NoteHelper oldHelper = noteStore;
        noteStore = openStore();
        if (oldHelper != null) {
            oldHelper.close();
        }

        totalCount = noteStore.getCount();
        templateNote = TemplateManager.getInstance(context).getFakeNote();
        // With a non-blank filter, the template survives only if the filter contains templateName=
        // followed by its title.
        if (templateNote != null && !StringUtils.isBlank(filter)) {
            String templateFilter = "templateName=" + templateNote.getTemplateTitle();
            if (filter.indexOf(templateFilter) == -1) {
                templateNote = null;
            }
        }

        // The template counts as one more entry and gets the last stored weather.
        if (templateNote != null) {
            totalCount++;
            attachWeather();
        }
        updateDateHeaders();
    }

    private void updateDateHeaders() {
        // Each DateGroup position marks a day start; positions beyond totalCount are ignored, and
        // a null group list leaves the old flags in place.
        List groups = noteStore.getGroups();
        if (groups != null) {
            boolean[] tmpDateHeaders = new boolean[totalCount];
            Iterator iterator = groups.iterator();
            while (iterator.hasNext()) {
                DateGroup group = (DateGroup) iterator.next();
                if (group.position < tmpDateHeaders.length) {
                    tmpDateHeaders[group.position] = true;
                }
            }
            dateHeaders = tmpDateHeaders;
        }
    }

    private void insertTemplate() {
        // Places the template before the first note that is on its day or older; for example,
        // notes on days 5, 3 and 1 with a template on day 3 give n = 1, so the list becomes 5,
        // template, 3, 1 and the day-3 note loses its header.
        if (templateNote != null && !templateInserted) {
            long fakeDate = templateNote.getCreated();
            boolean isToday = false;
            int n = -1;
            for (int i = 0; i < notes.size(); i++) {
                long date = ((Note) notes.get(i)).getCreated();
                isToday = TimeUtil.isSameDay(date, fakeDate);
                if (isToday || date < fakeDate) {
                    n = i;
                    break;
                }
            }

            if (n >= 0) {
                notes.add(n, templateNote);
                notesByGuid.put(templateNote.getGuid(), templateNote);
                // Shifts the flags right from n in place, so the template keeps the flag that slot
                // had and the last flag drops off; the array already has room because its size
                // counts the template.
                System.arraycopy(dateHeaders, n, dateHeaders, n + 1, dateHeaders.length - n - 1);
                dateHeaders[n + 1] = !isToday;
                templateInserted = true;

            } else {
                // When every note is newer, the template is appended only if it is the last
                // missing entry, and it then starts its own day.
                if (notes.size() + 1 == totalCount) {
                    notes.add(templateNote);
                    notesByGuid.put(templateNote.getGuid(), templateNote);
                    dateHeaders[totalCount - 1] = true;
                    templateInserted = true;
                }
            }
        }
    }

    private NoteHelper openStore() {
        // Reads only guid and created, sorted with NoteSorter(4), filtered by a key source when a
        // filter is set; reload runs before getCount so the count reflects the filter.
        NoteHelper store = NoteHelper.getNoteHelper(context);
        store.setProjection(new String[] {
                "guid",
                "created"
        });
        store.setSorter(new NoteSorter(4));
        if (!StringUtils.isBlank(filter)) {
            store.setKeySource(store.createKeySource(filter));
        }
        store.reload();

        if (Config.enabled) {
            NoteLog.debug(logTag, "update all note number to " + store.getCount());
        }

        return store;
    }

    private void attachWeather() {
        // Creates the attributes if they are missing, then copies the last_weather_info
        // preference, which may be null.
        NoteAttributes attrs = templateNote.getAttributes();
        if (attrs == null) {
            attrs = new NoteAttributes();
            templateNote.setAttributes(attrs);
        }

        String weather = PreferenceStore.getInstance(context).getString("last_weather_info", null);
        attrs.setWeather(weather);
    }

}
