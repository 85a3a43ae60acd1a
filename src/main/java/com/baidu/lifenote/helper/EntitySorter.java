package com.baidu.lifenote.helper;

/**
 * Each entity gives the key it sorts on and how it is grouped.
 */
public interface EntitySorter {

	String getSortKey();

	String getGroupLabel();

	EntitySorter$GroupType getGroupType();
}
