/*
 * Holds one global boolean switch, which stays off until some caller sets it.
 */
package com.baidu.lifenote.common;

public class Config {
	public static boolean enabled = false;
}
