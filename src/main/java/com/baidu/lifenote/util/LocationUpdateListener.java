/*
 * Callbacks for a new location fix and for a location error code.
 */
package com.baidu.lifenote.util;

public interface LocationUpdateListener {

    public void onLocationChanged(LocationInfo info);

    public void onError(int errorCode);
}
