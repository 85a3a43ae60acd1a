/*
 * Stand-in for the outside location library (com.baidu.location): how the client locates.
 * addrType "all" asks for the address as well; scanSpan (ms, at least 1000) repeats the request
 * after start(); the coordinate type is recorded only (Android's coordinates are reported as they
 * are).
 */
package com.baidu.location;

public class LocationClientOption {

    String addrType;

    String coorType;

    int scanSpan;

    public LocationClientOption() {
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
