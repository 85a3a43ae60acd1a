/*
 * Stand-in for the outside location library (com.baidu.location), written from this project's
 * calls. Each request reads Android's last known location (LocationManager, the newest fix of all
 * providers), adds the address from Android's Geocoder when the option asks for it, and reports it
 * to the registered listeners on the main thread. start() makes the first request and, with a scan
 * span of at least one second, repeats it at that interval.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {

    private final Context context;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

    private LocationClientOption option = new LocationClientOption();

    private String accessKey;

    private boolean started;

    private final Runnable periodicRequest = new Runnable() {
        @Override
        public void run() {
            if (started) {
                requestLocation();
                scheduleNext();
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
    }

    /** The service key; kept only, the Android location needs none. */
    public void setAK(String accessKey) {
        this.accessKey = accessKey;
    }

    public synchronized void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option != null ? option : new LocationClientOption();
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        requestLocation();
        scheduleNext();
    }

    /**
     * Starts one request. 0 when it went out; 1 when the client is not started, 2 when nobody
     * listens.
     */
    public int requestLocation() {
        // Unlike the Baidu SDK, which can also answer 6 when requests come too close together,
        // this stub only ever returns 0, 1 or 2, so a caller never sees a request turned down for
        // being too frequent.
        if (!started) {
            return 1;
        }
        synchronized (this) {
            if (listeners.isEmpty()) {
                return 2;
            }
        }
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation location = locate();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<BDLocationListener> copy;
                        synchronized (LocationClient.this) {
                            copy = new ArrayList<BDLocationListener>(listeners);
                        }
                        for (BDLocationListener listener : copy) {
                            listener.onReceiveLocation(location);
                        }
                    }
                });
            }
        }, "LocationClient");
        worker.start();
        return 0;
    }

    private void scheduleNext() {
        mainHandler.removeCallbacks(periodicRequest);
        if (started && option.scanSpan >= 1000) {
            mainHandler.postDelayed(periodicRequest, option.scanSpan);
        }
    }

    private BDLocation locate() {
        BDLocation result = new BDLocation();
        Location best = null;
        try {
            LocationManager manager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                for (String provider : manager.getProviders(false)) {
                    Location fix = manager.getLastKnownLocation(provider);
                    if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                        best = fix;
                    }
                }
            }
        } catch (SecurityException e) {
            best = null;
        }
        if (best == null) {
            result.locType = BDLocation.TypeNone;
            return result;
        }
        long age = System.currentTimeMillis() - best.getTime();
        if (age > 60000L) {
            result.locType = BDLocation.TypeCacheLocation;
        } else if (LocationManager.GPS_PROVIDER.equals(best.getProvider())) {
            result.locType = BDLocation.TypeGpsLocation;
        } else {
            result.locType = BDLocation.TypeNetWorkLocation;
        }
        result.latitude = best.getLatitude();
        result.longitude = best.getLongitude();
        result.altitude = best.getAltitude();
        result.radius = best.getAccuracy();
        if ("all".equals(option.addrType) && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(best.getLatitude(), best.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    result.addrStr = address.getMaxAddressLineIndex() >= 0
                            ? address.getAddressLine(0) : null;
                    // cityCode is never filled here, so getCityCode stays null even when an
                    // address is found, whereas the Baidu SDK gives its own city code along with
                    // the address.
                    result.province = address.getAdminArea();
                    result.city = address.getLocality();
                    result.district = address.getSubLocality();
                    result.street = address.getThoroughfare();
                    result.streetNumber = address.getSubThoroughfare();
                }
            } catch (Exception e) {
                // no address: the coordinates are still reported
            }
        }
        return result;
    }
}
