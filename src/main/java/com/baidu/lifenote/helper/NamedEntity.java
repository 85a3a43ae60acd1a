/*
 * Contract for objects that expose a guid and a display name.
 */
package com.baidu.lifenote.helper;

public interface NamedEntity {

	public String getGuid();
	public String getName();

}
