package com.baidu.lifenote.helper;

/**
 * Draft parcels store these by ordinal, so keep the constant order.
 */
public enum Draft$DraftMode {

	INVALID, CREATE, EDIT, PRECREATE
}
