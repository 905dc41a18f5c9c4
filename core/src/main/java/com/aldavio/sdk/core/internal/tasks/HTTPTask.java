/*
 * The base for server tasks. A subclass builds an HttpRequest with createRequest and passes it to
 * execute, which runs the request with this task as its listener. The background callbacks store
 * the subclass's TaskResult in mResult. The main-thread callbacks then give that stored result to
 * the listener, so the background step has to run first. A failed response whose handler throws
 * still produces a failed result that carries the response text.
 */
package com.aldavio.sdk.core.internal.tasks;

import android.content.Context;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.http.HttpRequest;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.internal.util.SecurityUtility;

/**
 * A request to the content server. The response is handled on a background thread by the
 * subclass, and the listener hears of the result on the main thread.
 *
 * Signed requests carry the access key and an MD5 signature of the secret key, the method, the
 * path with its query and the body, so the server can tell the device and the request apart.
 */
public abstract class HTTPTask implements Task, HttpRequest.HttpRequestCompleteListener {

	private static final String TAG = "HTTPTask";

	public static final String HEADER_ACCESS_KEY = "X-Signal-Access-Key";
	public static final String HEADER_SIGNATURE = "X-Signal-Signature";

	/** base url of the content server, set from signal.sdk.properties */
	public static String URL_SERVER;

	public interface HTTPTaskListener {
		void onTaskComplete(TaskResult result, Context context);
	}

	private Context mContext;
	private int mRequestCode;
	private HTTPTaskListener mListener;
	/**
	 * Set only by the background callbacks, and null until one of them has stored a result.
	 */
	private TaskResult mResult;

	public HTTPTask(Context context, int requestCode, HTTPTaskListener listener) {
		mContext = context;
		mRequestCode = requestCode;
		mListener = listener;
	}

	@Override
	public int getRequestCode() {
		return mRequestCode;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	/** Creates a signed request. */
	protected HttpRequest createRequest(Context context, String path, HttpRequest.HttpRequestMethod method, Object json) {
		return createRequest(context, path, method, json, true);
	}

	/**
	 * @param json a JSONObject or JSONArray; only requests that carry a body (not GET) send it
	 */
	protected HttpRequest createRequest(Context context, String path, HttpRequest.HttpRequestMethod method, Object json, boolean signed) {
		// GET sends no body, so json may be null for GET. Every other method calls json.toString()
		// and needs a non-null json.
		String body = method == HttpRequest.HttpRequestMethod.GET ? null : json.toString();
		HttpRequest request = HttpRequest.generateJsonRequest(context, URL_SERVER + path, method,
				HttpRequest.CONTENT_TYPE_JSON, "UTF-8", body, mRequestCode, null);
		// Unsigned requests carry neither header.
		if (signed) {
			SignalInternal internal = SignalInternal.getInternal();
			request.addHeader(HEADER_ACCESS_KEY, internal.getAccessKey());
			// The signature hashes the secret key, the method name, the path and the body joined
			// together, for example secret + "POST" + "/events" + body. The base URL is not part
			// of it, and a GET adds an empty body.
			request.addHeader(HEADER_SIGNATURE, SecurityUtility.md5(internal.getSecretKey()
					+ method.getMethod() + path + (body == null ? "" : body)));
		}
		return request;
	}

	protected void execute(HttpRequest request) {
		// Both the background callbacks and the main-thread callbacks come back to this task.
		request.executeAsync(this);
	}

	public abstract TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse response) throws Exception;

	public abstract TaskResult handleFailedResponse(HttpRequest.HttpResponse response) throws Exception;

	protected TaskResult createTaskResultFailed(String message, Object extraInfo) {
		return new TaskResult(this, TaskResult.STATUS_FAILED, message, extraInfo);
	}

	@Override
	public void onHttpRequestSuccessInBackground(HttpRequest.HttpResponse response) throws Exception {
		// An exception from the subclass goes back to HttpRequest, and mResult keeps its old
		// value.
		mResult = handleSuccessfulResponse(response);
	}

	@Override
	public void onHttpRequestFailedInBackground(HttpRequest.HttpResponse response) {
		// A failed response must still produce a result. If the handler throws, a failed result
		// with the response text is used instead.
		try {
			mResult = handleFailedResponse(response);
		} catch (Exception e) {
			Log.d(TAG, "Failed to handle failed response", e);
			mResult = createTaskResultFailed(response.getResponseText(), null);
		}
	}

	@Override
	public void onHttpRequestSuccess(HttpRequest.HttpResponse response) {
		complete();
	}

	@Override
	public void onHttpRequestFailed(HttpRequest.HttpResponse response) {
		complete();
	}

	private void complete() {
		// With no listener the result is dropped. With a listener, it receives null when no
		// background step stored a result.
		if (mListener != null)
			mListener.onTaskComplete(mResult, mContext);
	}
}
