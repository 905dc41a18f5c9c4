/*
 * Sends a map of user data to /userData. run builds a JSON object from the map, adds a URL-encoded
 * customer identifier read from the SDK preferences when one is stored, and executes a POST.
 * Success and failure both post didUpdateUserData to the main thread, with true or false
 * respectively. A success result carries the map as JSON.
 */
package com.aldavio.sdk.core.internal.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.aldavio.sdk.core.internal.Constants;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.http.HttpRequest;
import com.aldavio.sdk.core.internal.util.Log;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataTask extends HTTPTask implements Constants {
	
	private static final String TAG = "UserDataTask";
	private static final String PATH = "/userData";
	
	private Map<String, String> userData;
	private SharedPreferences mPrefs;
	private Handler mainHandler;
	
	public UserDataTask(Context context, Map<String, String> userData, HTTPTaskListener listener) {
		super(context, REQ_USER_DATA, listener);
		
		this.userData = userData;
		
		// Called only after userData is assigned, because run builds the request body from it.
		run(context);
		
	}
	
	/**
	 * Sets mainHandler before executing the request, because both response handlers post through
	 * it.
	 */
	protected void run(Context context) {
		Log.v(TAG, "Updating user data");
		
		mPrefs = SignalInternal.getInternal().getPreferences();
		
		mainHandler = new Handler(context.getMainLooper());
		
		String customerIdentifier = "";
		try {
			// Any failure reading or encoding the identifier is swallowed and leaves it empty, so no
			// identifier is sent.
			customerIdentifier = mPrefs.getString("sonic.customer_identifier", "");
			// ":" is kept unencoded; for example "acct:42 x" becomes "acct:42%20x".
			customerIdentifier = Uri.encode(customerIdentifier, ":");
		} catch (Exception e) {}
		// The identifier is added on top of the map's entries and replaces any map entry that has
		// the same key.
		JSONObject json = new JSONObject(userData);
		// An empty identifier, which includes the default when no preference is stored, is left
		// out of the body.
		if (customerIdentifier != null && customerIdentifier.length() > 0) {
			try {
				json.put("customeridentifier", customerIdentifier);
			} catch (JSONException e) {}
		}
		
		execute(createRequest(context, PATH, HttpRequest.HttpRequestMethod.POST, json, true));
	}
	
	@Override
	public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse response) throws Exception {
		Log.v(TAG, "Update user data succeeded");
		
		// The SDK is notified on the main looper, not on the thread that delivered the response.
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				SignalInternal.getInternal().didUpdateUserData(true);
			}
		});
		
		// Rebuilt from the map alone, so this result does not include the customer identifier that
		// was sent.
		return new TaskResult(this, TaskResult.STATUS_SUCCESS, "", new JSONObject(userData));
	}
	
	@Override
	public TaskResult handleFailedResponse(HttpRequest.HttpResponse response) throws Exception {
		Log.d(TAG, "Update user data failed (" + response.getResponseCode() + "): " + response.getResponseText());
		
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				SignalInternal.getInternal().didUpdateUserData(false);
			}
		});
		
		return createTaskResultFailed(response.getResponseText(), null);
	}
	
}
