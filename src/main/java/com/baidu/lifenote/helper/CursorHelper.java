/*
 * Wraps one content-provider cursor so list screens can read typed column values by row position
 * and split the rows into runs of matching keys for section headers. Every query goes through
 * query, which closes the previous cursor, asks the gateway for rows with the current projection,
 * and leaves the new cursor on row 0. queryWithSource and reload first take a URI and a selection
 * from the key source and an order from the sorter. getGroups then walks that same cursor, picking
 * date, first-letter or whole-value grouping from the sorter. Subclasses such as NoteTypeHelper
 * set uri and override the selection and group hooks.
 */
package com.baidu.lifenote.helper;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.baidu.lifenote.common.StringUtils;
import com.baidu.lifenote.provider.ContentGateway;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class CursorHelper {
    /**
     * The one result set the helper holds; null or closed means no data, and each query replaces
     * it.
     */
    protected Cursor cursor;
    /**
     * queryWithSource parses its name, when not blank, as the query URI and passes its guid as the
     * selection.
     */
    protected NamedEntity keySource;
    protected Context context;
    protected String[] projection;
    protected Uri uri;
    protected EntitySorter sorter;

    /**
     * Built on first use by formatDate and then reused.
     */
    private DateFormat dateFormat;

    public CursorHelper(Context context) {
        this.context = context;
    }

    /**
     * Moves the shared cursor to the row before reading, so the cursor position changes as a side
     * effect. Any failure, such as no cursor, a bad position, or a missing column whose index is
     * -1, is swallowed and 0 is returned, so a real zero cannot be told from a failure.
     */
    public int getInt(int location, String colName) {
        int i = 0;
        try {
            cursor.moveToPosition(location);
            i = cursor.getInt(cursor.getColumnIndex(colName));
        } catch (Exception ei) {
            // ignored
        }

        return i;
    }

    /**
     * Same pattern as getInt: 0 on any failure.
     */
    public long getLong(int location, String colName) {
        long i = 0l;
        try {
            cursor.moveToPosition(location);
            i = cursor.getLong(cursor.getColumnIndex(colName));
        } catch (Exception el) {
            // ignored
        }

        return i;
    }

    public double getDouble(int location, String colName) {
        double d = 0d;
        try {
            cursor.moveToPosition(location);
            d = cursor.getDouble(cursor.getColumnIndex(colName));
        } catch (Exception ed) {
            // ignored
        }

        return d;
    }

    /**
     * Returns null both for SQL NULL and on any failure.
     */
    public String getString(int location, String colName) {
        String s = null;
        try {
            cursor.moveToPosition(location);
            s = cursor.getString(cursor.getColumnIndex(colName));
        } catch (Exception e) {
            // ignored
        }

        return s;
    }

    /**
     * if sub group, override this routine to give group level identity
     */
    public String getGroupTitle(int doc) {
        return null;
    }

    /**
     * if sub group, override this routine to give group level identity
     */
    public String getGroupKey(int doc) {
        return null;
    }

    /**
     * if sub group, override this routine to give group id
     */
    public long getGroupId(int doc) {
        return 0;
    }

    public int getCount() {
        // -1 marks that no cursor is open, so callers can tell it apart from an empty result,
        // which gives 0.
        return (cursor != null && !cursor.isClosed()) ? cursor.getCount() : -1;
    }

    /**
     * replay use key source to re-query
     */
    public boolean reload() {
        return queryWithSource(getUri());
    }

    /**
     * use key source and sorter to built sql, then call select
     */
    public boolean queryWithSource(Uri uri) {
        String key = null;
        if (keySource != null) {
            String baseUri = keySource.getName();
            // Only the parameter uri is replaced here, not the field, so reload still starts from
            // the field's URI. The guid is passed as a raw where clause.
            if (!StringUtils.isBlank(baseUri)) {
                // reset main query uri
                uri = Uri.parse(baseUri);
            }
            key = keySource.getGuid();
        }
        String sortKey = (sorter != null) ? sorter.getSortKey() : null;
        return query(uri, key, sortKey);
    }

    /**
     * Build and run sql
     */
    public boolean query(Uri uri, String condition, String sort) {
        // Closing first keeps at most one open cursor per helper. A failed query therefore leaves
        // no usable result rather than the old one.
        closeCursor();
        try {
            ContentGateway provider = getProvider();
            cursor = provider.query(uri, getProjection(), condition, null, sort);
        } catch (Exception e) {
            // Drops any cursor still held, so getCount then reports -1.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            return false;
        }

        // True only when rows exist. The cursor stays at row 0, and an empty result keeps its open
        // cursor, so getCount gives 0.
        return (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0);
    }

    /**
     * select one item 
     */
    public boolean selectByGuid(String guid) {
        return false;
    }

    public void close() {
        closeCursor();
    }

    public boolean isClosed() {
        // A missing cursor counts as closed.
        return (cursor != null) ? cursor.isClosed() : true;
    }

    public void closeCursor() {
        // A cursor that is already closed but not null is left in the field.
        if (!isClosed()) {
            cursor.close();
            cursor = null;
        }
    }

    public String[] getProjection() {
        return projection;
    }

    public void setProjection(String[] projection) {
        this.projection = projection;
    }

    public void setKeySource(NamedEntity keySource) {
        this.keySource = keySource;
    }

    public void setSorter(EntitySorter sorter) {
        this.sorter = sorter;
    }

    /**
     * format date to user readable,  render group key on list,
     */
    public String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        if (dateFormat == null) {
            // Medium date style in the default locale.
            dateFormat = DateFormat.getDateInstance();
        }
        return dateFormat.format(date);
    }

    public Uri getUri() {
        return uri;
    }

    /**
     * build groups for list view
     */
    public final ArrayList getGroups() {
        // Returns null when there is no sorter or open cursor. Each element is a DateGroup holding
        // key, start row and row count. Only neighbouring rows are merged, so the cursor should
        // already be ordered on the sorter's group column. "#" labels blank or non-letter keys.
        ArrayList groups = null;
        if (sorter != null && !isClosed()) {
            EntitySorter.GroupType gt = sorter.getGroupType();
            String grpLabel = sorter.getGroupLabel();
            int col = cursor.getColumnIndex(grpLabel);
            // A group type not listed here leaves the result null.
            switch (gt) {
                case GROUP_BY_DATE:
                    groups = groupByDate(col);
                    break;
                case GROUP_BY_ALPHA:
                    groups = groupByAlpha(col, "#");
                    break;
                case GROUP_BY_STRING:
                    groups = groupByString(col, "#");
                    break;
            }
        }
        return groups;
    }

    public NamedEntity createKeySource(String guid) {
        // The new key source has a null name, so queryWithSource keeps its URI and uses the guid
        // as the selection.
        return new CursorKeySource(this, guid);
    }

    /**
     * build groups, group by date
     */
    protected ArrayList groupByDate(int col) {
        // Starts a new group whenever a row's calendar day differs from the day that opened the
        // current group, using the default time zone. For rows dated 5 Mar, 5 Mar and 6 Mar, the
        // groups are (5 Mar, start 0, count 2) and (6 Mar, start 2, count 1).
        ArrayList gs = new ArrayList();

        int sz = getCount();
        if (sz > 0) {
            cursor.moveToFirst();
            long ms = cursor.getLong(col);
            String key = formatDate(new Date(ms));
            DateGroup grp = new DateGroup(key, 0, 1);
            gs.add(grp);
            GregorianCalendar cal = new GregorianCalendar();
            GregorianCalendar cal2 = new GregorianCalendar();
            cal.setTimeInMillis(ms);
            for (int i = 1; i < sz; i++) {
                cursor.moveToPosition(i);
                ms = cursor.getLong(col);
                cal2.setTimeInMillis(ms);
                // The count is raised first and taken back when this row opens a new group, so
                // each row is counted once, in its own group.
                grp.count++;

                // group by exact compare day of month/month/year
                if ((cal2.get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH))
                        || (cal2.get(Calendar.MONTH) != cal.get(Calendar.MONTH))
                        || (cal2.get(Calendar.YEAR) != cal.get(Calendar.YEAR))) {

                    // ended previous group
                    grp.count--;
                    // The comparison base moves to the new group's day.
                    cal.setTimeInMillis(ms);

                    // start new group
                    key = formatDate(new Date(ms));
                    grp = new DateGroup(key, i, 1);
                    gs.add(grp);
                }
            }
        }

        return gs;
    }

    /**
     * build groups, group by first letter; blank values and non-letters fall under the given label
     */
    protected ArrayList groupByAlpha(int col, String after) {
        // The key is the first character when it is an ASCII letter, else the after label. Case is
        // kept and keys are compared exactly, so "apple", "Avocado", "9lives" give a(0,1), A(1,1),
        // #(2,1).
        ArrayList gs = new ArrayList();

        int sz = getCount();
        if (sz > 0) {
            // find on a one-character string succeeds only for a letter a–z or A–Z.
            Pattern p = Pattern.compile("[a-zA-Z]");
            cursor.moveToFirst();
            String key = cursor.getString(col);
            if (StringUtils.isBlank(key)) {
                key = after;
            } else {
                key = key.substring(0, 1);
                if (!p.matcher(key).find()) {
                    key = after;
                }
            }
            DateGroup grp = new DateGroup(key, 0, 1);
            gs.add(grp);
            for (int i = 1; i < sz; i++) {
                cursor.moveToPosition(i);
                String s = cursor.getString(col);
                String t = null;
                if (StringUtils.isBlank(s)) {
                    t = after;
                } else {
                    t = s.substring(0, 1);
                    if (!p.matcher(t).find()) {
                        t = after;
                    }
                }

                // Same count-then-undo step as in groupByDate.
                grp.count++;

                // group by letter
                if (!t.equals(key)) {
                    key = t;

                    // ended previous group
                    grp.count--;

                    // start new group
                    grp = new DateGroup(key, i, 1);
                    gs.add(grp);
                }
            }
        }

        return gs;
    }

    /**
     * build groups, group by column value
     */
    protected ArrayList groupByString(int col, String after) {
        // Uses the whole value as the key, with the after label for blanks, and merges only
        // adjacent equal values. For "x", "x", "", "y" the groups are x(0,2), #(2,1), y(3,1).
        ArrayList gs = new ArrayList();

        int sz = getCount();
        if (sz > 0) {
            cursor.moveToFirst();
            String key = cursor.getString(col);
            if (StringUtils.isBlank(key)) {
                key = after;
            }
            DateGroup grp = new DateGroup(key, 0, 1);
            gs.add(grp);
            for (int i = 1; i < sz; i++) {
                cursor.moveToPosition(i);
                String s = cursor.getString(col);
                String t = null;
                if (StringUtils.isBlank(s)) {
                    t = after;
                } else {
                    t = s;
                }

                grp.count++;

                // group by string
                if (!t.equals(key)) {
                    key = t;

                    // ended previous group
                    grp.count--;

                    // start new group
                    grp = new DateGroup(key, i, 1);
                    gs.add(grp);
                }
            }
        }

        return gs;
    }

    protected ContentGateway getProvider() {
        // Looks up the gateway on each call.
        return ContentGateway.getInstance(context);
    }
}
