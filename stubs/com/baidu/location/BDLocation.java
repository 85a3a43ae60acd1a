/*
 * Stand-in for the outside location library (com.baidu.location): one reported location. The
 * type tells how it was got: 61 from GPS, 161 from the network, 65 an older (cached) fix, 62 none
 * (no provider has a fix, or the app may not read the location). Coordinates are the ones Android
 * reports (WGS84); they are not converted.
 */
package com.baidu.location;


public class BDLocation {

    public static final int TypeGpsLocation = 61;

    public static final int TypeNone = 62;

    public static final int TypeCacheLocation = 65;

    public static final int TypeNetWorkLocation = 161;

    int locType = TypeNone;

    double latitude;

    double longitude;

    double altitude;

    float radius;

    String addrStr;

    String province;

    String city;

    String cityCode;

    String district;

    String street;

    String streetNumber;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return radius;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }
}
