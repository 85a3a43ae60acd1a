/*
 * Background job that parses the tag configuration and only afterwards sets the flag that releases
 * callers waiting on it.
 */
package com.baidu.lifenote.ui.helper;

class TagLoadTask implements Runnable {

    final TagManager manager;

    TagLoadTask(TagManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.readConfig();
        manager.loaded = true;
    }
}
