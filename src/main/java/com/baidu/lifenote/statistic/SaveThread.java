/*
 * Runs one StatisticStorage.save call on its own thread, using a copy of the list taken in the
 * constructor so the caller may clear its buffer at once.
 */
package com.baidu.lifenote.statistic;

import java.util.ArrayList;
import java.util.List;

class SaveThread extends Thread {
	final StatisticStorage owner;
	private String fileName;
	private List items;
	private boolean flushNow;

	public SaveThread(StatisticStorage storage, String fileName, List buffer,
			boolean flush) {
		super();
		owner = storage;
		this.fileName = fileName;
		items = new ArrayList(buffer);
		flushNow = flush;
	}

	@Override
	public void run() {
		owner.save(fileName, items, flushNow);
	}
}
