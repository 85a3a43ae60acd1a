package com.baidu.lifenote.helper;

/**
 * One group of neighbouring cursor rows that share a key, as built by CursorHelper.getGroups:
 * the key, the row it starts at and the number of rows.
 */
public class DateGroup {

	public String key;
	public int position;
	public int count;

	public DateGroup(String key, int position, int count) {
		this.key = key;
		this.position = position;
		this.count = count;
	}
}
