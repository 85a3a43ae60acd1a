/*
 * Loads templates on a background thread and sets loaded before saving the defaults. This order
 * matters because writeTemplate calls getTemplate, which waits for that flag.
 */
package com.baidu.lifenote.ui.helper;

class TemplateLoadTask implements Runnable {

    final TemplateManager manager;

    TemplateLoadTask(TemplateManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        boolean flag = manager.loadTemplatesFromDisk();
        manager.loaded = true;

        if (!flag) {
            manager.saveAllTemplates();
        }
    }
}
