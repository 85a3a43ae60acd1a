/*
 * A runnable whose run does nothing; it only holds a service reference.
 */
package com.baidu.lifenote.service;

class NoOpRunnable implements Runnable {
    final VoiceService service;

    NoOpRunnable(VoiceService service) {
        this.service = service;
    }

    @Override
    public void run() {
    }
}
