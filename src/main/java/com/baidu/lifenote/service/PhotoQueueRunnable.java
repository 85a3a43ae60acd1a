/*
 * Processes the head of the shared pendingPaths queue under its lock. When a notification is
 * shown, the path is dequeued, and the runnable reposts itself after 30 ms while paths remain; an
 * empty queue clears scheduled. When a notification fails, the same head is retried every 30 ms
 * until it is dropped.
 */
package com.baidu.lifenote.service;

class PhotoQueueRunnable implements Runnable {
    final SyncPhotoService service;

    PhotoQueueRunnable(SyncPhotoService service) {
        this.service = service;
    }

    @Override
    public void run() {
        synchronized (service.pendingPaths) {
            if (service.pendingPaths.size() == 0) {
                return;
            }
            String imagePath = (String) service.pendingPaths.get(0);
            if (service.showSyncNotification(imagePath)) {
                service.pendingPaths.remove(0);
                if (service.pendingPaths.size() == 0) {
                    service.scheduled = false;
                } else {
                    service.handler.postDelayed(service.processTask, 30L);
                }
            } else {
                // retryCount counts consecutive failures of one path, and a new head resets it.
                // The first failure only records the path, then the count runs from 1 to 10, so
                // the twelfth failed attempt removes the path.
                if (service.lastImagePath.equals(imagePath)) {
                    if (service.retryCount == 10) {
                        service.pendingPaths.remove(0);
                        if (service.pendingPaths.size() == 0) {
                            service.scheduled = false;
                        }
                        service.retryCount = 0;
                    } else {
                        service.retryCount++;
                    }
                } else {
                    service.lastImagePath = imagePath;
                    service.retryCount = 0;
                }
                // The repost also happens after a drop. A later run on an empty queue returns at
                // once.
                service.handler.postDelayed(service.processTask, 30L);
            }
        }
    }

}
