/*
 * Starts the voice panel's play animation when run, so the start can be scheduled as a Runnable.
 */
package com.baidu.lifenote.template.ui;

class VoiceStartRunnable implements Runnable {

    final VoicePanel panel;

    VoiceStartRunnable(VoicePanel panel) {
        this.panel = panel;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        panel.playAnimation.start();
    }
}
