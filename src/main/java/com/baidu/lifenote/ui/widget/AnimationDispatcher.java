/*
 * Background worker that hands views to a CustomLinearLayout one at a time. enqueue puts views
 * into a bounded queue. run takes each view on its own thread and posts a ViewSlideAnimator to the
 * layout's handler, pausing 300 ms between items. The layout is held weakly, so the loop ends once
 * the layout is gone; stop ends it by clearing the flag and interrupting the thread.
 */
package com.baidu.lifenote.ui.widget;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;

class AnimationDispatcher implements Runnable {
    private boolean running;
    private Thread worker;
    /**
     * Weak so the worker never keeps the layout alive; run exits when get() returns null.
     */
    private WeakReference layoutRef;
    private ArrayBlockingQueue pending;

    final CustomLinearLayout owner;

    public AnimationDispatcher(CustomLinearLayout owner, CustomLinearLayout layout) {
        this.owner = owner;
        this.layoutRef = new WeakReference(layout);
        // Capacity 10: put blocks the calling thread while ten items are waiting.
        this.pending = new ArrayBlockingQueue(10);
    }

    public void start() {
        this.worker = new Thread(this);
        this.worker.start();
    }

    public void stop() {
        // running is cleared before the interrupt. An interrupted take or sleep lands in the empty
        // catch, the loop then sees running false, and it ends.
        this.running = false;
        this.pending.clear();
        if(this.worker != null && this.worker.isAlive()) {
            this.worker.interrupt();
            this.worker = null;
        }
    }

    // A null view enqueues a plain marker object so a waiting take() wakes up
    public void enqueue(View view) {
        // Items are dropped once the layout has been collected.
        if(((CustomLinearLayout)this.layoutRef.get()) != null) {
            try {
                if(view == null) {
                    this.pending.put(new Object());
                }
                else {
                    this.pending.put(view);
                }
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        this.running = true;
        while(this.running) {
            try {
                Object item = this.pending.take();
                // A non-View marker only wakes the loop. It breaks only if stop already cleared
                // running; otherwise the loop sleeps and waits again.
                if(item != null && (item instanceof View)) {
                    CustomLinearLayout layout = (CustomLinearLayout)this.layoutRef.get();
                    if(layout == null) {
                        break;
                    }

                    ViewSlideAnimator viewSlideAnimator = new ViewSlideAnimator(this.owner, ((View)item));
                    layout.handler.post(viewSlideAnimator);
                }
                else if(!this.running) {
                    break;
                }

                // Spaces posts 300 ms apart, the same as the ViewSlideAnimator duration, so the
                // slides play one after another.
                Thread.sleep(300);
            }
            catch(InterruptedException ignored) {
            }
        }

        this.running = false;
        this.layoutRef = null;
    }
}
