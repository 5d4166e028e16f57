package com.lorrorio.mobilnystrazak;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.lorrorio.mobilnystrazak.data.DBAdapter;
import com.lorrorio.mobilnystrazak.data.Fireman;
import com.lorrorio.mobilnystrazak.data.Prefs;
import com.lorrorio.mobilnystrazak.utils.MapUtils;

/**
 * Service tracking the user's location and changing the fireman's status by the distance from the base.
 */
public class ServiceLocation extends Service {
	/** Debugowanie - TAG (nazwa pliku). */
	private static final String TAG = "mobilnystrazaklog";
	/** Object used for synchronization for operations on the user's location */
	private static final Object USER_LOC_SYNC_OBJ = new Object();
	/** 10 minut, minimalna częstotliwość aktualizacji pozycji */
	private static final long MIN_UPDATE_FREQ_MS = 10L * 60L * 1000L;
	/** 0,5 km, minimalna odległość między aktualizacjami pozycji */
	private static final float MIN_DIST_LOC_UPDATE_M = 0.5F * 1000F;
	/** Milliseconds in 24 hours. */
	private static final long MS_IN_24_HRS = 24L * 60 * 60 * 1000;
	/** Ustawienia firemena w aplikacji. */
	private SharedPreferences mPrefs;
	/** Location manager. */
	private LocationManager mLocationManager;
	/** Czy korzystamy z lokalizacji sieciowej.*/
	private boolean mNetworkLocEnabled;
	/** Czy korzystamy z lokalizacji GPS.*/
	private boolean mGPSLocEnabled;
	/** Latitude bazy straży, do którego należy strażak. */
	private double mBaseLat;
	/** Longitude bazy straży, do którego należy strażak. */
	private double mBaseLon;
	/**
	 * Odległość strażaka od bazy strażackiej [km], przy której przekroczeniu zmieniany jest status.
	 */
	private int mDistanceFromBaseToChangeStatus;
	/** Listener zmiany lokalizacji. */
	protected LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location pLocation) {
			updateWithNewLocation(pLocation);
		}

		@Override
		public void onProviderDisabled(String pProvider) {
		}

		@Override
		public void onProviderEnabled(String pProvider) {
		}

		@Override
		public void onStatusChanged(String pProvider, int pStatus, Bundle pExtras) {
		}
	};

	@Override
	public void onCreate() {
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent pIntent, int pFlags, int pStartId) {
		// Coordinates are stored as float preferences and widened to double.
		mBaseLat = mPrefs.getFloat(Prefs.DEPARTMENT_LAT, 0);
		mBaseLon = mPrefs.getFloat(Prefs.DEPARTMENT_LON, 0);
		mDistanceFromBaseToChangeStatus = mPrefs.getInt(Prefs.PREF_DISTANCE_FROM_BASE_KM, 0);
		boolean settingUseLocation = mPrefs.getBoolean(Prefs.PREF_USE_LOCATION, false);
		try {
			// Stops unless location use is on, a non-zero distance is set and both base
			// coordinates are non-zero. START_NOT_STICKY keeps the system from restarting it.
			if (!settingUseLocation || mDistanceFromBaseToChangeStatus == 0 || mBaseLat == 0 || mBaseLon == 0) {
				this.stopSelf();
				return START_NOT_STICKY;
			} else {
				mNetworkLocEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				// GPS is used only when pref_use_gps is on.
				if (mPrefs.getBoolean(Prefs.PREF_USE_GPS, false)) {
					mGPSLocEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} else {
					mGPSLocEnabled = false;
				}
			}
		} catch (Exception e) {
			// A failure here is logged, and updates are still requested with whichever flags were
			// set.
			Log.e(TAG, "GpsService isProviderEnabled(): " + e.getClass() + ": " + e.getMessage());
		}
		requestLocationUpdates();
		// Sticky, so the system restarts the service after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Updates are removed only when a location permission is held, matching the checks in
		// requestLocationUpdates.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
			|| ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			mLocationManager.removeUpdates(mLocationListener);
		}
	}

	/** ServiceLocation object, returned to the clients */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class for clients to access.
	 * Because we know this service always runs in the same process as its clients, we don't
	 * need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Get this service.
		 *
		 * @return This service.
		 */
		ServiceLocation getService() {
			return ServiceLocation.this;
		}
	}

	/** User's location. */
	protected Location mUserLocation = null;

	@Override
	public IBinder onBind(Intent pIntent) {
		return mBinder;
	}

	/**
	 * Both providers feed the same listener, with updates no more often than every 10 minutes
	 * (600000 ms) or 500 m. Each provider needs its own permission: fine for GPS, coarse for
	 * network.
	 */
	protected void requestLocationUpdates() {
		// Use the GPS to search for a location:
		if (mGPSLocEnabled
			&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_UPDATE_FREQ_MS,
				MIN_DIST_LOC_UPDATE_M, mLocationListener);
		}
		// Use the network to search for a location:
		if (mNetworkLocEnabled
			&& ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_UPDATE_FREQ_MS,
				MIN_DIST_LOC_UPDATE_M, mLocationListener);
		}
	}

	/**
	 * Check if location has changed and update all relevant places with new location.
	 *
	 * @param pLocation User's new location.
	 */
	private void updateWithNewLocation(Location pLocation) {
		if (pLocation != null) {
			// The lock is static, so it is shared by every instance of the service.
			synchronized (USER_LOC_SYNC_OBJ) {
				mUserLocation = pLocation;
				// Sprawdzenie, czy trzeba zmienić status użytkownika w zależności od odległości od bazy.
				float distFromBaseM = MapUtils.distFrom(mUserLocation.getLatitude(), mUserLocation.getLongitude(),
					mBaseLat, mBaseLon);
				float distFromBaseKM = distFromBaseM / 1000F;
				int actStatus = mPrefs.getInt(Prefs.PREF_STATUS, Fireman.Status.unavailable.value());
				// Only unavailable and available are switched, and other statuses are left alone.
				// Example: with a 5 km limit, 4200 m gives 4.2 < 5, so unavailable becomes
				// available. A distance exactly at the limit changes nothing.
				if (actStatus == Fireman.Status.unavailable.value() && distFromBaseKM < mDistanceFromBaseToChangeStatus) {
					actStatus = Fireman.Status.available.value();
					changeStatusDoActions(actStatus);
				} else if (actStatus == Fireman.Status.available.value() && distFromBaseKM > mDistanceFromBaseToChangeStatus) {
					actStatus = Fireman.Status.unavailable.value();
					changeStatusDoActions(actStatus);
				}
			}
		}
	}

	/**
	 * Perform actions to change status (mainly, update status for other users on firemen web).
	 * @param pStatus New status.
	 */
	private void changeStatusDoActions(int pStatus) {
		// commit() writes synchronously, so the new status is stored before anyone is notified.
		mPrefs.edit().putInt(Prefs.PREF_STATUS, pStatus).commit();
		// A visible Activity only gets a broadcast. Otherwise the status is sent through
		// ConnectionService with the stored access token and written to the local database.
		if (Aapplication.isActivityVisible()) {
			// Przekazuję informację o zmianie statusu do Activity.
			Intent broadcastIntent = new Intent(Aapplication.ACTION_STATUS_CHANGED);
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.putExtra("EXTRA_STATUS", pStatus);
			getApplicationContext().sendBroadcast(broadcastIntent);
		} else {
			// Use IntentService
			Intent intent = new Intent();
			intent.putExtra(ConnectionService.ACTION_ID, 0);
			intent.setClass(getApplicationContext(), ConnectionService.class);
			intent.setAction(ConnectionService.ACTION_SEND_STATUS);
			intent.putExtra(ConnectionService.PARAM_ACCESS_TOKEN, mPrefs.getString(Prefs.PREF_ACCESS_TOKEN, null));
			intent.putExtra(ConnectionService.PARAM_STATUS, pStatus);
			startService(intent);
			// Update status in local database.
			int idFireman = mPrefs.getInt(Prefs.PREF_USER_ID, 0);
			// The local database update is skipped when no user_id is stored.
			if (idFireman > 0) {
				DBAdapter.getInstance(getApplicationContext()).updateFiremanStatus(idFireman, pStatus,
					mPrefs.getString(Prefs.PREF_STATUS_TEXT, ""));
			}
		}
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
}
