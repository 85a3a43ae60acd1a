/*
 * Runnable that clears the wrapped NoteService's user data when run.
 */
package com.baidu.lifenote.service;

class NoteServiceTask implements Runnable {
    final NoteService service;

    NoteServiceTask(NoteService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.clearUserData();
    }
}
