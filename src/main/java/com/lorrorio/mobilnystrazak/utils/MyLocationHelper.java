/*
 * Obtains one device location for a caller through a LocationResult callback. getLocation samples
 * which of the GPS and network providers are enabled. It then either registers listeners and
 * starts a Timer that gives up after pMaxWaitS seconds, or, for a wait of zero or less, answers at
 * once from the last known fixes. A live fix from either listener cancels the timer and
 * unregisters both listeners. If the timer fires first, GetLastLocation unregisters them and falls
 * back to the newest cached fix, or null. Every LocationManager call is guarded by a runtime check
 * of the matching fine or coarse permission.
 */
package com.lorrorio.mobilnystrazak.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;

import java.util.Timer;
import java.util.TimerTask;

public class MyLocationHelper {

    private LocationManager mLM;
    private LocationResult mLocationResult;
    private Context mContext;
    /**
     * Both flags are snapshots from getLocation; getLastLocation reads them later, so only
     * providers enabled at request time are queried.
     */
    private boolean mGpsEnabled = false;
    private boolean mNetworkEnabled = false;
    /**
     * Created only when a positive wait is given. The listeners call cancel on it without a null
     * check, relying on their being registered only in that same branch.
     */
    private Timer mTimer1;


    private static final String TAG = "mobilnystrazak";


    LocationListener mLocationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Cancelling first discards a GetLastLocation task that has not started yet, so it
            // does not deliver a fallback after this fix.
            mTimer1.cancel();
            mLocationResult.gotLocation(location);
            // Each removal is guarded by the permission used to register that listener: fine for
            // GPS, coarse for network.
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLM.removeUpdates(this);
            }
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLM.removeUpdates(mLocationListenerNetwork);
            }

        }

        // Provider state changes are ignored; enablement is sampled once in getLocation.
        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }


    };

    /**
     * Mirror of the GPS listener, with the permission checks swapped.
     */
    LocationListener mLocationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            mTimer1.cancel();
            mLocationResult.gotLocation(location);
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLM.removeUpdates(this);
            }
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLM.removeUpdates(mLocationListenerGps);
            }

        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };





    /**
     * Returns false without registering anything or invoking the callback when neither provider is
     * enabled. Otherwise it returns true, even if the permission checks skipped every
     * registration. mLM is created once and reused, while mContext and the callback are replaced
     * on each call.
     */
    public boolean getLocation(Context pContext, LocationResult result, long pMaxWaitS) {
        //the LocationResult callback passes the location value to the caller.
        mContext = pContext;
        mLocationResult = result;
        if (mLM == null) {
            mLM = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
        }

        //exceptions will be thrown if provider is not permitted.
        try {
            // A failed check is swallowed, and the flag keeps its previous value: false on the
            // first call, but whatever an earlier call set when the helper is reused.
            mGpsEnabled = mLM.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            mNetworkEnabled = mLM.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // don't start listeners if no provider is enabled
        if (!mGpsEnabled && !mNetworkEnabled) {
            return false;
        }

        // If a provider is enabled but its permission is missing, no listener is registered yet
        // the timer still runs. The answer then comes only from the timeout path, where the same
        // permission check also skips the cached fix.
        if (pMaxWaitS > 0) {
            if (mGpsEnabled) {
                if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // minTime and minDistance of 0 request every update; the listener unregisters
                    // itself after the first one.
                    mLM.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListenerGps);
                }
            }
            if (mNetworkEnabled) {
                if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mLM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListenerNetwork);
                }
            }

            mTimer1 = new Timer();
            // The wait is given in seconds: for example, 15 becomes a 15000 ms delay.
            mTimer1.schedule(new GetLastLocation(), pMaxWaitS*1000);
        } else {
            // Runs on the caller's thread. If no cached fix exists, the callback is not invoked at
            // all and getLocation still returns true.
            getLastLocation();
        }

        return true;
    }

    /**
     * Stops a pending timeout and unregisters both listeners. mContext is read only when mLM
     * exists, and both are set by getLocation.
     */
    public void cancelTimer() {
        if (mTimer1 != null) {
            mTimer1.cancel();
        }
        if (mLM != null) {
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLM.removeUpdates(mLocationListenerGps);
            }
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLM.removeUpdates(mLocationListenerNetwork);
            }
        }
    }

    /**
     * Runs on the Timer's own thread, so the callback is invoked there. The callback fires once:
     * with the last known fix, or with null when there is none.
     */
    class GetLastLocation extends TimerTask {
        /**
         * Removing the listeners before reading the cache stops later live fixes from arriving
         * after the fallback result.
         */
        @Override
        public void run() {
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLM.removeUpdates(mLocationListenerGps);
            }
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLM.removeUpdates(mLocationListenerNetwork);
            }

            if (!getLastLocation()) {
                mLocationResult.gotLocation(null);
            }
        }
    }

    /**
     * Delivers the best cached fix through the callback and returns true, or returns false having
     * delivered nothing.
     */
    private boolean getLastLocation() {
        Location net_loc = null, gps_loc = null;

        if (mGpsEnabled) {
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                gps_loc=mLM.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }
        if (mNetworkEnabled) {
            if (PermissionChecker.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                net_loc = mLM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }

        //if there are both values use the latest one
        if (gps_loc != null && net_loc != null) {
            // Timestamps are compared strictly, so GPS wins only when it is newer; equal times,
            // such as both 1000, pick the network fix.
            if (gps_loc.getTime() > net_loc.getTime()) {
                mLocationResult.gotLocation(gps_loc);
            } else {
                mLocationResult.gotLocation(net_loc);
            }
            return true;
        }

        if (gps_loc != null) {
            mLocationResult.gotLocation(gps_loc);
            return true;
        }
        if (net_loc != null) {
            mLocationResult.gotLocation(net_loc);
            return true;
        }
        return false;
    }

    /**
     * The callback may run on the looper of the thread that registered the listeners, on the
     * Timer's thread, or on the caller's thread when the wait is zero.
     */
    public static abstract class LocationResult{
        public abstract void gotLocation(Location location);
    }
}
