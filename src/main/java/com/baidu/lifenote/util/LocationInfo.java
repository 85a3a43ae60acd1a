/*
 * Plain holder for one location fix: coordinates, accuracy radius, fix time and address parts.
 * toString puts every field into one string.
 */
package com.baidu.lifenote.util;

public class LocationInfo {
    public double longitude;
    public double latitude;
    public double altitude;
    public double radius;
    /**
     * LocationHelper subtracts this from System.currentTimeMillis(), so it holds epoch
     * milliseconds.
     */
    public long time;
    public String address;
    public String street;
    public String streetNo;
    public String district;
    public String province;
    public String city;
    public String cityCode;

    @Override
    public String toString() {
        return "LocationInfo: [time=" + time + ", longitude=" + longitude + ", latitude="
                + latitude + ", altitude =" + altitude + ", radius=" + radius + ", address="
                + address + ", province=" + province + ", city=" + city + ", street=" + street
                + ", streetNo=" + streetNo + ", district=" + district + ", cityCode=" + cityCode + "]";
    }
}
