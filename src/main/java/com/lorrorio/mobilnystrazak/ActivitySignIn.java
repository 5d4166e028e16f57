/*
 * Signs the user in: it collects a login and password, sends them to ConnectionService and waits
 * for the result broadcast. If remembered credentials exist, they are filled in and sent at once
 * from onCreate. On success it may store the credentials, then sets RESULT_OK and finishes. A
 * failure shows the server's message or a generic one.
 */
package com.lorrorio.mobilnystrazak;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrorio.mobilnystrazak.data.Prefs;

/**
 * Sign in activity
 */


public class ActivitySignIn extends ActivityBase
{
    private EditText mETLogin;
    private EditText mETPassword;
    private CheckBox mCBRememberMe;

    /**
     * Hold the credentials of the request in flight, so signInOK can store the same values that
     * were sent.
     */
    private String mLogin;
    private String mPassword;
    /**
     * Set only by onSignedInClicked. An automatic sign-in from stored credentials leaves it false,
     * so signInOK does not rewrite credentials that are already stored.
     */
    private boolean mRememberMe;
    private ProgressDialog mProgressDialog;

    public static final String RET_LOGIN = "ret_login";
    public static final String RET_PASSWORD = "ret_password";

    private ConnectionBroadcastReceiver mReceiver = new ConnectionBroadcastReceiver()
    {
        @Override
        protected void onSignedIn(int pOperationId)
        {
            super.onSignedIn(pOperationId);
            signInOK();
        }

        @Override
        protected boolean onOperationFailed(String pResultAction, int pOperationId, String pErrorCode, String pErrorMsg)
        {
            // The receiver is registered only for sign-in results, so any failure delivered here
            // is treated as a failed sign-in.
            signInError(pErrorMsg);

            return super.onOperationFailed(pResultAction, pOperationId, pErrorCode, pErrorMsg);
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        mETLogin = (EditText) findViewById(R.id.signInETUserName);
        mETPassword = (EditText)findViewById(R.id.signInETPassword);
        mCBRememberMe = (CheckBox)findViewById(R.id.signInCBRemember); 


        mETPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                {
                    // Defaults to consumed. Key-up events skip the inner block and are consumed
                    // too, so a hardware Enter, arriving with IME_NULL, signs in once on key down
                    // rather than twice.
                    boolean eaten = true;

                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                ||
                                actionId == EditorInfo.IME_ACTION_GO
                                ||
                                actionId == EditorInfo.IME_ACTION_NEXT
                                ||
                                actionId == EditorInfo.IME_NULL )
                        {
                            onSignInClicked(null);
                        }
                        else
                            eaten = false;
                    }

                    return eaten;
                }// ~onEditorAction()
            }
        );

        // check if there's saved password
        boolean rememberUser = mPrefs.getBoolean(Prefs.PREF_REMEMBER_USER, false);
        String login = mPrefs.getString(Prefs.PREF_LOGIN, null);
        String password = mPrefs.getString(Prefs.PREF_PASSWORD, null);

        // Auto sign-in needs the remember flag and both stored strings; a missing login or
        // password shows the empty form instead.
        if ( rememberUser == true && login != null && password != null)
        {
            mLogin = login;     // save data for reading by "success" method of the later
            mPassword = password;

            mETLogin.setText( login );
            mETPassword.setText( password );

            sendSignInRequest();
        }

        // set registration info - html link needs to be handled
        SpannableString s = new SpannableString(getString(R.string.registration_info));

        TextView regInfoTV = (TextView)findViewById(R.id.signInTVRegistrationInfo);
        // Turns web addresses in the text into link spans; the movement method set below makes
        // them respond to taps.
        Linkify.addLinks(s, Linkify.WEB_URLS);
        regInfoTV.setText(s);
        regInfoTV.setMovementMethod(LinkMovementMethod.getInstance()); // make links clickable
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // unregister data receiver
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // listen to data broadcast ("data received" events etc.)
        registerReceiver( mReceiver, mReceiver.getSignInIntentFilter() );

    }


    /**
     * Button press. Check value of user and password. Then send sign in request.
     *
     * @param pV
     */
    public void onSignInClicked( View pV )
    {
        // getText().toString() gives a non-null string, so the length checks below are what
        // rejects empty fields.
        mLogin = mETLogin.getText().toString();
        mPassword = mETPassword.getText().toString();
        mRememberMe = mCBRememberMe.isChecked();


        if ( mLogin == null || mLogin.length() == 0 ||
             mPassword == null || mPassword.length() == 0 )
        {
            messageDialog( getString( R.string.enter_name_password ) );
        }
        else
            sendSignInRequest();
    }


    /**
     * Reads mLogin and mPassword, so they must be assigned before every call.
     */
    private void sendSignInRequest()
    {
        showProgressDialog( R.string.signing_in, false );

        // send intent over to ConnectionService.
        Intent intent  = new Intent();
        // set "special" (id of a given request)
        intent.putExtra(ConnectionService.ACTION_ID, 0 ); // all requests use shared receiver
        intent.setClass(getApplicationContext(), ConnectionService.class );
        intent.setAction(ConnectionService.ACTION_SIGN_IN_DOWNLOAD_DATA);
        intent.putExtra(ConnectionService.PARAM_LOGIN, mLogin);
        intent.putExtra(ConnectionService.PARAM_PASSWORD, mPassword);
        startService(intent);
    }


    private void signInOK()
    {
        hideProgressDialog();

        // Credentials are stored only when the box was checked at submit time, and the remember
        // flag is set together with them.
        if ( mRememberMe == true)
        {
            SharedPreferences.Editor edit = mPrefs.edit();
            edit.putString(Prefs.PREF_LOGIN, mLogin);
            edit.putString(Prefs.PREF_PASSWORD, mPassword);
            edit.putBoolean(Prefs.PREF_REMEMBER_USER, true );
            edit.commit();
        }

        setResult( RESULT_OK );

        finish();
    }

    /**
     * Closes the progress dialog, then shows the server's message, or the generic sign-in error
     * when the message is null or empty.
     */
    private void signInError( String pErrorMsg )
    {
        hideProgressDialog();
        if ( pErrorMsg != null && pErrorMsg.length() > 0)
            messageDialog( pErrorMsg );
        else
            messageDialog(getString(R.string.error_sign_in) );

    }

}
