/*
 * Runs the app's server calls on a background worker thread, one intent at a time. onHandleIntent
 * picks a handler by the intent's action. Each handler posts form parameters through Downloader to
 * url_base plus a per-action suffix, parses the JSON reply with Gson and builds a result Intent
 * carrying RESULT_CODE and, when there is error text, RET_ERROR_MSG. The caller's ACTION_ID is
 * copied onto that Intent before it is broadcast, so callers can match replies to their requests.
 * Sign-in also saves the token and department data to default SharedPreferences and refreshes the
 * firemen and messages tables through DBAdapter.
 */
package com.lorrorio.mobilnystrazak;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lorrorio.mobilnystrazak.data.DBAdapter;
import com.lorrorio.mobilnystrazak.data.Fireman;
import com.lorrorio.mobilnystrazak.data.Prefs;
import com.lorrorio.mobilnystrazak.data.ResponseBase;
import com.lorrorio.mobilnystrazak.data.ResponseFiremen;
import com.lorrorio.mobilnystrazak.data.ResponseMessages;
import com.lorrorio.mobilnystrazak.data.ResponseSignIn;
import com.lorrorio.mobilnystrazak.io.Downloader;
import com.lorrorio.mobilnystrazak.utils.NameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ConnectionService extends IntentService {
	
	/**
	 * Log tag shared by every handler's catch blocks.
	 */
	private static final String TAG = "mobilnystrazaklog";	
	private static final String SERVICE_NAME = "ConnectionService";
	
	//Actions to do, both input and result actions
	public static final String ACTION_SIGN_IN_DOWNLOAD_DATA = "com.lorrorio.mobilnystrazak.sign_in_action";
	/**
	 * Each ACTION_ constant is an incoming intent action that onHandleIntent dispatches on.
	 */
	public static final String ACTION_DOWNLOAD_FIREMEN_DATA = "com.lorrorio.mobilnystrazak.download_firemen_data_action";	
	public static final String ACTION_SEND_STATUS = "com.lorrorio.mobilnystrazak.send_status_action";
	public static final String ACTION_REGISTER_GCM_ID = "com.lorrorio.mobilnystrazak.register_gcm_action";
	public static final String ACTION_SEND_BASE_LOCATION = "com.lorrorio.mobilnystrazak.send_base_location_action";
	public static final String ACTION_SEND_ALERT = "com.lorrorio.mobilnystrazak.send_alert_action";
	/**
	 * Each RESULT_ constant is the action of the Intent broadcast back by the matching handler, so
	 * receivers filter on these names.
	 */
	public static final String RESULT_SIGN_IN_DOWNLOAD_DATA = "com.lorrorio.mobilnystrazak.sign_in_result";
	public static final String RESULT_DOWNLOAD_FIREMEN_DATA = "com.lorrorio.mobilnystrazak.download_firemen_data_result";
	public static final String RESULT_SEND_STATUS = "com.lorrorio.mobilnystrazak.send_status_result";
	public static final String RESULT_REGISTER_GCM_ID = "com.lorrorio.mobilnystrazak.register_gcm_result";
	public static final String RESULT_SEND_BASE_LOCATION = "com.lorrorio.mobilnystrazak.send_base_location_result";
	public static final String RESULT_SEND_ALERT = "com.lorrorio.mobilnystrazak.send_alert_result";
	
	//Returned code, results of particular action performing
	public static final String RESULT_CODE = "result_code";
	/**
	 * Holds the same string as RESULT_CODE_ERROR, so an equals check against either constant
	 * matches both.
	 */
	public static final String RESULT_CODE_LOGIN_ERROR = "error";	
	public static final String RESULT_CODE_NETWORK_ERROR = "network_error";
	public static final String RESULT_CODE_JSON_ERROR = "json_error";
	public static final String RESULT_CODE_ERROR = "error";
	/**
	 * The value placed in RESULT_CODE when a handler reaches the end with no failure.
	 */
	public static final String RESULT_CODE_OK = "result_ok";
	
	//Parameters
	public static final String ACTION_ID = "com.lorrorio.mobilnystrazak.action_id";
	public static final String PARAM_ID = "com.lorrorio.mobilnystrazak.param_id";
	public static final String PARAM_LOGIN = "com.lorrorio.mobilnystrazak.param_login";
	public static final String PARAM_PASSWORD = "com.lorrorio.mobilnystrazak.param_password";
	public static final String PARAM_EMAIL = "com.lorrorio.mobilnystrazak.param_email";
	public static final String PARAM_ACCESS_TOKEN = "com.lorrorio.mobilnystrazak.param_token";
	public static final String PARAM_LAT = "com.lorrorio.mobilnystrazak.param_lat";
	public static final String PARAM_LON = "com.lorrorio.mobilnystrazak.param_lon";
	public static final String PARAM_STATUS = "com.lorrorio.mobilnystrazak.param_status";
	public static final String PARAM_ALERT_TAKER = "com.lorrorio.mobilnystrazak.param_alert_taker";
	public static final String PARAM_STATUS_TEXT = "com.lorrorio.mobilnystrazak.param_status_text";
	public static final String PARAM_DEVICE_ID = "com.lorrorio.mobilnystrazak.param_device_id";
	public static final String PARAM_GCM_ID = "com.lorrorio.mobilnystrazak.param_gcm_id";
	public static final String PARAM_ALERT = "com.lorrorio.mobilnystrazak.param_alert";
	
	//Result fields
	public static final String RET_END_LAT = "ret_end_lat";
	public static final String RET_END_LON = "ret_end_lon";
	public static final String RET_DISTANCE_METERS = "ret_distance_km";
	public static final String RET_NEW_OFFER_ID = "ret_new_offer_id";	
	public static final String RET_NEW_MESSAGE_ID = "ret_message_id";
	public static final String RET_NEW_MESSAGE_THREAD_ID = "ret_thread_id";
	public static final String RET_NEW_MESSAGE_TIMESTAMP = "ret_message_ts";
	public static final String RET_START_LAT = "ret_start_lat";
	public static final String RET_START_LON = "ret_start_lon";
	/**
	 * Added only when there is text to show: the server's non-empty msg, or the error_loading_data
	 * resource string.
	 */
	public static final String RET_ERROR_MSG = "ret_error_msg";
	public static final String RET_MESSAGE = "ret_message";
	

	/**
	 * IntentService uses SERVICE_NAME to name its single worker thread, which runs onHandleIntent
	 * for queued intents in arrival order.
	 */
	public ConnectionService() {
		super(SERVICE_NAME);
	}

	/**
	 * Dispatches on the action string, then broadcasts whatever Intent the chosen handler
	 * returned.
	 */
	@Override
	protected void onHandleIntent(Intent pIntent) {
		if (pIntent != null) {
			String action = pIntent.getAction();
			// -1 is used when the caller set no ACTION_ID; the value is echoed back unchanged on
			// the result.
			int actionId = pIntent.getIntExtra(ACTION_ID, -1);
			Intent result = null;
			
			// An action matching none of the branches leaves result null, so nothing is broadcast
			// for it.
			if (action.equals(ACTION_SIGN_IN_DOWNLOAD_DATA)) {
				result = processSignInDownloadData(pIntent);
			} else if (action.equals(ACTION_DOWNLOAD_FIREMEN_DATA)) {
				result = processDownloadFiremenData(pIntent);
			} else if (action.equals(ACTION_SEND_STATUS)) {
				result = processSendStatus(pIntent);
			} else if (action.equals(ACTION_REGISTER_GCM_ID)) {
				result = processRegisterGCMId(pIntent);
			} else if (action.equals(ACTION_SEND_BASE_LOCATION)) {
				result = processSendBaseLocation(pIntent);
			} else if (action.equals(ACTION_SEND_ALERT)) {
				result = processSendAlert(pIntent);
			}
			
			// Every handler returns a new Intent, so this is false only for unknown actions.
			if (result != null) {
				result.putExtra(ACTION_ID, actionId);
				sendBroadcast(result);
			}
		}
	}

	/**
	 * Makes three requests in a fixed order: sign-in, then the firemen list, then messages. The
	 * later two need the token from the first reply, so they cannot run earlier. A failed firemen
	 * download marks the result as an error but does not stop the messages download, and each
	 * failure writes the same error text.
	 */
	private Intent processSignInDownloadData(Intent pIntent) {
		// Starts as OK, and any failing step downgrades it.
		String resultCode = RESULT_CODE_OK;
		Intent result = new Intent(RESULT_SIGN_IN_DOWNLOAD_DATA);
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());			
			Gson gson = new Gson();
			Resources res = getApplicationContext().getResources();			
			String login = pIntent.getStringExtra(PARAM_LOGIN);
			String password = pIntent.getStringExtra(PARAM_PASSWORD);
			String url = res.getString(R.string.url_base) + 
					getString(R.string.url_suffix_sign_in);
			
			//Sign in, gets access token which is used to download resources              
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("login", login));
			params.add(new NameValuePair("password", password));
			String downloadedStr = Downloader.downloadString(url, params);
							
			// Gson returns null for an empty reply; the else branch at the end turns that into
			// RESULT_CODE_ERROR.
			ResponseSignIn response = gson.fromJson(downloadedStr, ResponseSignIn.class);
			if (response != null) {
				if (!response.error && response.data != null) {
					//Staying logged in, saving access token and department data
					SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
					ed.putString(Prefs.PREF_ACCESS_TOKEN, response.data.token);
					ed.putInt(Prefs.PREF_USER_ID, response.data.user_id);
					ed.putString(Prefs.DEPARTMENT_NAME, response.data.department_name);
					// SharedPreferences has no putDouble, so coordinates are narrowed to float and
					// keep about seven significant digits; 52.2296756, for example, comes back as
					// roughly 52.229675.
					ed.putFloat(Prefs.DEPARTMENT_LAT, (float) response.data.lat);
					ed.putFloat(Prefs.DEPARTMENT_LON, (float) response.data.lon);
					ed.putString(Prefs.ALARM_NUMBER, response.data.alert_number);
					ed.putString(Prefs.ALARM_NUMBER2, response.data.alert_number2);
					ed.putString(Prefs.ALARM_NUMBER3, response.data.alert_number3);
					ed.putString(Prefs.ALARM_NUMBER4, response.data.alert_number4);
					ed.putString(Prefs.ALARM_NUMBER5, response.data.alert_number5);
					// commit writes synchronously, which is acceptable here because this runs on
					// the worker thread.
					ed.commit();
									
					List<NameValuePair> params1 = new ArrayList<NameValuePair>();
					// The same token-only parameter list is reused for both the firemen and
					// messages requests.
					params1.add(new NameValuePair("token", response.data.token));
					
					//Firemen data
					url = res.getString(R.string.url_base) + getString(R.string.url_suffix_firemen_list);
					downloadedStr = Downloader.downloadString(url, params1);
					ResponseFiremen respFir = gson.fromJson(downloadedStr, ResponseFiremen.class);
					if (respFir != null && !respFir.error) {
						// Rows are deleted and replaced only when the reply has at least one
						// entry, so an empty or missing list keeps the stored firemen.
						if (respFir.data != null && respFir.data.length > 0) {
							//Saving firemen in DB
							db.deleteFiremen();
							db.storeFiremen(respFir.data);
						}
					} else {
						// A null or error-flagged reply marks the whole sign-in as an error,
						// although the token and department data are already saved.
						resultCode = RESULT_CODE_ERROR;
						result.putExtra(RET_ERROR_MSG, res.getString(R.string.error_loading_data));
					}
					
					//Messages data
					url = res.getString(R.string.url_base) + getString(R.string.url_suffix_messages);									
					downloadedStr = Downloader.downloadString(url, params1);	
					ResponseMessages respMsg = gson.fromJson(downloadedStr, ResponseMessages.class);
					if (respMsg != null && !respMsg.error) {
						// Same rule as for firemen: an empty message list leaves the stored
						// messages untouched.
						if (respMsg.data != null && respMsg.data.length > 0) {
							//Saving messages in DB
							db.deleteMessages();
							db.storeMessages(respMsg.data);
						}
					} else {
						resultCode = RESULT_CODE_ERROR;
						result.putExtra(RET_ERROR_MSG, res.getString(R.string.error_loading_data));
					}
					
				} else {
					resultCode = RESULT_CODE_ERROR;
					// The server's message is passed on only when it is non-empty; otherwise the
					// receiver sees just the error code.
					if (response.msg != null && response.msg.length() > 0) {
						result.putExtra(RET_ERROR_MSG, response.msg);
					}
				}
			} else {
				resultCode = RESULT_CODE_ERROR;
			}
		} catch (IOException e) {
			resultCode = RESULT_CODE_NETWORK_ERROR;
			Log.e(TAG, "IOException: " + (e != null ? e.getMessage() : ""));
		} catch (JsonParseException e) {
			resultCode = RESULT_CODE_JSON_ERROR;
			Log.e(TAG, "JsonParseException: " + (e != null ? e.getMessage() : ""));
		} catch (Exception e) {
			resultCode = RESULT_CODE_ERROR;
			Log.e(TAG, "Exception: " + (e != null ? e.getMessage() : ""));			
		}
		
		result.putExtra(RESULT_CODE, resultCode);
		return result;
	}		
	
	/**
	 * Repeats the firemen step of sign-in on its own, using a token supplied by the caller instead
	 * of a fresh sign-in.
	 */
	private Intent processDownloadFiremenData(Intent pIntent) {
		String resultCode = RESULT_CODE_OK;
		Intent result = new Intent(RESULT_DOWNLOAD_FIREMEN_DATA);
		try {
			DBAdapter db = DBAdapter.getInstance(getApplicationContext());			
			Gson gson = new Gson();
			Resources res = getApplicationContext().getResources();			
			String accessToken = pIntent.getStringExtra(PARAM_ACCESS_TOKEN);
			String url = res.getString(R.string.url_base) + getString(R.string.url_suffix_firemen_list);          							
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("token", accessToken));
			String downloadedStr = Downloader.downloadString(url, params);							
			ResponseFiremen respFir = gson.fromJson(downloadedStr, ResponseFiremen.class);
			// A null reply, for example an empty body, counts as an error here just like an
			// error-flagged one.
			if (respFir != null && !respFir.error) {
				if (respFir.data != null && respFir.data.length > 0) {
					//Saving firemen in DB
					db.deleteFiremen();
					db.storeFiremen(respFir.data);
				}
			} else {
				resultCode = RESULT_CODE_ERROR;
				result.putExtra(RET_ERROR_MSG, res.getString(R.string.error_loading_data));
			}			
		} catch (IOException e) {
			resultCode = RESULT_CODE_NETWORK_ERROR;
			Log.e(TAG, "IOException: " + (e != null ? e.getMessage() : ""));
		} catch (JsonParseException e) {
			resultCode = RESULT_CODE_JSON_ERROR;
			Log.e(TAG, "JsonParseException: " + (e != null ? e.getMessage() : ""));
		} catch (Exception e) {
			resultCode = RESULT_CODE_ERROR;
			Log.e(TAG, "Exception: " + (e != null ? e.getMessage() : ""));			
		}
		
		result.putExtra(RESULT_CODE, resultCode);
		return result;
	}	
	
	/**
	 * Has no JsonParseException clause, so a malformed reply is reported as RESULT_CODE_ERROR
	 * rather than json_error. resultCode starts unassigned, and every branch and catch sets it.
	 */
	private Intent processSendStatus(Intent pIntent) {
		Intent result = new Intent(RESULT_SEND_STATUS);
		String resultCode;
		try {
			Resources res = getApplicationContext().getResources();			
			Gson gson = new Gson();
			String accessToken = pIntent.getStringExtra(PARAM_ACCESS_TOKEN);
			// When the caller sends no status, the unavailable status value is used.
			int status = pIntent.getIntExtra(PARAM_STATUS, Fireman.Status.unavailable.value());
			boolean alertTaker = pIntent.getBooleanExtra(PARAM_ALERT_TAKER, false);
			String statusText = pIntent.getStringExtra(PARAM_STATUS_TEXT);
			String url = res.getString(R.string.url_base) + getString(R.string.url_suffix_send_status);          							
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("token", accessToken));
			// The int is sent as decimal text; status 2, for example, becomes "2".
			params.add(new NameValuePair("status", status + ""));
			// Optional fields are left out of the request entirely rather than sent empty.
			if (statusText != null) {
				params.add(new NameValuePair("status_text", statusText));
			}
			// alert_taker is sent only as "true" and is never sent as "false".
			if (alertTaker) {
				params.add(new NameValuePair("alert_taker", "true"));
			}
			String downloadedStr = Downloader.downloadString(url, params);							
			ResponseBase response = gson.fromJson(downloadedStr, ResponseBase.class);
			if (response != null) {
				if (!response.error) {
					resultCode = RESULT_CODE_OK;
				} else {
					resultCode = RESULT_CODE_ERROR;
					if (response.msg != null && response.msg.length() > 0) {
						result.putExtra(RET_ERROR_MSG, response.msg);
					}
				}
			} else {
				resultCode = RESULT_CODE_ERROR;	
			}
		} catch (IOException e) {
			resultCode = RESULT_CODE_NETWORK_ERROR;
			Log.e(TAG, "IOException: " + (e != null ? e.getMessage() : ""));
		} catch (Exception e) {
			resultCode = RESULT_CODE_ERROR;
			Log.e(TAG, "Exception: " + (e != null ? e.getMessage() : ""));			
		}
		
		result.putExtra(RESULT_CODE, resultCode);
		return result;
	}		
	
	/**
	 * Sends the token, the device id and the registration id together. An error-flagged reply
	 * returns the server's message when it has one.
	 */
	private Intent processRegisterGCMId(Intent pIntent) {
		Intent result = new Intent(RESULT_REGISTER_GCM_ID);
		String resultCode;
		try {
			Resources res = getApplicationContext().getResources();			
			Gson gson = new Gson();
			String accessToken = pIntent.getStringExtra(PARAM_ACCESS_TOKEN);
			String deviceId = pIntent.getStringExtra(PARAM_DEVICE_ID);
			String gcmId = pIntent.getStringExtra(PARAM_GCM_ID);
			String url = res.getString(R.string.url_base) + getString(R.string.url_suffix_register_gcm);          							
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("token", accessToken));
			params.add(new NameValuePair("id", deviceId));
			params.add(new NameValuePair("gcm", gcmId));
			String downloadedStr = Downloader.downloadString(url, params);							
			ResponseBase response = gson.fromJson(downloadedStr, ResponseBase.class);
			if (response != null) {
				if (!response.error) {
					resultCode = RESULT_CODE_OK;
				} else {
					resultCode = RESULT_CODE_ERROR;
					if (response.msg != null && response.msg.length() > 0) {
						result.putExtra(RET_ERROR_MSG, response.msg);
					}
				}
			} else {
				resultCode = RESULT_CODE_ERROR;	
			}
		} catch (IOException e) {
			resultCode = RESULT_CODE_NETWORK_ERROR;
			Log.e(TAG, "IOException: " + (e != null ? e.getMessage() : ""));
		} catch (Exception e) {
			resultCode = RESULT_CODE_ERROR;
			Log.e(TAG, "Exception: " + (e != null ? e.getMessage() : ""));			
		}
		
		result.putExtra(RESULT_CODE, resultCode);
		return result;
	}		
	
	private Intent processSendBaseLocation(Intent pIntent) {
		Intent result = new Intent(RESULT_SEND_BASE_LOCATION);
		String resultCode;
		try {
			Resources res = getApplicationContext().getResources();			
			Gson gson = new Gson();
			String accessToken = pIntent.getStringExtra(PARAM_ACCESS_TOKEN);
			// Missing coordinates default to 0 and are sent as "0.0".
			double lat = pIntent.getDoubleExtra(PARAM_LAT, 0);
			double lon = pIntent.getDoubleExtra(PARAM_LON, 0);			
			String url = res.getString(R.string.url_base) + getString(R.string.url_suffix_osp_position);          							
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("token", accessToken));
			// Concatenating with "" formats the double through Double.toString, so 52.5 is sent as
			// "52.5".
			params.add(new NameValuePair("lat", lat + ""));
			params.add(new NameValuePair("lon", lon + ""));
			String downloadedStr = Downloader.downloadString(url, params);							
			ResponseBase response = gson.fromJson(downloadedStr, ResponseBase.class);
			if (response != null) {
				if (!response.error) {
					resultCode = RESULT_CODE_OK;
				} else {
					resultCode = RESULT_CODE_ERROR;
					if (response.msg != null && response.msg.length() > 0) {
						result.putExtra(RET_ERROR_MSG, response.msg);
					}
				}
			} else {
				resultCode = RESULT_CODE_ERROR;	
			}
		} catch (IOException e) {
			resultCode = RESULT_CODE_NETWORK_ERROR;
			Log.e(TAG, "IOException: " + (e != null ? e.getMessage() : ""));
		} catch (Exception e) {
			resultCode = RESULT_CODE_ERROR;
			Log.e(TAG, "Exception: " + (e != null ? e.getMessage() : ""));			
		}
		result.putExtra(RESULT_CODE, resultCode);
		return result;
	}	
	
	/**
	 * Reports only the server's accept or reject for the alert switch; nothing is stored locally.
	 */
	private Intent processSendAlert(Intent pIntent) {
		Intent result = new Intent(RESULT_SEND_ALERT);
		String resultCode;
		try {
			Resources res = getApplicationContext().getResources();			
			Gson gson = new Gson();
			String accessToken = pIntent.getStringExtra(PARAM_ACCESS_TOKEN);
			// The boolean extra is sent as a digit: true gives "1", and false or missing gives
			// "0".
			int alert = pIntent.getBooleanExtra(PARAM_ALERT, false) ? 1 : 0;		
			String url = res.getString(R.string.url_base) + getString(R.string.url_suffix_osp_alert);          							
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new NameValuePair("token", accessToken));
			params.add(new NameValuePair("alert", "" + alert));
			String downloadedStr = Downloader.downloadString(url, params);							
			ResponseBase response = gson.fromJson(downloadedStr, ResponseBase.class);
			if (response != null) {
				if (!response.error) {
					resultCode = RESULT_CODE_OK;
				} else {
					resultCode = RESULT_CODE_ERROR;
					if (response.msg != null && response.msg.length() > 0) {
						result.putExtra(RET_ERROR_MSG, response.msg);
					}
				}
			} else {
				resultCode = RESULT_CODE_ERROR;	
			}
		} catch (IOException e) {
			resultCode = RESULT_CODE_NETWORK_ERROR;
			Log.e(TAG, "IOException: " + (e != null ? e.getMessage() : ""));
		} catch (Exception e) {
			resultCode = RESULT_CODE_ERROR;
			Log.e(TAG, "Exception: " + (e != null ? e.getMessage() : ""));			
		}
		// Every path through the try block or the catch clauses reaches this line, so the result
		// always carries a code.
		result.putExtra(RESULT_CODE, resultCode);
		return result;
	}		
}
