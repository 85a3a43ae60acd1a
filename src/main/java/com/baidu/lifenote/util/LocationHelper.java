/*
 * Process-wide holder of the device location obtained through the Baidu location client. Creating
 * the single instance starts the client at once. requestLocation asks for a fresh fix on a
 * background thread through LocationRequestTask, unless a request is pending or the last fix is
 * under a minute old. The package-private request fields are shared with LocationRequestTask,
 * which updates them from that thread. Most getters return parts of the last fix, or 0 and empty
 * strings when no fix is marked valid.
 */
package com.baidu.lifenote.util;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import com.baidu.lifenote.common.Config;
import com.baidu.lifenote.common.NoteLog;

import java.util.ArrayList;

public final class LocationHelper {
    public static final String TAG = LocationHelper.class.getSimpleName();

    private static LocationHelper instance;
    LocationClient locationClient;
    private Context appContext;
    ArrayList listeners;

    LocationInfo lastLocation;
    boolean isLocationValid;
    boolean isRequesting;
    long lastRequestTime;

    /**
     * The instance is created on the first call and kept; later calls ignore their context.
     */
    public static LocationHelper getInstance(Context context) {
        if (null == instance) {
            instance = new LocationHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationHelper(Context context) {
        appContext = context.getApplicationContext();
        listeners = new ArrayList();
        startLocationClient();
    }

    private void startLocationClient() {
        // The start counts as a pending request, so requestLocation does nothing until
        // isRequesting is cleared, for example by the 32-second timeout in requestLocationAfter.
        isRequesting = true;
        lastRequestTime = System.currentTimeMillis();

        locationClient = new LocationClient(appContext);
        locationClient.setAK("YOUR_LOCATION_SERVICE_AK");

        LocationReceiver locationListener = new LocationReceiver(this);
        locationClient.registerLocationListener(locationListener);

        LocationClientOption option = createLocationOption();
        locationClient.setLocOption(option);
        locationClient.start();
    }

    private void requestLocationAfter(final long millisecond) {
        if (!isRequesting && locationClient != null) {
            // A fix taken 45 s ago is reused (45000 <= 60000); one taken 61 s ago leads to a new
            // request.
            if (lastLocation != null &&
                    System.currentTimeMillis() - lastLocation.time <= 60000L) {
                // not request location in 1 minute
                return;
            }

            if (Config.enabled) {
                NoteLog.debug(TAG, "active requestLocation. current time: " + System.currentTimeMillis());
            }
            // request for new location
            isRequesting = true;
            lastRequestTime = System.currentTimeMillis();
            Runnable locationRequestTask = new LocationRequestTask(this, millisecond);
            Thread thread = new Thread(locationRequestTask);
            thread.setName("RequestLocation");
            thread.start();
        }

        // This check runs after the start block, so it only unblocks the next call. A request
        // started at 0 s and still pending at 33 s is cleared here, but the new request waits for
        // the following requestLocation call.
        if (isRequesting && (System.currentTimeMillis() - lastRequestTime) > 32000L) {
            // sometimes onReceiveLocation will not return
            isRequesting = false;
            if (Config.enabled) {
                NoteLog.debug(TAG, "onReceiveLocation not return, fixed this error.");
            }
        }
    }

    public void requestLocation() {
        requestLocationAfter(0);
    }

    public LocationInfo getLocationInfo() {
        if (isLocationValid) {
            return lastLocation;
        }
        return null;
    }

    public double getLatitude() {
        LocationInfo locationInfo = getLocationInfo();
        if (locationInfo != null) {
            return locationInfo.latitude;
        }
        return 0;
    }

    public double getLongitude() {
        LocationInfo locationInfo = getLocationInfo();
        if (locationInfo != null) {
            return locationInfo.longitude;
        }
        return 0;
    }

    public double getAltitude() {
        LocationInfo locationInfo = getLocationInfo();
        if (locationInfo != null) {
            return locationInfo.altitude;
        }
        return 0;
    }

    public double getRadius() {
        LocationInfo locationInfo = getLocationInfo();
        if (locationInfo != null) {
            return locationInfo.radius;
        }
        return 0;
    }

    public String getAddress() {
        LocationInfo locationInfo = getLocationInfo();
        if (locationInfo != null) {
            return locationInfo.address;
        }
        return "";
    }

    public String getStreet() {
        LocationInfo locationInfo = getLocationInfo();
        if (locationInfo != null) {
            return locationInfo.street;
        }
        return "";
    }

    public String getDistrict() {
        LocationInfo locationInfo = getLocationInfo();
        if (locationInfo != null) {
            return locationInfo.district;
        }
        return "";
    }

    /**
     * Unlike the getters above, city and province come from lastLocation even while
     * isLocationValid is false, so they still return the previous fix while a request is pending.
     */
    public String getCity() {
        if (lastLocation != null) {
            return lastLocation.city;
        }
        return "";
    }

    public String getProvince() {
        if (lastLocation != null) {
            return lastLocation.province;
        }
        return "";
    }

    /**
     * Duplicates, as judged by equals, are not added again; removeListener removes the first
     * matching entry.
     */
    public void addListener(LocationUpdateListener listener) {
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    public void removeListener(LocationUpdateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Asks for full address details, coordinates in the bd09 system, and periodic updates every
     * 900000 ms (15 minutes).
     */
    private LocationClientOption createLocationOption() {
        LocationClientOption option = new LocationClientOption();
        option.setAddrType("all");
        option.setCoorType("bd09");
        option.setScanSpan(900000);
        return option;
    }
}
