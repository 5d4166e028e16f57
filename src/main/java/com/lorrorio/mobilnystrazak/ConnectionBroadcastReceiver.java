/*
 * Receives result broadcasts from ConnectionService and turns each one into a single hook call. A
 * result code that is present but not OK goes to onOperationFailed. Any other result, including
 * one with no code, picks a success hook by its action, and actions that match nothing are
 * ignored. The filter getters give subclasses just the actions they care about.
 */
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

        String resultCode = pIntent.getStringExtra( ConnectionService.RESULT_CODE );
        // The operation id is -1 when the extra is absent.
        int actionId = pIntent.getIntExtra(ConnectionService.ACTION_ID, -1);

        // A missing result code counts as success. For example, a broadcast with action
        // RESULT_SEND_STATUS and no code extra still reaches onStatusSent.
        if ( resultCode != null && resultCode.equals(ConnectionService.RESULT_CODE_OK) == false )
        {   // some return error - handle it in its own way
            String errorMsg = pIntent.getStringExtra(ConnectionService.RET_ERROR_MSG);
            onOperationFailed( resultAction, actionId, resultCode, errorMsg );
        }
        else
        {
            // Expects a non-null action. Each branch compares exactly, except the last one.
            if (resultAction.equals(ConnectionService.RESULT_SIGN_IN_DOWNLOAD_DATA))
            {
                onSignedIn( actionId );
            }
            else
                if (resultAction.equals(ConnectionService.RESULT_DOWNLOAD_FIREMEN_DATA))
                {
                    onFiremenLoaded( actionId );
                }
                else
                    if (resultAction.equals(ConnectionService.RESULT_SEND_STATUS))
                    {
                        onStatusSent( actionId );
                    }
                    else
                        if (resultAction.equals(ConnectionService.RESULT_SEND_BASE_LOCATION))
                        {
                            onBaseLocationSent( actionId );
                        }
                        else
                            if (resultAction.equals(ConnectionService.RESULT_SEND_ALERT))
                            {
                                onAlertSent( actionId );
                            }
                            else
                                if (resultAction.equalsIgnoreCase(ConnectionService.RESULT_REGISTER_GCM_ID))
                                {
                                    // Matched case-insensitively, unlike the exact comparisons
                                    // above.
                                    onRegisteredGCMId( actionId );
                                }

        }
    }


    /**
     * Covers five result actions: every one handled by onReceive except the base-location result.
     */
    public IntentFilter getSignInRegGCMDownlDataIntentFilter()
    {
        IntentFilter ret = new IntentFilter();
        ret.addAction( ConnectionService.RESULT_SIGN_IN_DOWNLOAD_DATA );
        ret.addAction( ConnectionService.RESULT_DOWNLOAD_FIREMEN_DATA );
        ret.addAction( ConnectionService.RESULT_REGISTER_GCM_ID );
        ret.addAction( ConnectionService.RESULT_SEND_STATUS );
        ret.addAction( ConnectionService.RESULT_SEND_ALERT );

        return ret;
    }

    /**
     * Sign-in result only, so the sign-in screen hears nothing else.
     */
    public IntentFilter getSignInIntentFilter()
    {
        IntentFilter ret = new IntentFilter();
        ret.addAction(ConnectionService.RESULT_SIGN_IN_DOWNLOAD_DATA);

        return ret;
    }

    /**
     * Base-location result only, as used by the settings screen.
     */
    public IntentFilter getSendBasePosIntentFilter()
    {
        IntentFilter retFilter = new IntentFilter();
        retFilter.addAction(ConnectionService.RESULT_SEND_BASE_LOCATION );

        return retFilter;
    }

    /**
     * Alert-sent result only.
     */
    public IntentFilter getSendAlertIntentFilter()
    {
        IntentFilter retFilter = new IntentFilter();
        retFilter.addAction(ConnectionService.RESULT_SEND_ALERT );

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


    /**
     * Returns true by default. onReceive ignores the return value, so it matters only to
     * overriding classes that pass it on.
     */
    protected boolean onOperationFailed(String pResultAction, int pOperationId, String pErrorCode, String pErrorMsg ) {  return true; }



}
