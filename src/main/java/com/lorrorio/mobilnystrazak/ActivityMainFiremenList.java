/*
 * Runs the main screen, which lists firemen from the local database and lets the signed-in user
 * set an available or unavailable status and a free-text status that go to the server. Network
 * work is passed to ConnectionService through intents. Results come back through a broadcast
 * receiver that calls the matching success or error callback here; the callback hides the progress
 * dialog and refreshes the list. Alerts can arrive in a launch intent, an activity result or a
 * broadcast, and each one opens a two-button dialog. The chosen answer goes through the toggle
 * button and sendStatus, and while mAlert is set, statusSent then sends an alert confirmation. The
 * screen also gets a GCM registration id, sends it once after sign-in, and asks for runtime
 * permissions on Android M and later.
 */
package com.lorrorio.mobilnystrazak;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorrorio.mobilnystrazak.data.Fireman;
import com.lorrorio.mobilnystrazak.data.Installation;
import com.lorrorio.mobilnystrazak.data.Message;
import com.lorrorio.mobilnystrazak.data.Prefs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Main screen of the application: displays the list of firemen and lets the user set his status.
 * Statuses are sent and received here.
 * Alerts are received and confirmed here; the user gets an alert dialog when an alert arrives.
 * From here the user can open the messages screen.
 */
public class ActivityMainFiremenList extends ActivityBaseWActionBar implements
        MessageDialog2OptionsFragment.TwoButtonActionsCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Intent extra keys read in onCreate and onNewIntent; the alert text and title keys are also
     * read from the result intent of the messages screen.
     */
    public static final String EXTRA_GO_TO_MESSAGES = "go_to_messages";
    public static final String EXTRA_ALERT_RECEIVED = "alert_received";
    public static final String EXTRA_ALERT_TEXT = "alert_text";
    public static final String EXTRA_ALERT_TITLE = "alert_title";
    /**
     * Result code with which the messages screen reports an alert; onActivityResult then shows the
     * alert dialog with the text and title from the result intent.
     */
    public static final int RESULT_CODE_ALERT_RECEIVED = 33;
    private static final int REQUEST_CODE_MESSAGES_LIST = 2;
    private static final int REQUEST_CODE_SIGN_IN = 1; //for ActivityStartForResult
    /**
     * Same value as REQUEST_CODE_SIGN_IN, but the two reach different callbacks
     * (onRequestPermissionsResult and onActivityResult), so they are never compared with each
     * other.
     */
    private static final int REQUEST_CODE_PERMISSIONS  = 1;  //for Permissions request
    /**
     * Checked one by one in hasNecessaryPermissions; whether a missing entry makes that check fail
     * depends on the user's location, GPS and alarming settings.
     */
    private final String[] PERMISSIONS_NEEDED = new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS};
    /**
     * Rebuilt by each hasNecessaryPermissions call on Android M and later, and read by
     * askPermissions and shouldShowPermissionsInfoDialog, so that check must run before either of
     * them. On older versions it stays null, but hasNecessaryPermissions then returns true and
     * neither reader is called.
     */
    private List<String> mPermissionsNotGranted;
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private Context mContext;
    private GoogleCloudMessaging mGCM;
    /**
     * Null means no usable id; filled from preferences by getGCMRegistrationId or by the
     * background registration task.
     */
    private String mGCMRegistrationId;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * True from the moment an alert dialog is shown until alertSent or alertSendError. While it is
	 * true, a status send marks an available user as the alert taker, and a successful send is
	 * followed by sendInfoAboutAlert.
	 */
	private boolean mAlert;
	private String mAlertText;
	private String mAlertTitle;
    /**
     * Set from the launch or new intent and cleared by goToMessagesList, so the list opens once
     * even if onResume runs again.
     */
    private boolean mGoToMessagesList;
    /**
     * Cursor currently shown by the adapter; populateListView replaces it and onDestroy closes it.
     */
    private Cursor mCursor;
    private ListView mListView;
    private MainAdapter mAdapter;
    private ToggleButton mTBStatus;
    private String mDepartmentName;
    private Fireman.Status mStatus; //current fireman status (available/unavailable)
    private boolean mStatusChanged; //true jesli status zostal zmieniony
    private boolean mRememberMe; //true jesli checkbox remember me bil zaznaczony when logged on.
    private ActionBar mActionBar;
    private boolean mStatusTextClear = false; //true when the user has just cleared the status text
    private AtomicInteger mMsgId = new AtomicInteger();
    
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_firemen_list);
        // The application context is handed to the GCM helpers, including the background
        // registration task.
        mContext = getApplicationContext();
        
        mGoToMessagesList = getIntent().getBooleanExtra(EXTRA_GO_TO_MESSAGES, false);
        
        // An alert passed in the launch intent is shown at once. A missing title or text falls
        // back to default strings in displayAlertDialog.
        boolean alertReceived = getIntent().getBooleanExtra(EXTRA_ALERT_RECEIVED, false);
        if(alertReceived) {
        	mAlertText = getIntent().getStringExtra(EXTRA_ALERT_TEXT);
        	mAlertTitle = getIntent().getStringExtra(EXTRA_ALERT_TITLE);
        	displayAlertDialog();
        }
        
        mActionBar = getSupportActionBar();
        
        mActionBar.setTitle("   " + getString(R.string.app_name));

        mDepartmentName = mPrefs.getString(Prefs.DEPARTMENT_NAME, "");

        mTBStatus = (ToggleButton) findViewById(R.id.firemenListTBReady);
		// Restores the last saved status, defaulting to unavailable. setStatus runs before the
		// listener is attached, so checking the button here sends nothing to the server.
		int savedStatus = mPrefs.getInt(Prefs.PREF_STATUS, Fireman.Status.unavailable.value());
		setStatus(savedStatus);
        updateStatusText();
        // Every user tap, and every later setChecked call that changes the state, updates mStatus
        // and sends it with the saved status text.
        mTBStatus.setOnCheckedChangeListener(
            new ToggleButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                   if(isChecked) {
                       mStatus = Fireman.Status.available;
                   } else {
                       mStatus = Fireman.Status.unavailable;
                   }
                   sendStatus(mPrefs.getString(Prefs.PREF_STATUS_TEXT, ""));
				}
            }
        );

        // Displaying firemen data.
        mListView = (ListView) findViewById(R.id.firemenList);
        populateListView();
        
        // The location service starts only when enabled in settings and not already running
        // according to isServiceRunning.
        boolean useLocation = mPrefs.getBoolean(Prefs.PREF_USE_LOCATION, false);
        if(useLocation && !isServiceRunning(ServiceLocation.class.getName())) {
        	//start service dla lokalizacji
        	Intent i = new Intent(ActivityMainFiremenList.this, ServiceLocation.class);
        	startService(i);
        }
        
        // On Android M and later, missing permissions are requested; the answer arrives in
        // onRequestPermissionsResult.
        if(!hasNecessaryPermissions())
        	askPermissions();
    }

    @Override
    public void onResume() {
        super.onResume();
        
    	// Syncs the toggle with the saved status only when they differ. Because the listener is
    	// attached by now, a change here also sends the status.
    	int savedStatus = mPrefs.getInt(Prefs.PREF_STATUS, Fireman.Status.unavailable.value());
    	if(savedStatus != mStatus.value())
    		setStatus(savedStatus);

        //register receivers
        registerReceiver(mReceiver, mReceiver.getSignInRegGCMDownlDataIntentFilter());
        registerReceiver(mAlertsAndMessagesBroadcastReveiver, Aapplication.getBroadcastsIntentFilter());
        
        //registration in GCM
        mGCMRegistrationId = getGCMRegistrationId(mContext);
        if (mGCMRegistrationId == null) {
        	checkGCMRegistration();
        }
        
        mRememberMe = mPrefs.getBoolean(Prefs.PREF_REMEMBER_USER, false);
        
        // If network is not available - display dialog and finish.
        if(!isOnline()) {
        	messageDialogGoToSettingsOrQuit(R.string.app_requires_network);
        } 
        // If user is not signed in - go t sign in screen.
        else if(mAccessToken == null) {
        	goToSignIn();
        }
        
        // Open the messages list if it was requested; without a token it opens after sign-in.
        if(mGoToMessagesList && mAccessToken != null)
        	goToMessagesList();
        
        // Hides any progress dialog that is still open when the screen returns.
        hideProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
        unregisterReceiver(mAlertsAndMessagesBroadcastReveiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor the adapter last received. Earlier cursors were already closed by
        // changeCursor in populateListView.
        if (mCursor != null) {
            if (!mCursor.isClosed()) {
                mCursor.close();
            }
        }
        
        // Without "remember me" the token is cleared, so on the next launch onResume finds no
        // token and goes to sign-in.
        if(!mRememberMe) {
        	//removing access token if not zaznaczony "remember me".
        	mPrefs.edit().putString(Prefs.PREF_ACCESS_TOKEN, null).apply();
        }
    }

    /**
     * Dialog allowing user to wpisac status opisowy by wyslac je do serwera
     * to jego druzyny (departamentu).
     */
    public boolean setTextStatus(View pV) {
    	// Click handler taking the clicked view. The input field is pre-filled with the saved
    	// status text.
    	AlertDialog.Builder alert = new AlertDialog.Builder(pV.getContext());
    	alert.setTitle(R.string.firemanListTittleStatus);
    	alert.setMessage(R.string.firemanListMessageStatus);
    	// Set an EditText view to get user input 
    	final EditText input = new EditText(pV.getContext());
    	input.setText(mPrefs.getString(Prefs.PREF_STATUS_TEXT, ""));
    	alert.setView(input);
    	// OK saves the entered text before sending it, so statusSent and later toggle sends reuse
    	// the same text.
    	alert.setPositiveButton(R.string.firemanListDialogOk, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			mPrefs.edit().putString(Prefs.PREF_STATUS_TEXT, input.getText().toString()).apply();
    	        //send to server
    	        sendStatus(input.getText().toString());
    			dialog.dismiss();
    		}
    	});
    	// Cancel removes the saved text and sets mStatusTextClear, so sendStatus sends an empty
    	// text instead of reloading the old one from the database.
    	alert.setNegativeButton(R.string.firemanListDialogCancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			mPrefs.edit().remove(Prefs.PREF_STATUS_TEXT).apply();
    	        //send to server
                mStatusTextClear = true;
    	        sendStatus("");
    			dialog.dismiss();
    		}
    	});

    	AlertDialog alertDialog = alert.create();
    	alertDialog.show();

    	return true;
    }

    @Override
    protected void onNewIntent(Intent pIntent) {
    	if(pIntent != null) {
            // The messages flag wins: an intent that asks for the messages list shows no alert,
            // even if it carries one.
            mGoToMessagesList = pIntent.getBooleanExtra(EXTRA_GO_TO_MESSAGES, false);
            
            if(mGoToMessagesList)
            	goToMessagesList();
            else {
            	boolean alertSMSReceived = pIntent.getBooleanExtra(EXTRA_ALERT_RECEIVED, false);
            	if(alertSMSReceived) {
            		mAlertText = pIntent.getStringExtra(EXTRA_ALERT_TEXT);
            		mAlertTitle = pIntent.getStringExtra(EXTRA_ALERT_TITLE);
            		displayAlertDialog();
            	}
            }
    	}
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        super.onActivityResult(pRequestCode, pResultCode, pData);
        if(pRequestCode == REQUEST_CODE_SIGN_IN) { //wchodzi na ekran sign in
            if(pResultCode == Activity.RESULT_OK) {
                // The sign-in screen stores the token in preferences; it is read back here.
                mAccessToken = mPrefs.getString(Prefs.PREF_ACCESS_TOKEN, null);
                //send GCM ID to server if it has not been sent yet.
                if(mGCMRegistrationId != null) {
                    if(!mPrefs.getBoolean(Prefs.PREF_GCM_REG_ID_SENT, false)) {
                        sendGCMId();
                    }
                }
                // Display firemen data.
                populateListView();
                mDepartmentName = mPrefs.getString(Prefs.DEPARTMENT_NAME, "");
                updateStatusText();
                if(mGoToMessagesList)
                	goToMessagesList();
            } else {
                finish(); //zamyka aplikacje po nacisniecu cancel w ekranie logowania
            }
        } else if(pRequestCode == REQUEST_CODE_MESSAGES_LIST && pResultCode == RESULT_CODE_ALERT_RECEIVED) {
        	mAlertText = pData.getStringExtra(EXTRA_ALERT_TEXT);
        	mAlertTitle = pData.getStringExtra(EXTRA_ALERT_TITLE);
        	displayAlertDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS: {
            	Map<String, Integer> perms = new HashMap<String, Integer>();
            	// Initialize the map with all permissions
            	perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            	perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
            	perms.put(Manifest.permission.RECEIVE_SMS, PackageManager.PERMISSION_GRANTED);
            	perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Rechecks with the live permission state, which also refreshes
                    // mPermissionsNotGranted for the rationale check below.
                    if (!hasNecessaryPermissions()) {
                        // permission denied - show some dialogs -
                    	if(shouldShowPermissionsInfoDialog()) {
                    		// The explanation dialog asks again when the user presses OK.
                    		showPermissionsInfoDialog();
                    	} else {
                    		//shouldShowRequestPermissionRationale == false, it means: User has denied the permission
                    		//before and checked "Never ask again".
                    		messageDialogQuit(R.string.permissions_quit_info);
                    	}
                    }                  
                }
            }
        }
    }
    

    @SuppressLint("NewApi")
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The new-message item shows only while mNewMessage is set. supportInvalidateOptionsMenu
    	// in the broadcast receiver reruns this method. When the new message is an alert, the red
    	// envelope icon is used.
    	MenuItem item = menu.findItem(R.id.menuItemNewMessage);
    	if(item!=null) {
    		if(mNewMessage) {
    			if(mAlertMessage)
    				item.setIcon(R.drawable.koperta_czerw);
    			item.setVisible(true);
    		} else {
    			item.setVisible(false);
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
			//logo ActionBarActivity.onOptionsItemSelected method to handle the Up button. In this case, specify the home ID.
			case android.R.id.home:
				finish();
				return true;
				
            case R.id.menuItemRefresh:
            	// The progress dialog shown by downloadFiremenData is hidden by firemenLoadedOK or
            	// firemenLoadError.
            	downloadFiremenData();
            	return true;
            	
            case R.id.menuItemSignOut:
                new AlertDialog.Builder(this).setCancelable(false).setMessage(R.string.are_you_sure_sign_out)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();                      
                        // Sign-out clears the stored login, password, remember flag, token and
                        // status text, stops the location service and opens sign-in. Cancelling
                        // sign-in then finishes this activity through onActivityResult.
                        SharedPreferences.Editor edit = mPrefs.edit();
                        edit.putString(Prefs.PREF_LOGIN, null);
                        edit.putString(Prefs.PREF_PASSWORD, null);
                        edit.putBoolean(Prefs.PREF_REMEMBER_USER, false);
                        edit.putString(Prefs.PREF_ACCESS_TOKEN, null);
                        edit.putString(Prefs.PREF_STATUS_TEXT, null);
                        edit.apply();
                        
                        //stopping ServiceLocation
                	    Intent i = new Intent(ActivityMainFiremenList.this, ServiceLocation.class);
                	    stopService(i);
                        
                        goToSignIn();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int id) {
                		dialog.dismiss();
                	}
                })
                .create().show();
                return true;
                
            // The menu entry and the new-message icon both open the same list.
            case R.id.menuItemMessages:
            case R.id.menuItemNewMessage:
            	goToMessagesList();
            	return true;
            	
            case R.id.menuItemSettings:
            	Intent i = new Intent(this, ActivitySettings.class);
            	startActivity(i);
            	return true;
            	
            case R.id.menuItemAboutApp:
            	AboutAppAlertDialog.create(this).show();
            	return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("NewApi")
    private void setStatus(int pStatus) {
		// Any value other than unavailable counts as available. setChecked fires the attached
		// listener when the state changes, so outside onCreate this can also send the status.
		if(pStatus == Fireman.Status.unavailable.value()) {
			mStatus = Fireman.Status.unavailable;
			 mTBStatus.setChecked(false);
		} else {
			mStatus = Fireman.Status.available;
			mTBStatus.setChecked(true);
		}
    }
    
    // Populating ListView with data from DB.
    private void populateListView() {
    	
    	// The adapter is created on the first call, with column indices taken from the first
    	// cursor. Later calls hand the new cursor to changeCursor, which closes the previous one.
    	boolean cursorWasNull = mCursor == null;
    	
    	mCursor = mDb.getFiremen();
    	
    	if(cursorWasNull) {
            mAdapter = new MainAdapter(this, // Context.
                                       R.layout.firemen_list_item, // Layout for the row.
                                       mCursor, // Cursor to the data.
                                       false);
            mListView.setAdapter(mAdapter); 
    	} else {
    		mAdapter.changeCursor(mCursor);
    	}
    }
    
    private void updateStatusText() {
        // Builds the header from the department name, a label and the ready count; department "X"
        // with 3 ready firemen gives "X", a space, the label, a space and "3".
        int numberOfReadyFiremen = mDb.getNumberOfReadyFiremen();
        TextView tvDepartmentInfo = (TextView) findViewById(R.id.firemenListTVDepartmentInfo);
        tvDepartmentInfo.setText(mDepartmentName + " " + getString(R.string.readys) + " " + numberOfReadyFiremen);
    }

    private void goToMessagesList() {
        Intent i = new Intent(this, ActivityMessagesList.class);
        startActivityForResult(i, REQUEST_CODE_MESSAGES_LIST);
        // Cleared so that onResume and onActivityResult do not open the list a second time.
        mGoToMessagesList = false;
    }

    // Alert dialog: "going" button.
    @Override
    public void dialogAction1() {
    	// "Going" stops the sound, clears the text and sends available. mAlert stays set, so the
    	// send marks the user as alert taker and statusSent then confirms the alert.
    	stopAlertSound();
    	mAlertText = null;
    	setSendAlertStatus(Fireman.Status.available);
    }

    // Alert dialog: "not going" button.
    @Override
    public void dialogAction2() {
    	// "Not going" sends unavailable. mAlert is still set, so sendInfoAboutAlert also follows
    	// this answer once the status is sent.
    	stopAlertSound();
    	mAlertText = null;
    	setSendAlertStatus(Fireman.Status.unavailable);
    }
    
    // Displaying alert message dialog.
    private void displayAlertDialog() {
    	// The sound starts only if it is not already playing, so repeated alerts do not start it
    	// again.
    	if(!isAlertSoundPlaying())
    		playAlertSound();
    	
        // Set before the dialog appears, so the answer takes the alert path in sendStatus and
        // statusSent.
        mAlert = true;
                
        MessageDialog2OptionsFragment dialogFragment = new MessageDialog2OptionsFragment();
        
        Bundle bundle = new Bundle();
        bundle.putString(MessageDialog2OptionsFragment.PARAM_TITLE, mAlertTitle != null ? mAlertTitle: getString(R.string.alarm));
        bundle.putString(MessageDialog2OptionsFragment.PARAM_MESSAGE, mAlertText != null ? mAlertText : getString(R.string.alert_received));
        bundle.putInt(MessageDialog2OptionsFragment.PARAM_BUTTON1_ID, R.string.going);
        bundle.putInt(MessageDialog2OptionsFragment.PARAM_BUTTON2_ID, R.string.not_going);
        
        dialogFragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialogFragment, null);
        // commitAllowingStateLoss lets the dialog be added from a broadcast or an activity result
        // even after the activity state was saved, without an exception.
        ft.commitAllowingStateLoss();
    }
    
    /*
     * Sprawdza, ustawia TB i statusy oraz wysyla je do serwera.
     */
    private void setSendAlertStatus(Fireman.Status pStatus) {
        // Exactly one send results either way. If the status must change, setChecked triggers the
        // toggle listener, which sends; otherwise the status is sent directly. Example: answering
        // "going" while unavailable checks the button, the listener sets available and sends.
        if(pStatus == Fireman.Status.available) {
            if(mStatus == Fireman.Status.unavailable) {
                mTBStatus.setChecked(true);
                mStatusChanged = true;
            } else {
            	sendStatus(mPrefs.getString(Prefs.PREF_STATUS_TEXT, ""));
            }
        } else {
            if(mStatus == Fireman.Status.available) {
                mTBStatus.setChecked(false);
                mStatusChanged = true;
            } else {
            	sendStatus(mPrefs.getString(Prefs.PREF_STATUS_TEXT, ""));
            }
        }
    }
    
    private void goToSignIn() {
        // The result is handled under REQUEST_CODE_SIGN_IN in onActivityResult.
        Intent i = new Intent(this, ActivitySignIn.class);
        startActivityForResult(i, REQUEST_CODE_SIGN_IN);
    }
    
    ///////////////////////////////////////////////////////////////////////
	////////////////////// Service and Requests ///////////////////////////
    ///////////////////////////////////////////////////////////////////////
    private ConnectionBroadcastReceiver mReceiver = new ConnectionBroadcastReceiver() {
        // Each success hook runs the base handling first and then the screen callback.
        @Override
        protected void onFiremenLoaded(int pOperationId) {
            super.onFiremenLoaded(pOperationId);
            firemenLoadedOK();
        }

        @Override
        protected void onRegisteredGCMId(int pOperationId) {
            super.onRegisteredGCMId(pOperationId);
            registeredGCMId();
        }

        @Override
        protected void onStatusSent(int pOperationId) {
            super.onStatusSent(pOperationId);
            statusSent();
        }

        @Override
        protected void onAlertSent(int pOperationId) {
            super.onAlertSent(pOperationId);
            alertSent();
        }
        
        @Override
        protected boolean onOperationFailed(String pResultAction, int pOperationId, String pErrorCode, String pErrorMsg) {
            if(pResultAction.equals(ConnectionService.RESULT_DOWNLOAD_FIREMEN_DATA))
                firemenLoadError(pErrorMsg);
            else if(pResultAction.equals(ConnectionService.RESULT_REGISTER_GCM_ID))
                registerGCMIdError(pErrorMsg);
            else if(pResultAction.equals(ConnectionService.RESULT_SEND_STATUS))
                statusSendError(pErrorMsg);
            else if(pResultAction.equals(ConnectionService.RESULT_SEND_ALERT))
                alertSendError(pErrorMsg);
            return super.onOperationFailed(pResultAction, pOperationId, pErrorCode, pErrorMsg);
        }
    };

    // Pobranie danych listy firemanow.
    private void downloadFiremenData() {
    	showProgressDialog(R.string.loading_data, true);
    	Intent intent = new Intent();
        // Every request here uses operation id 0; the callbacks are chosen by receiver method and
        // ignore the id.
        intent.putExtra(ConnectionService.ACTION_ID, 0);
        intent.setClass(getApplicationContext(), ConnectionService.class);
        intent.setAction(ConnectionService.ACTION_DOWNLOAD_FIREMEN_DATA);
        intent.putExtra(ConnectionService.PARAM_ACCESS_TOKEN, mAccessToken);
        startService(intent);
    }

    // Callback
    private void firemenLoadedOK() {
        hideProgressDialog();
        // Reloads the list and the ready count from the database after a successful download.
        populateListView();
        updateStatusText();
        mStatusChanged = false;
    }

    // Callback
    private void firemenLoadError(String pErrorMsg) {
        hideProgressDialog();
        // The server's message is preferred; the generic string is used when it is null or empty.
        if(pErrorMsg != null && pErrorMsg.length() > 0)
            messageDialog(pErrorMsg);
        else
            messageDialog(getString(R.string.error_loading_data));
        mStatusChanged = false;
    }

    // Wyslanie statusu do serwera.
    private void sendStatus(String pStatusText) {
    	showProgressDialog(R.string.sending_data, false);
    	
        // Empty text: take the status text from DB, unless the user has just cleared it.
        if(pStatusText.equals("") && !mStatusTextClear) {
            mPrefs.edit().putString(Prefs.PREF_STATUS_TEXT, mDb.getFiremenStatus(mPrefs.getInt(Prefs.PREF_USER_ID, 1))).apply();
            pStatusText = mPrefs.getString(Prefs.PREF_STATUS_TEXT, "");
        } else if(pStatusText.equals("") && mStatusTextClear) {
        	pStatusText = mPrefs.getString(Prefs.PREF_STATUS_TEXT, "");
            mStatusTextClear = false;
        }
        
    	Intent intent = new Intent();
        intent.putExtra(ConnectionService.ACTION_ID, 0);
        intent.setClass(getApplicationContext(), ConnectionService.class);
        intent.setAction(ConnectionService.ACTION_SEND_STATUS);
        intent.putExtra(ConnectionService.PARAM_ACCESS_TOKEN, mAccessToken);
        // The status travels as its numeric value.
        intent.putExtra(ConnectionService.PARAM_STATUS, mStatus.value());
        intent.putExtra(ConnectionService.PARAM_STATUS_TEXT, pStatusText);
        
        // Only an available user answering a pending alert is marked as the alert taker.
        if(mAlert && mStatus == Fireman.Status.available)
            intent.putExtra(ConnectionService.PARAM_ALERT_TAKER, true);
        
        startService(intent);
    }

    // Callback
    private void statusSent() {
        hideProgressDialog();
        // During an alert, the local database update waits until alertSent, which passes true
        // where this branch passes false. Outside an alert, the local row and the list are
        // refreshed now.
        if(mAlert) {
            sendInfoAboutAlert();
        }
        else {
            mDb.updateFiremanStatus(mUserId, mStatus, false, mPrefs.getString(Prefs.PREF_STATUS_TEXT, ""));
            populateListView();
            updateStatusText();
        } 
		// Saving current status.
		mPrefs.edit().putInt(Prefs.PREF_STATUS, mStatus.value()).apply();
    }

    // Callback
    private void statusSendError(String pErrorMsg) {
        // PREF_STATUS is not updated on failure, so the last successfully sent status stays saved.
        hideProgressDialog();
        if(pErrorMsg != null && pErrorMsg.length() > 0)
            messageDialog(pErrorMsg);
        else
            messageDialog(getString(R.string.error_sending_status));
    }

    // Wyslanie do serwera informacji o spelnieniu alarmu.
    private void sendInfoAboutAlert() {
    	// Second request of the alert flow, started only from statusSent while mAlert is set.
    	showProgressDialog(R.string.sending_data, false);
    	Intent intent = new Intent();
        intent.putExtra(ConnectionService.ACTION_ID, 0);
        intent.setClass(getApplicationContext(), ConnectionService.class);
        intent.setAction(ConnectionService.ACTION_SEND_ALERT);
        intent.putExtra(ConnectionService.PARAM_ACCESS_TOKEN, mAccessToken);
        intent.putExtra(ConnectionService.PARAM_ALERT, true);
        startService(intent);
    }

    // Callback
    private void alertSent() {
        hideProgressDialog();
        // Clearing mAlert makes later status sends plain ones again.
        mAlert = false;
        mDb.updateFiremanStatus(mUserId, mStatus, true, mPrefs.getString(Prefs.PREF_STATUS_TEXT, ""));
        populateListView();
        updateStatusText();
    }

    // Callback
    private void alertSendError(String pErrorMsg) {
        hideProgressDialog();
        // mAlert is cleared on failure too, so the next status send is not treated as an alert
        // answer.
        mAlert = false;
        if(pErrorMsg != null && pErrorMsg.length() > 0)
            messageDialog(pErrorMsg);
        else
            messageDialog(getString(R.string.error_sending_alert));
    }
    
    ///////////////////////////////////////////////////////////////////////////
	//GCM - Google Cloud Messaging for Android
    ///////////////////////////////////////////////////////////////////////////
	private boolean checkGCMRegistration() {
		// Returns true only when Play services are available and a valid id is stored. Otherwise a
		// background registration may start, and the result is false even if that registration
		// later succeeds.
		boolean registered = false;
		if(checkPlayServices()) {
			mGCM = GoogleCloudMessaging.getInstance(this);
			mGCMRegistrationId = getGCMRegistrationId(mContext);
			if (mGCMRegistrationId == null)
				registerInBackground();
			else
				registered = true;
		} 	
		return registered;
	}
	
	private String getGCMRegistrationId(Context context) {
		// Example: a stored id with stored version 5 and current version 5 is returned. With
		// current version 6 the sent flag is cleared and null is returned, so a new id is
		// registered and sent. The Integer.MIN_VALUE default makes an id with no stored version
		// count as outdated.
		String registrationId = mPrefs.getString(Prefs.PREF_GCM_REG_ID, "");
		if (registrationId == null || registrationId.length() == 0) {
			return null;
		}
		int registeredVersion = mPrefs.getInt(Prefs.PREF_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			mPrefs.edit().putBoolean(Prefs.PREF_GCM_REG_ID_SENT, false).apply(); //app version changed - GCM ID must be registered again
			return null;
		} 	
		return registrationId;
	}

	private static int getAppVersion(Context context) {
		try {
			// Reads this package's versionCode. A missing package info ends in a RuntimeException
			// instead of a fallback value.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) 
			{
				try {
					// mGCM is created here if it is not set yet.
					if (mGCM == null) {
						mGCM = GoogleCloudMessaging.getInstance(mContext);
					}
					// register blocks on the network, so it runs on the background thread. On
					// IOException only a log entry is written and the id keeps its earlier value.
					mGCMRegistrationId = mGCM.register(SENDER_ID);
					storeRegistrationId(mContext, mGCMRegistrationId);
				} catch (IOException ex) {
					Log.e("mobilnystrazaklog", "GCM Error :" + ex.getMessage());
				}			
				return null;
			}

			// Runs on the main thread, so it can start the service and show the progress dialog.
			@Override
			protected void onPostExecute(Void result) 
			{
				// Registered after sign-in: the id goes to the server now.
				if (mGCMRegistrationId != null && mAccessToken != null && !mPrefs.getBoolean(Prefs.PREF_GCM_REG_ID_SENT, false))
					sendGCMId();
			}
		}.execute(null, null, null);
	}

	private void storeRegistrationId(Context context, String regId) 
	{
		// Storing the app version with the id lets getGCMRegistrationId drop the id after an
		// update.
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString(Prefs.PREF_GCM_REG_ID, regId);
		editor.putInt(Prefs.PREF_APP_VERSION, appVersion);
		editor.apply();
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// A recoverable problem shows the Play services dialog; any other shows a quit dialog and
		// logs. Both return false, so no registration is attempted.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				messageDialogQuit(R.string.error_google_play_services);
				Log.e("mobilnystrazaklog",getString(R.string.error_google_play_services));
			}
			return false;
		}
		return true;
	}
	
	private void askPermissions() {
		// Requests only the permissions that the last hasNecessaryPermissions call found missing;
		// the answer comes back under REQUEST_CODE_PERMISSIONS.
		ActivityCompat.requestPermissions(this, mPermissionsNotGranted.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
	}
	
	// Checks necessary permissions - when "false" app may not work as expected.
	private boolean hasNecessaryPermissions() {
		// Every missing permission is listed for the request, but only those the settings rely on
		// make the result false. Examples: coarse location missing, location off, GPS on: listed,
		// still true. Fine location missing with GPS on: false. SMS or phone state missing with
		// alarming at its default true: false. Below M: true.
		boolean ret = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mPermissionsNotGranted = new ArrayList<String>();
			for(String permission : PERMISSIONS_NEEDED) {
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
					mPermissionsNotGranted.add(permission);
					if(permission.contains("ACCESS_FINE_LOCATION") || permission.contains("ACCESS_COARSE_LOCATION")) {
						boolean useLocation = mPrefs.getBoolean(Prefs.PREF_USE_LOCATION, false);
						if(useLocation)
							ret = false;
						boolean useGPS = mPrefs.getBoolean(Prefs.PREF_USE_GPS, false);
						if(useGPS && permission.contains("ACCESS_FINE_LOCATION"))
							ret = false;
					} else if(permission.contains("RECEIVE_SMS") || permission.contains("READ_PHONE_STATE")) {
						boolean useAlarming = mPrefs.getBoolean(Prefs.PREF_ALARMING, true);
						if(useAlarming)
							ret = false;
					}
				}		
			}
		}
		return ret;
	}
	
	private boolean shouldShowPermissionsInfoDialog() {
		boolean shouldDisplayPermissionInfo = false;
		// True if any missing permission may still show a rationale. False for all of them is
		// treated as "never ask again" in onRequestPermissionsResult.
		for(String permission: mPermissionsNotGranted) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
				shouldDisplayPermissionInfo = true;
		}
		return shouldDisplayPermissionInfo;
	}
	
	private void showPermissionsInfoDialog() {
		// The dialog is cancelable; dismissing it without OK does not ask again.
		new AlertDialog.Builder(this).setCancelable(true).setMessage(R.string.permissions_info)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				askPermissions();
			}
		})
		.create().show();
	}
	
    // Sending GCM ID to server.
    private void sendGCMId() {
    	showProgressDialog(R.string.sending_data, false);
        Intent intent = new Intent();
        intent.putExtra(ConnectionService.ACTION_ID, 0);
        intent.setClass(getApplicationContext(), ConnectionService.class);
        intent.setAction(ConnectionService.ACTION_REGISTER_GCM_ID);
        intent.putExtra(ConnectionService.PARAM_ACCESS_TOKEN, mAccessToken);
        intent.putExtra(ConnectionService.PARAM_GCM_ID, mGCMRegistrationId);
		// Sent with the access token and the id from Installation; success reaches registeredGCMId
		// through the receiver.
		intent.putExtra(ConnectionService.PARAM_DEVICE_ID, Installation.id(getApplicationContext()));
        startService(intent);
    }

    // Callback
    private void registeredGCMId() {
        hideProgressDialog();
        // The flag keeps onActivityResult and registerInBackground from sending the id again;
        // getGCMRegistrationId clears it after an app update.
        mPrefs.edit().putBoolean(Prefs.PREF_GCM_REG_ID_SENT, true).apply();
    }

    // Callback
    private void registerGCMIdError(String pErrorMsg) {
        hideProgressDialog();
        // Failure is only logged. The flag stays false, so the id is sent again after the next
        // successful sign-in.
        Log.e("mobilnystrazaklog", "Blad rejestracji GCM ID: " + pErrorMsg);
    }

    ///////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////// RECEIVERS ////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////////////////
    protected BroadcastReceiver mAlertsAndMessagesBroadcastReveiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context pContect, Intent pIntent) {
            String action = pIntent.getAction();
            if(action.equals(Aapplication.ACTION_GCM_MESSAGE)) {
            	//new message, that is displayed in the menu
                mNewMessage = true;
                
                // The flag is also stored in preferences.
                mPrefs.edit().putBoolean(Prefs.PREF_NEW_MESSAGE, true).apply();
                
            	// The type defaults to normal, so a message without this extra never opens the
            	// alert dialog.
            	int msgType = pIntent.getIntExtra("EXTRA_GCM_IS_ALERT", Message.Status.normal.value());

                if(msgType == Message.Status.alarm.value()) {
                	mAlertMessage = true;
                    mAlertText = pIntent.getStringExtra("EXTRA_ALERT_TEXT");
                    mAlertTitle = pIntent.getStringExtra("EXTRA_ALERT_TITLE");
                	displayAlertDialog();
                }
                
            	//redraw options menu
            	supportInvalidateOptionsMenu();
            }

            else if(action.equals(Aapplication.ACTION_ALERT_RECEIVED)) {
                // Ignored while an alert is pending, so a second alert broadcast does not open
                // another dialog. The GCM alert path above has no such check.
                if(!mAlert) {
                	mAlertText = pIntent.getStringExtra("EXTRA_ALERT_TEXT");
                	mAlertTitle = pIntent.getStringExtra("EXTRA_ALERT_TITLE");
                    displayAlertDialog();
                }
            }
            
            else if(action.equals(Aapplication.ACTION_STATUS_CHANGED)) {            	
            	// Applies a status pushed by broadcast, defaulting to unavailable. The toggle
            	// listener may send it if the state changes, and the local row is updated with the
            	// saved text.
            	int newStatus = pIntent.getIntExtra("EXTRA_STATUS", Fireman.Status.unavailable.value());
				setStatus(newStatus);
				mDb.updateFiremanStatus(mUserId, newStatus, mPrefs.getString(Prefs.PREF_STATUS_TEXT, ""));
            }
        }
    };

    // Adapter displaying firemen with their status, function and status text.
    private class MainAdapter extends ResourceCursorAdapter {
        /**
         * Kept because newView inflates the layout itself instead of relying on the base class.
         */
        private int mLayout;
        private int mColumnIndexName;
        private int mColumnIndexLastName;
        private int mColumnIndexStatusOpisowy;
        private int mColumnIndexGroup;
        private int mColumnIndexAvailable;
        private int mColumnIndexAlertTaker;
        private int mColorBlue;
        private int mColorBlueDisabled;
        private int mColorRed;
        private int mColorRedDisabled;
        private int mColorOrange;
        private int mColorOrangeDisabled;
        private int mColorOrangeBright;
        private int mColorGrey;
        private int mColorBlack;

        public MainAdapter(Context pContext, int pLayout, Cursor pCursor, boolean pAutoRequery) {
            super(pContext, pLayout, pCursor, pAutoRequery);
            mLayout = pLayout;
            // Column indices are looked up once, so every later cursor passed to changeCursor must
            // have the same columns.
            mColumnIndexName = pCursor.getColumnIndex(Fireman.COL_NAME);
            mColumnIndexLastName = pCursor.getColumnIndex(Fireman.COL_LAST_NAME);
            mColumnIndexStatusOpisowy = pCursor.getColumnIndex(Fireman.COL_STATUS_TEXT);
            mColumnIndexGroup = pCursor.getColumnIndex(Fireman.COL_GROUP);
            mColumnIndexAvailable = pCursor.getColumnIndex(Fireman.COL_AVAILABLE);
            mColumnIndexAlertTaker = pCursor.getColumnIndex(Fireman.COL_ALERT_TAKER);
            Resources res = pContext.getResources();
            mColorBlue = res.getColor(R.color.blue);
            mColorBlueDisabled = res.getColor(R.color.blue_disabled);
            mColorRed = res.getColor(R.color.red);
            mColorRedDisabled = res.getColor(R.color.red_disabled);
            mColorOrange = res.getColor(R.color.orange);
            mColorOrangeDisabled = res.getColor(R.color.orange_disabled);
            mColorOrangeBright = res.getColor(R.color.orange_bright);
            mColorGrey = res.getColor(R.color.gray);
            mColorBlack = res.getColor(R.color.black);
        }

        @Override
        public View newView(Context pContext, Cursor pCursor, ViewGroup pParent) {
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(mLayout, pParent, false);
            // The holder is stored as the view tag, so bindView skips findViewById when rows are
            // recycled.
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvName = (TextView) view.findViewById(R.id.firemenListItemTVName);
            viewHolder.imgFunction = (ImageView) view.findViewById(R.id.firemenListItemIMGFunction);
            viewHolder.imgStatus = (ImageView) view.findViewById(R.id.firemenListItemIMGStatus);
            viewHolder.tvStatusOpisowy = (TextView) view.findViewById(R.id.firemenListItemTVStatus);
            view.setTag(viewHolder);
            return view;
        }

        @Override
        public void bindView(View pView, Context pContext, Cursor pCursor) {
            ViewHolder viewHolder = (ViewHolder) pView.getTag();
            // Name and last name are joined with a space, with nulls dropped: name "X" with a null
            // last name gives "X ", and a null name with last name "Y" gives "Y".
            String name = pCursor.getString(mColumnIndexName);
            String lastName = pCursor.getString(mColumnIndexLastName);
            String statusOpisowy = pCursor.getString(mColumnIndexStatusOpisowy);
            if(statusOpisowy == null)
                statusOpisowy = "";
            int function = pCursor.getInt(mColumnIndexGroup);
            int available = pCursor.getInt(mColumnIndexAvailable);
            // Any positive value marks the alert taker. The background is set in both cases
            // because recycled rows keep their previous color.
            boolean alertTaker = pCursor.getInt(mColumnIndexAlertTaker) > 0;

            if(lastName == null)
                lastName = "";
            viewHolder.tvName.setText((name != null ? name + " " : "") + lastName);

            // Available rows get full-color function icons, black text and the green marker; other
            // rows get the nonactive icons, grey text and the red marker. Function commander maps
            // to icon1, rescuer to icon2, and any other value to icon3.
            if(available == Fireman.Status.available.value()) {
                if(function == Fireman.Function.commander.value()) {
                    viewHolder.imgFunction.setImageResource(R.drawable.icon1);
                    viewHolder.tvStatusOpisowy.setText(statusOpisowy);
                } else if(function == Fireman.Function.rescuer.value()) {
                    viewHolder.imgFunction.setImageResource(R.drawable.icon2);
                    viewHolder.tvStatusOpisowy.setText(statusOpisowy);
                } else {
                    viewHolder.imgFunction.setImageResource(R.drawable.icon3);
                    viewHolder.tvStatusOpisowy.setText(statusOpisowy);
                }
                viewHolder.tvName.setTextColor(mColorBlack);
                viewHolder.imgStatus.setImageResource(R.drawable.green);
                viewHolder.tvStatusOpisowy.setTextColor(mColorBlack);
            } else {
                if(function == Fireman.Function.commander.value()) {
                    viewHolder.imgFunction.setImageResource(R.drawable.icon1_nonactive);
                    viewHolder.tvStatusOpisowy.setText(statusOpisowy);
                } else if(function == Fireman.Function.rescuer.value()) {
                    viewHolder.imgFunction.setImageResource(R.drawable.icon2_nonactive);
                    viewHolder.tvStatusOpisowy.setText(statusOpisowy);
                } else {
                    viewHolder.imgFunction.setImageResource(R.drawable.icon3_nonactive);
                    viewHolder.tvStatusOpisowy.setText(statusOpisowy);
                }
                viewHolder.tvName.setTextColor(mColorGrey);
                viewHolder.tvStatusOpisowy.setTextColor(mColorGrey);
                viewHolder.imgStatus.setImageResource(R.drawable.red_nonactive);
            }

            // Highlighting the fireman who has taken the alert.
            if(alertTaker)
                pView.setBackgroundColor(mColorOrangeBright);
            else
                pView.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Views found once in newView and reused by bindView.
         */
        private class ViewHolder {
            public ImageView imgFunction;
            public ImageView imgStatus;
            public TextView tvName;
            public TextView tvStatusOpisowy;
        }
    }

}
