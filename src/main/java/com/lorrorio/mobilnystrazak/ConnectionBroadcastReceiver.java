package com.lorrorio.mobilnystrazak;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * ConnectionBroadcastReceiver
 * Base receiver meant to be extended by other classes. It receives Intents with results of communication with server
 * and dispatches them to the overridable action methods below.
 *
 * The operation id is passed on to the action methods for possible use only.
 */

public class ConnectionBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "mobilnystrazak";


    @Override
    public void onReceive(Context pContext, Intent pIntent)
    {
        // determine if there's data to be processed
        String resultAction = pIntent.getAction();

        String resultCode = pIntent.getStringExtra( "result_code" );
        int actionId = pIntent.getIntExtra("com.lorrorio.mobilnystrazak.action_id", -1);

        if ( resultCode != null && resultCode.equals("result_ok") == false )
        {   // some return error - handle it in its own way
            String errorMsg = pIntent.getStringExtra("ret_error_msg");
            onOperationFailed( resultAction, actionId, resultCode, errorMsg );
        }
        else
        {
            if (resultAction.equals("com.lorrorio.mobilnystrazak.sign_in_result"))
            {
                onSignedIn( actionId );
            }
            else
                if (resultAction.equals("com.lorrorio.mobilnystrazak.download_firemen_data_result"))
                {
                    onFiremenLoaded( actionId );
                }
                else
                    if (resultAction.equals("com.lorrorio.mobilnystrazak.send_status_result"))
                    {
                        onStatusSent( actionId );
                    }
                    else
                        if (resultAction.equals("com.lorrorio.mobilnystrazak.send_base_location_result"))
                        {
                            onBaseLocationSent( actionId );
                        }
                        else
                            if (resultAction.equals("com.lorrorio.mobilnystrazak.send_alert_result"))
                            {
                                onAlertSent( actionId );
                            }
                            else
                                if (resultAction.equalsIgnoreCase("com.lorrorio.mobilnystrazak.register_gcm_result"))
                                {
                                    onRegisteredGCMId( actionId );
                                }

        }
    }


    public IntentFilter getSignInRegGCMDownlDataIntentFilter()
    {
        IntentFilter ret = new IntentFilter();
        ret.addAction( "com.lorrorio.mobilnystrazak.sign_in_result" );
        ret.addAction( "com.lorrorio.mobilnystrazak.download_firemen_data_result" );
        ret.addAction( "com.lorrorio.mobilnystrazak.register_gcm_result" );
        ret.addAction( "com.lorrorio.mobilnystrazak.send_status_result" );
        ret.addAction( "com.lorrorio.mobilnystrazak.send_alert_result" );

        return ret;
    }

    public IntentFilter getSignInIntentFilter()
    {
        IntentFilter ret = new IntentFilter();
        ret.addAction("com.lorrorio.mobilnystrazak.sign_in_result");

        return ret;
    }

    public IntentFilter getSendBasePosIntentFilter()
    {
        IntentFilter retFilter = new IntentFilter();
        retFilter.addAction("com.lorrorio.mobilnystrazak.send_base_location_result" );

        return retFilter;
    }

    public IntentFilter getSendAlertIntentFilter()
    {
        IntentFilter retFilter = new IntentFilter();
        retFilter.addAction("com.lorrorio.mobilnystrazak.send_alert_result" );

        return retFilter;
    }




    // ===========================================
    // Action methods - to be overridden
    // Check/override as needed
    // ===========================================
    protected void onSignedIn(int pOperationId) {  }
    protected void onFiremenLoaded(int pOperationId) {  }
    protected void onRegisteredGCMId( int pOperationId ) {}
    protected void onStatusSent(int pOperationId) {  }
    protected void onBaseLocationSent(int pOperationId) {  }
    protected void onAlertSent(int pOperationId) {  }


    protected boolean onOperationFailed(String pResultAction, int pOperationId, String pErrorCode, String pErrorMsg ) {  return true; }



}
