/*
 * Shows the app's settings screen: location use, GPS, distance from base, alarming and alarm
 * sound. Each checkbox change is saved to preferences at once. The distance and the effects on
 * services and receivers are applied only in onPause. Enabling a location-related or alarming box
 * first checks the provider and permission; if a check fails it shows a dialog and unchecks the
 * box again. The set-location button asks MyLocationHelper for a fix, and its callback moves to
 * the UI thread and starts ConnectionService to send the coordinates. The receiver, registered
 * only while resumed, routes the server's answer to baseLocationSent or baseLocationSendError.
 */
package com.lorrorio.mobilnystrazak;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrorio.mobilnystrazak.data.Prefs;
import com.lorrorio.mobilnystrazak.utils.MyLocationHelper;

public class ActivitySettings extends ActivityBaseWActionBar
{
    // settings - working with location
    private CheckBox mCBUseGps;
    /**
     * Master location toggle: while it is unchecked, the GPS box, the distance field and the
     * set-location button are disabled.
     */
    private CheckBox mCBLocation;
    private EditText mETDistanceKm;
    private MyLocationHelper mMyLocHelper;
    private Location mUserLocation;

    private LocationManager mLocationManager;

    /**
     * Last distance stored in preferences, with 0 meaning none. onPause compares the field against
     * it to decide whether a running ServiceLocation must be restarted.
     */
    private int mPreviouslySetDistance;


    /**
     * Wait time in seconds handed to MyLocationHelper.getLocation when a base location is
     * requested.
     */
    private static final int WAIT_FOR_LOCATION_SEC = 60;



    // alarming settings
    private boolean mAlarmingEnabled;
    /**
     * Set only by the alarming checkbox listener and never cleared here. Once set, every later
     * onPause reapplies the enabled state of the phone-call and SMS receivers from
     * mAlarmingEnabled.
     */
    private boolean mAlarmingChanged;

    // receiver for data broadcasts
    private ConnectionBroadcastReceiver mReceiver = new ConnectionBroadcastReceiver()
    {
        // The base hook does nothing, so the real work is baseLocationSent: it closes the progress
        // dialog and stores the confirmed coordinates.
        @Override
        protected void onBaseLocationSent(int pOperationId)
        {
            super.onBaseLocationSent(pOperationId);
            baseLocationSent();
        }

        @Override
        protected boolean onOperationFailed(String pResultAction, int pOperationId, String pErrorCode, String pErrorMsg)
        {
            // Only a failed base-location send closes the progress dialog and shows an error here.
            // The base class's return value is passed on unchanged.
            if (pResultAction.equals(ConnectionService.RESULT_SEND_BASE_LOCATION))
                baseLocationSendError(pErrorMsg);

            return super.onOperationFailed(pResultAction, pOperationId, pErrorCode, pErrorMsg);
        }
    };

    /**
     * Read by onPause to decide whether ServiceLocation should run. After onCreate it equals the
     * stored use-location flag, because the location block below overwrites whatever the GPS block
     * set.
     */
    private boolean mLocationEnabled; // location toggle state




    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.settings_title));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);


        // get location manager

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //////////////////////
        // GET SETTINGS DATA
        //////////////////////
        // get distance
        mETDistanceKm = (EditText)findViewById(R.id.settingsETDistanceKm);
        // With the default 0 the field stays empty, so onPause parses nothing, keeps distanceKm at
        // 0 and keeps ServiceLocation stopped.
        mPreviouslySetDistance = mPrefs.getInt(Prefs.PREF_DISTANCE_FROM_BASE_KM, 0);
        if ( mPreviouslySetDistance > 0)
            mETDistanceKm.setText(""+ mPreviouslySetDistance); // ""+ number - for converting int to string

        // Declared final so the location checkbox listener can enable and disable it.
        final Button btSetLocation = (Button)findViewById(R.id.settingsBTSetLocation);
        // helper for getting location
        mMyLocHelper = new MyLocationHelper();

        mCBLocation = (CheckBox)findViewById(R.id.settingsCBUseLocation);
        mCBUseGps = (CheckBox)findViewById(R.id.settingsCBUseGps);
        if ( mPrefs.getBoolean(Prefs.PREF_USE_GPS, false) == true)
        {
            mCBUseGps.setChecked(true);
            mLocationEnabled = true;
        }
        else
            mLocationEnabled = false;


        // This block runs after the GPS block and sets mLocationEnabled in both branches. For
        // example, GPS stored true with location stored false ends with mLocationEnabled false and
        // all location controls disabled.
        if ( mPrefs.getBoolean(Prefs.PREF_USE_LOCATION, false) == true)
        {
            mCBLocation.setChecked(true);
            mLocationEnabled = true;
        }
        else
        {
            btSetLocation.setEnabled(false);
            mETDistanceKm.setEnabled(false);
            mCBUseGps.setEnabled(false);
            // The listeners are attached only after this point. Unchecking GPS here therefore does
            // not write PREF_USE_GPS, and the stored value stays as it was.
            mCBUseGps.setChecked(false);
            mLocationEnabled = false;
        }


        mCBUseGps.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean pIsChecked)
                {
                    // Checking the box needs the GPS provider enabled and fine-location permission
                    // granted. The setChecked(false) in the failure branch re-enters this listener
                    // with false, which skips the check and stores false.
                    if( pIsChecked && (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false  ||
                            PermissionChecker.checkSelfPermission(ActivitySettings.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ))
                    { // location by gps doesn't seem to be enabled, tell the user
                        messageDialogGoToSettingsOrCancel(R.string.the_setting_requires_gps );
                        mCBUseGps.setChecked( false);

                    }
                    else    // GPS enabled - change behavior of checkbox
                        mPrefs.edit().putBoolean(Prefs.PREF_USE_GPS, pIsChecked ).commit();
                }
            }
        );


        mCBLocation.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton pBuffonView, boolean pIsChecked)
                {
                    // Checking the box needs the network provider and coarse-location permission.
                    // On failure, setChecked(false) re-enters this listener with false. The else
                    // branch then stores false, disables the GPS box, the distance field and the
                    // button, and clears mLocationEnabled.
                    if ( pIsChecked && (mLocationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER) == false ||
                            PermissionChecker.checkSelfPermission(ActivitySettings.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ))
                    { // network location doesn't seem to be enabled, tell the user
                        messageDialogGoToSettingsOrCancel( R.string.the_setting_requires_loc );
                        mCBLocation.setChecked( false );
                    }
                    else    // location - change behavior of checkbox
                    {
                        mPrefs.edit().putBoolean(Prefs.PREF_USE_LOCATION, pIsChecked ).commit();
                        btSetLocation.setEnabled(pIsChecked);
                        mCBUseGps.setEnabled(pIsChecked);
                        mETDistanceKm.setEnabled(pIsChecked);
                        mLocationEnabled = pIsChecked;
                    }

                }
            }
        );


        // get alarming setting - activates/deactivates receivers
        final CheckBox cbAlarming = (CheckBox)findViewById(R.id.settingsCBAlarming);
        // Alarming defaults to on when nothing is stored. When it is stored as false,
        // mAlarmingEnabled keeps its field default of false.
        if ( mPrefs.getBoolean(Prefs.PREF_ALARMING, true ) == true)
        {
            cbAlarming.setChecked( true );
            mAlarmingEnabled = true;
        }

        cbAlarming.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton pBuffonView, boolean pIsChecked)
            {
                // If either alarming permission is missing, the box is unchecked again. That
                // re-entry with false stores false and marks alarming as changed, so onPause
                // disables the receivers.
                if ( pIsChecked && areAlarmingPermissionsOn() == false  )
                {
                    messageDialogGoToSettingsOrCancel(R.string.alarming_requires_permissions_phone_sms );
                    cbAlarming.setChecked(false);
                }
                else    // alarming - change behavior of checkbox
                {
                    mPrefs.edit().putBoolean(Prefs.PREF_ALARMING, pIsChecked).commit();
                    mAlarmingChanged = true; // notify app that alarms have changed state enabled -> disabled or vice versa
                    mAlarmingEnabled = pIsChecked;
                }

            }
        } );


        // set info which tells if an alarm should sound

        final CheckBox cbAlarmSound = (CheckBox)findViewById(R.id.settingsCBAlarmSound);
        // Alarm sound is the one setting saved with no precondition; its listener only writes the
        // flag.
        if ( mPrefs.getBoolean(Prefs.PREF_ALARM_SOUND, false) == true)    // note - alarm sound is turned off by default
            cbAlarmSound.setChecked(true);

        cbAlarmSound.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton pBuffonView, boolean pIsChecked)
            {
                mPrefs.edit().putBoolean(Prefs.PREF_ALARM_SOUND, pIsChecked ).commit();
            }
        } );




    }// ~onCreate()



    @Override
    public void onResume()
    {
        // After the base class resumes, the receiver is registered for base-location results only.
        // It must stay paired with the unregister in onPause, so a send that finishes while the
        // screen is paused does not reach this screen.
        super.onResume();
        // listen to data broadcast ("data received" events etc.)
        registerReceiver(mReceiver, mReceiver.getSendBasePosIntentFilter());

    }

    @Override
    public void onPause()
    {
        // onPause is where the distance, the location service and the alarm receivers are actually
        // applied, so leaving the screen is what commits them.
        super.onPause();
        // unregister data receiver
        unregisterReceiver(mReceiver);


        // get distance setting
        String distanceText = mETDistanceKm.getText().toString();

        // 0 stands for "no usable distance": empty text, unparsable text or a non-positive number
        // all lead to ServiceLocation being stopped below.
        int distanceKm = 0;
        boolean distanceChanged = false;
        if ( distanceText != null && distanceText.length() > 0)
        {
            try
            {
                // Text such as "abc" throws, and the catch shows a toast while distanceKm stays 0.
                // Text such as "-5" parses and is stored, but it still fails the distanceKm > 0
                // test below.
                distanceKm = Integer.parseInt(distanceText);
                // Example: stored 10, typed 10 gives no write and no restart. Typed 15 commits 15,
                // updates mPreviouslySetDistance and marks the service for a restart.
                if (distanceKm != mPreviouslySetDistance) // distance changed - update distance
                {
                    distanceChanged = true;
                    mPrefs.edit().putInt(Prefs.PREF_DISTANCE_FROM_BASE_KM, distanceKm).commit(); // update settings
                    mPreviouslySetDistance = distanceKm;
                }
            }
            catch (Exception e)
            {
                Toast.makeText(this, R.string.inproper_number_distance_not_set, Toast.LENGTH_SHORT).show();
            }
        }


        /////////////////////////////////////////////////
        // START / RESTART / STOP LOCATION SERVICE
        ////////////////////////////////////////////////

        // Start "location service" if location is enabled (location isn't enabled by default (false))
        if ( mLocationEnabled == true  && distanceKm > 0)
        {
            // The check by class name avoids starting a second ServiceLocation when one is already
            // running.
            if ( isServiceRunning( ServiceLocation.class.getName()  ) == false )
            {
                Intent i = new Intent(  this, ServiceLocation.class);
                startService(i);
            }
            else // service running, but it may be old one (distance isn't updated - for the sake of simplicity)
            {
                // A running service is stopped and started again only when the distance was
                // changed and committed above. With an unchanged distance it is left untouched.
                if ( distanceChanged == true)
                {
                    Intent i = new Intent(  this, ServiceLocation.class);
                    stopService(i);

                    startService(i);
                }
            }
        }
        else
        {
            // Reached when location is off or the distance is not positive; a service that is
            // already stopped is left alone.
            if ( isServiceRunning( ServiceLocation.class.getName()  ) == true )
            {
                Intent i = new Intent(  this, ServiceLocation.class);
                stopService(i);
            }
        }


        // if alarming settings changed - update receivers
        if ( mAlarmingChanged == true)
        {
            // The same enabled or disabled state goes to both alarm receivers. DONT_KILL_APP keeps
            // the app process alive while its own components are toggled.
            int enableValue; // new enabled state of the receiver components
            if (mAlarmingEnabled == true)    // enable receivers
                enableValue = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            else // disable receivers
                enableValue = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

            // enable/disable phone call receiver
            ComponentName componentName = new ComponentName(getApplicationContext(), PhoneCallReceiver.class);
            getPackageManager().setComponentEnabledSetting(componentName, enableValue, PackageManager.DONT_KILL_APP);

            // enable/disable SMS receiver
            componentName = new ComponentName(getApplicationContext(), SMSReceiver.class);
            getPackageManager().setComponentEnabledSetting(componentName, enableValue, PackageManager.DONT_KILL_APP);
        }

    }

    @Override
    protected void onDestroy()
    {
        // Stops the location helper's timer before the activity goes away. The null check covers
        // destruction before onCreate created the helper.
        if ( mMyLocHelper != null)     // shutdown timer
            mMyLocHelper.cancelTimer();

        super.onDestroy();
    }


    /**
     * The location request goes ahead when either fine or coarse location permission is granted;
     * the error shows only when both are missing.
     */
    public void onSetLocationClicked( View pV )
    {
        if ( PermissionChecker.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                PermissionChecker.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED )
            messageDialog(R.string.error_no_loc_permissions);
        else
            getCurrUserLoc();
    }


    /**
     * Finds which help icon was tapped by its full resource name, in the form package:id/name, and
     * matches it against fixed names. Any other view falls back to the no-data message. The help
     * dialog has one OK button, which simply cancels it.
     */
    public void onClickInfo( View pV )
    {
        String idAsString = getResources().getResourceName(pV.getId());

        String message = getString(R.string.no_data);

        // determine which button was pressed
        if ( idAsString.equals("com.lorrorio.mobilnystrazak:id/settingsCBUseLocationInfo") )
            message =  getString(R.string.location_info)  ;
        else
            if ( idAsString.equals("com.lorrorio.mobilnystrazak:id/settingsCBUseGpsInfo") )
                message =  getString(R.string.use_gps_info)  ;
            else
                if ( idAsString.equals("com.lorrorio.mobilnystrazak:id/settingsBTSetLocationInfo") )
                    message =  getString(R.string.base_location_info);
                else
                    if ( idAsString.equals("com.lorrorio.mobilnystrazak:id/settingsETDistanceKmInfo") )
                        message =  getString(R.string.set_location_info);
                    else
                        if ( idAsString.equals("com.lorrorio.mobilnystrazak:id/settingsCBAlarmingInfo") )
                            message = getString(R.string.alarming_info);
                        else
                            if ( idAsString.equals("com.lorrorio.mobilnystrazak:id/settingsCBAlarmSoundInfo") )
                                message = getString(R.string.alarm_sound_info);



        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.help);
        builder.setMessage(message);
        builder.setCancelable(true);


        builder.setNeutralButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    }
        );

        AlertDialog alert = builder.create();
        alert.show();
    }
    




    /**
     * Start sending communication with server
     */
    private void sendBaseLocation()
    {
        // Shows progress until the receiver reports success or failure, since both handlers call
        // hideProgressDialog.
        showProgressDialog(R.string.sending_data, false);

        // send intent over to ConnectionService.
        Intent intent  = new Intent();
        // set "special" (id of a given request)
        intent.putExtra(ConnectionService.ACTION_ID, 0 ); // all requests use shared receiver
        intent.setClass(getApplicationContext(), ConnectionService.class );
        intent.setAction( ConnectionService.ACTION_SEND_BASE_LOCATION);
        // mAccessToken comes from the base class. mUserLocation has been set by locationReceived
        // just before this call, so it is non-null here.
        intent.putExtra(ConnectionService.PARAM_ACCESS_TOKEN, mAccessToken);
        intent.putExtra(ConnectionService.PARAM_LAT, mUserLocation.getLatitude() );
        intent.putExtra(ConnectionService.PARAM_LON, mUserLocation.getLongitude() );

        startService(intent);

    }

    /**
     * Only after the server confirms are the coordinates saved. They are narrowed from double to
     * float for the preferences that ServiceLocation refers to.
     */
    private void baseLocationSent()
    {
        hideProgressDialog();

        messageDialog(R.string.location_set);

        // save lat and lon in shared preferences - so that service location can refer to it
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putFloat(Prefs.DEPARTMENT_LAT, (float) mUserLocation.getLatitude());
        ed.putFloat(Prefs.DEPARTMENT_LON, (float) mUserLocation.getLongitude());
        ed.commit();
    }

    /**
     * Shows the server's message when there is one; a null or empty message falls back to the
     * generic send error.
     */
    private void baseLocationSendError( String pErrorMsg )
    {
        hideProgressDialog();
        if ( pErrorMsg != null && pErrorMsg.length() > 0)
            messageDialog( pErrorMsg);
        else
            messageDialog( getString(R.string.error_sending_base_location ) );
    }


    /**
     * Get location, and - if it is successfully obtained - send it to server
     */
    private void getCurrUserLoc()
    {
        // try to get location
        if ( mMyLocHelper.getLocation(ActivitySettings.this, mLocationResult, WAIT_FOR_LOCATION_SEC) == true)
            // at this point, make sure there's a progress bar - in case progress bar is set in any other place
            showProgressDialog(R.string.your_location_unknown_detecting, true);
        else    // location does not seem to be possible to get. tell user he needs to turn it on
            messageDialog(R.string.your_location_unknown_check_gps);

    }


    // =====================================================================================
    /// Callback for location helper - passes the result to the UI thread
    // =====================================================================================
    private MyLocationHelper.LocationResult mLocationResult = new MyLocationHelper.LocationResult()
    {
        // The helper may call this off the UI thread, so both outcomes are posted with
        // runOnUiThread. A null location takes the problem path.
        @Override
        public void gotLocation(final Location pLocation)
        {
            if ( pLocation != null)
                runOnUiThread( new Runnable()
                {
                    public void run()
                    {
                        locationReceived(pLocation);
                    }
                } );
            else
                runOnUiThread( new Runnable()
                {
                    public void run()
                    {
                        problemReceivingLocation();
                    }
                } );
        }
    };


    /**
     * Hides the spinner shown in getCurrUserLoc, then starts the send. The null branch repeats the
     * check already made in gotLocation.
     */
    private void locationReceived( Location pLocation )
    {
        hideProgressDialog();
        if ( pLocation != null)
        {
            mUserLocation = pLocation;
            // send location to server

            sendBaseLocation();
        }
        else
            messageDialog(R.string.your_location_unknown_check_gps);

    }

    /**
     * Reached when the helper reports no location; it closes the detecting spinner and asks the
     * user to check GPS.
     */
    private void problemReceivingLocation()
    {
        hideProgressDialog();
        messageDialog(R.string.your_location_unknown_check_gps);
    }


    /**
     * Alarming needs both permissions: RECEIVE_SMS and READ_PHONE_STATE. Missing either one
     * returns false.
     */
    private boolean areAlarmingPermissionsOn()
    {
        if ( PermissionChecker.checkSelfPermission(this,
                Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED ||
                PermissionChecker.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED )
            return false;
        else
            return true;

    }

}// ~class ActivitySettings
