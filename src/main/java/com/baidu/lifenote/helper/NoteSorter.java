/*
 * Turns an integer sort type into an SQL sort clause, the column that group labels come from, and
 * a grouping mode. The types come in ascending/descending pairs: 1–2 title, 3–4 created, 5–6
 * updated, 7–8 city. Any other value gives a null sort key, a null label and GROUP_BY_NONE, so the
 * helpers pass no sort order and the provider's default applies.
 */
package com.baidu.lifenote.helper;

/**
 * 所有Note排序
 */
public class NoteSorter implements EntitySorter {

    /**
     * Fixed at construction; the three getters switch on it separately, so a new sort type has to
     * be added to all three.
     */
    private int sortType;

    public NoteSorter(int sortType) {
        this.sortType = sortType;
    }

    @Override
    public String getSortKey() {
        String key = null;

        switch (sortType) {

            // Text columns are upper-cased and compared with Android SQLite's LOCALIZED collation,
            // so the order ignores letter case and follows the device locale.
            case 1:
                key = new StringBuilder(" UPPER (").append("title")
                        .append(") COLLATE LOCALIZED ASC").toString();
                break;
            case 2:
                key = new StringBuilder(" UPPER (").append("title")
                        .append(") COLLATE LOCALIZED DESC").toString();
                break;
            case 3:
                // Date columns are ordered by their raw stored values, without case folding or
                // collation.
                key = new StringBuilder(" ").append("created").append(" ASC ")
                        .toString();
                break;
            case 4:
                key = new StringBuilder(" ").append("created").append(" DESC ")
                        .toString();
                break;
            case 5:
                key = new StringBuilder(" ").append("updated").append(" ASC ")
                        .toString();
                break;
            case 6:
                key = new StringBuilder(" ").append("updated").append(" DESC ")
                        .toString();
                break;
            case 7:
                key = new StringBuilder(" UPPER (").append("city")
                        .append(") COLLATE LOCALIZED ASC").toString();
                break;
            case 8:
                key = new StringBuilder(" UPPER (").append("city")
                        .append(") COLLATE LOCALIZED DESC").toString();
                break;
            default:
                break;
        }

        return key;
    }

    @Override
    public String getGroupLabel() {
        String key = null;
        switch (sortType) {
            case 1:
            case 2:
                key = "title";
                break;
            case 3:
            case 4:
                key = "created";
                break;
            case 5:
            case 6:
                key = "updated";
                break;
            case 7:
            case 8:
                key = "city";
        }

        return key;
    }

    @Override
    public GroupType getGroupType() {
        // Title sorting groups alphabetically, both date columns group by date, and city sorting
        // groups by the string value.
        GroupType type = GroupType.GROUP_BY_NONE;
        switch (sortType) {
            case 1:
            case 2:
                type = GroupType.GROUP_BY_ALPHA;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                type = GroupType.GROUP_BY_DATE;
                break;
            case 7:
            case 8:
                type = GroupType.GROUP_BY_STRING;
                break;
        }

        return type;
    }
}
