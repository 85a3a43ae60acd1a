/*
 * Contract for entities that supply a sort key, a group label and a grouping kind for grouped
 * lists.
 */
package com.baidu.lifenote.helper;

public interface EntitySorter {

	enum GroupType {

		GROUP_BY_NONE, GROUP_BY_DATE, GROUP_BY_ALPHA, GROUP_BY_STRING
	}

	String getSortKey();

	String getGroupLabel();

	GroupType getGroupType();
}
