package com.baidu.lifenote.ui.helper;

/**
 * Runnable that loads the preset notes and creates their drafts.
 */
class NoteLoadTask implements Runnable {

    final NoteLoader owner;

    NoteLoadTask(NoteLoader noteLoader) {
        owner = noteLoader;
    }

    /**
     * Loading must finish before drafts are made from the list. The flag is cleared only after
     * both steps return.
     */
    @Override
    public void run() {
        owner.loadNotes();
        owner.createDrafts();
        owner.loading = false;
    }
}
