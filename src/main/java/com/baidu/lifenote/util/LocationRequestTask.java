/*
 * Background request for a new fix: waits delayMs, then calls the client's requestLocation and
 * marks the stored fix invalid. A nonzero return code clears isRequesting so the next
 * requestLocation call can retry at once.
 */
package com.baidu.lifenote.util;

class LocationRequestTask implements Runnable {
    final LocationHelper owner;
    final long delayMs;

    LocationRequestTask(LocationHelper owner, long delayMs) {
        this.owner = owner;
        this.delayMs = delayMs;
    }

    @Override
    public void run() {
        if (delayMs > 0) {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        owner.lastRequestTime = System.currentTimeMillis();
        int retCode = owner.locationClient.requestLocation();
        owner.isLocationValid = false;

        if (retCode != 0) {
            owner.isRequesting = false;
        }
    }
}
