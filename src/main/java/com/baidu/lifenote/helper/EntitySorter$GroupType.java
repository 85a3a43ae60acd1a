package com.baidu.lifenote.helper;

/**
 * Returned by EntitySorter.getGroupType to choose how entities are grouped.
 */
public enum EntitySorter$GroupType {

	GROUP_BY_NONE, GROUP_BY_DATE, GROUP_BY_ALPHA, GROUP_BY_STRING
}
