/*
 * Uploads a batch of events. The constructor parses each event's stored JSON string into a
 * JSONArray and immediately POSTs it to /events. On success every event in the batch is stamped
 * with the same sent-at time, and the list is returned as the result; on failure the response text
 * becomes the failure result.
 */
package com.aldavio.sdk.core.internal.tasks;

import android.content.Context;

import com.aldavio.sdk.core.internal.Constants;
import com.aldavio.sdk.core.internal.http.HttpRequest;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.objects.SignalEvent;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendEventsTask extends HTTPTask implements Constants {
	
	private static final String TAG = "SendEventsTask";
	
	private static final String PATH = "/events";
	
	/**
	 * Held by reference so the success handler stamps exactly the events that were serialized.
	 */
	private List<SignalEvent> mEvents;
	
	public SendEventsTask(Context context, HTTPTaskListener listener, List<SignalEvent> events) {
		super(context, REQ_EVENTS, listener);
		mEvents = events;
		
		JSONArray array = new JSONArray();
		try {
			for (SignalEvent event : events) {
				// Each event's JSON string is reparsed so the array holds nested objects rather
				// than quoted strings. A single unparseable event aborts the whole batch through
				// the exception below.
				array.put(new JSONObject(event.getJsonValue()));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		Log.v(TAG, "Send events: " + PATH + " " + array.toString());
		
		execute(createRequest(context, PATH, HttpRequest.HttpRequestMethod.POST, array, true));
	}
	
	@Override
	public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse response) throws Exception {
		Log.v(TAG, "Successfully posted " + mEvents.size() + " events");
		try {
			// One Date is shared by all events, so the whole batch records an identical send time.
			Date sentAt = new Date();
			for (SignalEvent event : mEvents)
				event.setSentAt(sentAt);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return new TaskResult(this, TaskResult.STATUS_SUCCESS, "", mEvents);
	}
	
	@Override
	public TaskResult handleFailedResponse(HttpRequest.HttpResponse response) throws Exception {
		Log.d(TAG, "Initialize device failed (" + response.getResponseCode() + "): " + response.getResponseText());
		return createTaskResultFailed(response.getResponseText(), null);
	}
	
}
