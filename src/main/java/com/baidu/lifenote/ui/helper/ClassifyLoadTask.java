/*
 * Background job that parses the owner's config, then sets ready so blocked readers resume.
 */
package com.baidu.lifenote.ui.helper;

/*package*/class ClassifyLoadTask implements Runnable {
	/*package*/ClassifyLoadTask(final ClassifyManager owner) {
		this.owner = owner;
	}

	public void run() {
		owner.parseConfig();
		owner.ready = true;
	}

	private final ClassifyManager owner;
}
