/*
 * Posted runnable that applies the rating bar's queued star updates. It applies them in order,
 * then clears the queue.
 */
package com.baidu.lifenote.ui.widget;

public class PendingRatingFlusher implements Runnable {
    final DIYRatingBar owner;

    public PendingRatingFlusher(DIYRatingBar ratingBar) {
        this.owner = ratingBar;
    }

    @Override
    public void run() {
        // Locks on the bar itself, so any code that adds updates must use the same monitor.
        synchronized(this.owner) {
            int size = this.owner.pendingUpdates.size();
            for (int i = 0; i < size; i++) {
                RatingUpdate update = (RatingUpdate) this.owner.pendingUpdates.get(i);
                this.owner.updateLevel(update.starIndex, update.level, update.animated);
            }

            this.owner.pendingUpdates.clear();
            // Reset so the next queued update posts a new flush.
            this.owner.updatePosted = false;
        }
    }
}
