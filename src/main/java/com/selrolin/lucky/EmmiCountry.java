/*
 * Cordova plugin that answers three JavaScript actions: the SIM country code, the device id, and
 * the last known latitude, longitude and fix time. getLocation first asks a Play services client
 * for its cached fused location and, when that is null, falls back to the platform network
 * provider. If the client is not yet connected, getLocation queues its callback, starts connect(),
 * and leaves the JavaScript call pending. onConnected or onConnectionFailed later drains that
 * queue and answers each waiting call. The client is built in initialize, so execute relies on
 * initialize having run first.
 */
package com.selrolin.lucky;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Cordova plugin that reports the SIM country code, the device id and the last known location.
 */
public class EmmiCountry extends CordovaPlugin implements
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "EmmiCountryPlugin";
	private LocationManager locationManager;
	/**
	 * Pending getLocation callbacks, added in execute and drained by the connection callbacks; a
	 * concurrent queue lets add and poll come from different threads without locking.
	 */
	private final Queue<CallbackContext> savedCallbackContexts = new ConcurrentLinkedQueue<CallbackContext>();
	private GoogleApiClient mGoogleApiClient;

	public static final String ACTION_GET_COUNTRY = "getCountry";
	public static final String UKNOWN_ACTION_SUPPLIED = "Action supplied is not of type EMMI! Backoff!.";
	public static final String ACTION_GET_IMEI = "getIMEI";
	public static final String ACTION_GET_LOCATION = "getLocation";

	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // buildGoogleApiClient also assigns the field itself, so this assignment only repeats it;
        // the client is only built here, and connect() is first called by getLocation.
        mGoogleApiClient = buildGoogleApiClient();
    }
    
    private GoogleApiClient buildGoogleApiClient() {
		// Registering this object for both callback kinds is what routes the connect result into
		// onConnected or onConnectionFailed, which drain the queue.
		mGoogleApiClient = new GoogleApiClient.Builder(webView.getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        return mGoogleApiClient;
	}
	/**
	 * Runs after connect() from getLocation and answers each saved callback with the fused last
	 * location, or with an error when none is cached.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		 // Display the connection status
		 Log.d("Play Connected", "Connected");

		CallbackContext savedCallbackContext;
		// Every getLocation call that waited for the connection gets its own answer.
		while ((savedCallbackContext = savedCallbackContexts.poll()) != null) {
			try {
				// The last location is fetched once per queued callback, so each call gets the
				// latest cached fix, which may be null when Play services has none.
				Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
				if (loc != null) {
					JSONObject sendResultJSON = new JSONObject();
					sendResultJSON.put("lat", loc.getLatitude());
					sendResultJSON.put("lng", loc.getLongitude());
					sendResultJSON.put("tim", loc.getTime());
					Log.d("lat", String.valueOf(loc.getLatitude()));
					Log.d("lng", String.valueOf(loc.getLongitude()));
					Log.d("tim", String.valueOf(loc.getTime())); 
					savedCallbackContext.success(sendResultJSON);
				} else{
					Log.d(TAG, "Location from google api client Not Available in onConnected!! ");
	                savedCallbackContext.error("Location from google api client Not Available in onConnected!!");
				}
			} catch (Exception exp) {
				// Any exception, including a JSONException from put, fails only this callback, and
				// the loop moves on to the next queued one.
				Log.e(TAG, "Error while getting Location", exp);
			
	            savedCallbackContext.error("Exception in emmiplugin so Location from google api client Not Available in onConnected");
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		 Log.d("Play Connection failed", "Connection failed");
		 Log.d(TAG, "Google api client NOT connected!! trying android platform api.. ");
		CallbackContext savedCallbackContext;
		// Every getLocation call that waited for the connection gets its own answer.
		while ((savedCallbackContext = savedCallbackContexts.poll()) != null) {
					// isNetworkEnabled becomes true only when the device has a network provider;
					// otherwise loc stays null and the error branch below runs.
					Boolean isNetworkEnabled = false;
	                Location loc = null;
					// The manager is looked up again for every queued callback and kept in the
					// shared field, which getLocation also overwrites.
					locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);

		if(locationManager.getProvider(LocationManager.NETWORK_PROVIDER)!=null){
						Log.d(TAG, "Doing LastKnownLocation NETWORK_PROVIDER... ");
						isNetworkEnabled = true;
						// The cached network fix may be null, for example before any fix has been
						// taken; that case also leads to the error branch.
						loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}

		
	              if(isNetworkEnabled && loc != null){
		              	Log.d("lat", String.valueOf(loc.getLatitude()));
						Log.d("lng", String.valueOf(loc.getLongitude()));
						Log.d("tim", String.valueOf(loc.getTime()));
              
						try {
			                JSONObject sendResultJSON = new JSONObject();
							sendResultJSON.put("lat", loc.getLatitude());
							sendResultJSON.put("lng", loc.getLongitude());
							sendResultJSON.put("tim", loc.getTime());
							Log.d(TAG, "sendResultJSON... " + sendResultJSON);
							savedCallbackContext.success(sendResultJSON);
						} catch (JSONException exp) {
							Log.e(TAG, "Error while getting country code/location", exp);
						
		                    // The callback is answered with an error so the JavaScript call never
		                    // stays pending.
		                    savedCallbackContext.error("Exception in emmiplugin so no country code/location retrieved");
						}
				} else{
					Log.d(TAG, "Google play services location api & NETWORK_PROVIDER & getLastKnownLocation Not Available !! ");

	                savedCallbackContext.error("NO LOCATION in emmiplugin so no last known location retrieved");

				}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Only logs; callbacks still in the queue are answered only when a later connect attempt
		// reports success or failure.
		Log.d("Play Connection suspened", "Connection suspended");
	}

	/**
	 * Executes the request and returns PluginResult.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArray of arguments for the plugin.
	 * @param callbackContext
	 *            The callback id used when calling back into JavaScript.
	 * @return True if the request was handled, or false if the action was unknown or failed.
	 * @throws JSONException
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		try {
			// A null action throws here; the outer catch turns that into an error and a false
			// result.
			if (action.equals(ACTION_GET_COUNTRY)) {
			
				TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				// Returns the ISO country code of the SIM provider, sent as the countryCode field.
				String countryCode = tm.getSimCountryIso();
	
	            JSONObject sendResultJSON = new JSONObject();
	            sendResultJSON.put("countryCode", countryCode);

	            callbackContext.success(sendResultJSON);
				
				return true;
				

			} else if (action.equals(ACTION_GET_IMEI)) {
			
				TelephonyManager tm = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				// The result is sent as imeiCode; a SecurityException from a missing phone-state
				// permission is caught by the outer catch.
				String imeiCode = tm.getDeviceId();
	
	            JSONObject sendResultJSON = new JSONObject();
	            sendResultJSON.put("imeiCode", imeiCode);

	            callbackContext.success(sendResultJSON);
				
				return true;
				

			}
			
			else if (action.equals(ACTION_GET_LOCATION)) {
				// Try the Play services fused location first, then fall back to the platform network provider
				Boolean isNetworkEnabled = false;
                Location loc = null;

				Log.d(TAG, "Doing google play services location api..!! ");

                // When the client is already connected, the answer is sent right away and nothing
                // is queued.
                if (mGoogleApiClient.isConnected()) {

      				loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
      				
             	    if (loc != null) {
						JSONObject sendResultJSON = new JSONObject();
						sendResultJSON.put("lat", loc.getLatitude());
						sendResultJSON.put("lng", loc.getLongitude());
						sendResultJSON.put("tim", loc.getTime());
						Log.d("lat", String.valueOf(loc.getLatitude()));
						Log.d("lng", String.valueOf(loc.getLongitude()));
						Log.d("tim", String.valueOf(loc.getTime())); 
						// Same lat, lng and tim keys as the queued path, so JavaScript reads one
						// shape whichever path answered.
						callbackContext.success(sendResultJSON);
					} else{
						Log.d(TAG, "Location from google api client was also Not Available !! trying android platform api.. ");
								locationManager = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);

		// getProvider gives null when the device lacks a network provider, which keeps loc null
		// and leads to the error branch.
		if(locationManager.getProvider(LocationManager.NETWORK_PROVIDER)!=null){
					Log.d(TAG, "Doing LastKnownLocation NETWORK_PROVIDER... ");
					isNetworkEnabled = true;
					loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}

		              if(isNetworkEnabled && loc != null){
			              	Log.d("lat", String.valueOf(loc.getLatitude()));
							Log.d("lng", String.valueOf(loc.getLongitude()));
							Log.d("tim", String.valueOf(loc.getTime()));
			              
							try {
				                JSONObject sendResultJSON = new JSONObject();
								sendResultJSON.put("lat", loc.getLatitude());
								sendResultJSON.put("lng", loc.getLongitude());
								sendResultJSON.put("tim", loc.getTime());
								Log.d(TAG, "sendResultJSON... " + sendResultJSON);
								callbackContext.success(sendResultJSON);
							} catch (JSONException exp) {
								Log.e(TAG, "Error while getting country code/location", exp);
								
			                    callbackContext.error("Exception in emmiplugin so no country code/location retrieved");
								// The error has already been sent, so false only marks this call
								// as failed to Cordova.
								return false;
							}
						} else{
							Log.d(TAG, "Google play services location api & NETWORK_PROVIDER & getLastKnownLocation Not Available !! ");

			                callbackContext.error("NO LOCATION in emmiplugin so no last known location retrieved");

							// Reached when neither the fused location nor a network fix is
							// available.
							return false;
						}
					}
				} else{
						// The client is not connected yet, so the answer arrives later through
						// onConnected or onConnectionFailed, which answer every call saved here.
						// Returning true keeps the JavaScript call pending.
						savedCallbackContexts.add(callbackContext);
						// Each call to getLocation before the connection completes adds its own
						// callback, so several calls made during one connect attempt are all
						// answered together.
						mGoogleApiClient.connect();
						//notify js through call back if success or not after connected
						return true;
				}
				// Reached after either synchronous success, fused or network, in the connected
				// branch.
				return true;
				
			}		
			// Unknown action request
			else {
				// Any action string other than the three constants is rejected with
				// UKNOWN_ACTION_SUPPLIED.
				callbackContext.error(UKNOWN_ACTION_SUPPLIED);
				
				return false;
			}

		} catch (Exception exp) {
			// Catches every exception from the three actions, so each failure still sends an error
			// to JavaScript.
			Log.e(TAG, "Error while getting country code/location", exp);
			
            callbackContext.error("Exception in emmiplugin so no country code/location retrieved");
			return false;
		}

	}
}
