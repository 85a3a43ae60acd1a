package com.baidu.lifenote.audio;

public interface RecordDataListener {
	
	/**
	 * The buffer is overwritten by the next read, so copy any data that must outlive this call.
	 */
	void onRecordData(byte[] buffer, int offset, int length);
}
