/*
 * Stand-in for the outside location library (com.baidu.location), written from this project's
 * calls: hears each location the client reports.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
