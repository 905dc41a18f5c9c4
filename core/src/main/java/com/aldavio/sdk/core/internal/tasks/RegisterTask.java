/*
 * Registers this app install with the server. The constructor builds a JSON body from the
 * application GUID joined with the device id, the SDK version and a device type string made from
 * Build fields. It then immediately POSTs that body to /register, passing false as the last
 * createRequest argument where the events and user-data tasks pass true. On success the response's
 * accessKey and secretKey go to SignalInternal on the main thread, and the parsed JSON becomes the
 * result; on failure the response text becomes the failure result.
 */
package com.aldavio.sdk.core.internal.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.aldavio.sdk.core.Signal;
import com.aldavio.sdk.core.internal.Constants;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.http.HttpRequest;
import com.aldavio.sdk.core.internal.util.Log;

import org.json.JSONObject;

public class RegisterTask extends HTTPTask implements Constants {
	
	private static final String TAG = "RegisterTask";
	private static final String PATH = "/register";
	
	private static final String FIELD_GUID = "appInstanceGuid";
	private static final String FIELD_SDK = "sdkVersion";
	
	private Handler mainHandler;
	
	public RegisterTask(Context context, HTTPTaskListener listener) {
		super(context, REQ_REGISTER_DEVICE, listener);
		
		// Bound to the context's main looper so that the credential update posted from
		// handleSuccessfulResponse runs on the main thread.
		mainHandler = new Handler(context.getMainLooper());
		
		JSONObject json = new JSONObject();
		try {
			// Two ids are joined with a colon: for example, an application GUID "a1" and a device
			// id "d9" give "a1:d9".
			json.put(FIELD_GUID, SignalInternal.getInternal().getApplicationGuid() + ":" + Signal.get().getDeviceId(context));
			json.put(FIELD_SDK, SignalInternal.getInternal().getSdkVersion());
			json.put("deviceType", "ANDROID:"+Build.BRAND+":"+Build.MANUFACTURER+":"+Build.MODEL);
		} catch (Exception e) {
			// A JSON error is rethrown unchecked, so a failed body build aborts construction
			// before any request is sent.
			throw new RuntimeException(e);
		}
		
		Log.v(TAG, "HttpRequest Register: " + PATH + " " + json.toString());
		
		// The request starts inside the constructor, so mainHandler, which the handlers use, must
		// be set before this line.
		execute(createRequest(context, PATH, HttpRequest.HttpRequestMethod.POST, json, false));
	}
	
	@Override
	public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse response) throws Exception {
		String data = response.getResponseText();
		// the response carries the credentials, so its body is not logged
		Log.v(TAG, "HTTPRESPONSE: " + PATH);
		JSONObject json = new JSONObject(data);
		// getString throws if either key is missing, so a success response without both
		// credentials ends in an exception instead of a success result.
		final String accessKey = json.getString("accessKey");
		final String secretKey = json.getString("secretKey");
		// The result below can be returned before setCredentials has actually run on the main
		// looper.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				SignalInternal.getInternal().setCredentials(accessKey, secretKey);
			}
		});
		return new TaskResult(this, TaskResult.STATUS_SUCCESS, "", json);
	}
	
	@Override
	public TaskResult handleFailedResponse(HttpRequest.HttpResponse response) throws Exception {
		Log.d(TAG, "Initialize device failed (" + response.getResponseCode() + "): " + response.getResponseText());
		return createTaskResultFailed(response.getResponseText(), null);
	}

}
