package com.baidu.lifenote.util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

import java.util.ArrayList;

/**
 * Receives the location service's fixes for LocationHelper: a fix becomes the helper's last
 * location and goes to each listener; a failed one goes to the listeners as an error code.
 */
class LocationReceiver implements BDLocationListener {
    final LocationHelper owner;

    LocationReceiver(LocationHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        owner.isRequesting = false;
        if (location == null) {
            return;
        }
        int type = location.getLocType();
        if (Config.enabled) {
            NoteLog.debug(LocationHelper.TAG, "onReceiveLocation locType=" + type);
        }
        // Listeners may remove themselves from inside the callback, so a copy is iterated.
        ArrayList listeners = new ArrayList(owner.listeners);
        // 61 GPS, 65 cached, 66 offline, 68 network fallback, 161 network: a usable fix.
        if (type == 61 || type == 65 || type == 66 || type == 68 || type == 161) {
            LocationInfo info = new LocationInfo();
            info.longitude = location.getLongitude();
            info.latitude = location.getLatitude();
            info.altitude = location.getAltitude();
            info.radius = location.getRadius();
            info.time = System.currentTimeMillis();
            info.address = location.getAddrStr();
            info.street = location.getStreet();
            info.streetNo = location.getStreetNumber();
            info.district = location.getDistrict();
            info.province = location.getProvince();
            info.city = location.getCity();
            info.cityCode = location.getCityCode();
            owner.lastLocation = info;
            owner.isLocationValid = true;
            for (Object listener : listeners) {
                ((LocationUpdateListener) listener).onLocationChanged(info);
            }
        } else {
            for (Object listener : listeners) {
                ((LocationUpdateListener) listener).onError(type);
            }
        }
    }
}
