/*
 * Builds a second ContentValues that holds only the columns a caller names, taken from a source
 * ContentValues. Each copyIfPresent call looks up one column and copies its value under the same
 * key, keeping its Java type where it is one of the types ContentValues stores, and returns this
 * so calls can be chained. getResult hands back the filtered set that those calls have been
 * filling.
 */
package com.baidu.lifenote.provider;

import android.content.ContentValues;

public class FilteredValues {
    private ContentValues source;
    private ContentValues filtered;

    public FilteredValues(ContentValues source) {
        this.source = source;
        filtered = new ContentValues();
    }

    /**
     * An absent column leaves the result untouched, so callers may list optional columns freely.
     * Naming a column twice just writes the same value again. The put overload is picked by the
     * value's runtime type, so a Long stays a Long rather than becoming text.
     */
    public FilteredValues copyIfPresent(String column) {
        if (!source.containsKey(column)) {
            return this;
        }
        Object value = source.get(column);
        if (value instanceof String) {
            filtered.put(column, (String) value);
        } else if (value instanceof Long) {
            filtered.put(column, (Long) value);
        } else if (value instanceof Integer) {
            filtered.put(column, (Integer) value);
        } else if (value instanceof Boolean) {
            filtered.put(column, (Boolean) value);
        } else if (value instanceof Short) {
            filtered.put(column, (Short) value);
        } else if (value instanceof Float) {
            filtered.put(column, (Float) value);
        } else if (value instanceof Double) {
            filtered.put(column, (Double) value);
        } else if (value instanceof Byte) {
            filtered.put(column, (Byte) value);
        } else if (value instanceof byte[]) {
            filtered.put(column, (byte[]) value);
        } else {
            // Any other type, or a key present with a null value, goes through getAsString, which
            // yields null for null and otherwise the value's toString.
            String asString = source.getAsString(column);
            filtered.put(column, asString);
        }
        return this;
    }

    /**
     * Returns the same instance that copyIfPresent writes to, so later copyIfPresent calls still
     * change it.
     */
    public ContentValues getResult() {
        return filtered;
    }
}
