package com.aldavio.sdk.core.internal.util;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Performs one form-encoded POST on an AsyncTask worker thread and broadcasts the outcome through
 * NotificationCenter under a given name. doInBackground sends the parameter map as UTF-8 form
 * fields, using one timeout for both connecting and reading. It stores the body in memory or,
 * after setUseFile, in a private app file. onPostExecute posts the NetServerResponse unless
 * setExpired(true) was called first. An exception is folded into a response with status 500 and
 * the exception message, so listeners receive a response object instead of an error.
 */
public class NetServerRequestTask extends AsyncTask<Void, Void, NetServerResponse> {

	private static final String TAG = "DBNetServerRequestTask";
	
	private String url;
	private Map<String, String> paramMap;
	/**
	 * Name under which the response is posted on completion.
	 */
	private String notificationName;
	/**
	 * Written and read under this object's lock, in setExpired and in onPostExecute.
	 */
	private boolean expired;
	private boolean useFile;
	/**
	 * Passed through unchanged into the response.
	 */
	private Object extra;
	/**
	 * In milliseconds; used for both the connection timeout and the socket read timeout.
	 */
	private int timeout;
	private Context context;
	
	public NetServerRequestTask(String url, Map<String, String> paramMap, String notificationName, int timeoutMS) {
		this(url, paramMap, notificationName, null, timeoutMS);
	}
	
	public NetServerRequestTask(String url, Map<String, String> paramMap, String notificationName, Object extra, int timeoutMS) {
		this.url = url;
		this.paramMap = paramMap;
		this.notificationName = notificationName;
		this.extra = extra;
		this.timeout = timeoutMS;
	}
	
	/**
	 * Must be called before execute, because doInBackground needs the context to open the private
	 * file. If useFile is set without a context, the failure there is reported as status 500.
	 */
	public void setUseFile(boolean useFile, Context context) {
		this.useFile = useFile;
		this.context = context;
	}
	
	public void setExpired(boolean expired) {
		synchronized (this) {
			this.expired = expired;
		}
	}
	
	@Override
	protected NetServerResponse doInBackground(Void... args) {
		Log.v(TAG, "Starting Net Request");
		byte[] rsp = null;
		int rspCode = 0;
		String message = null;
		String filename = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
			HttpConnectionParams.setSoTimeout(httpParameters, timeout);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(url);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// Each map entry becomes one form field, in the map's key iteration order.
			for (String key : paramMap.keySet()) {
				nameValuePairs.add(new BasicNameValuePair(key, paramMap.get(key)));
			}
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);
			// The status is recorded before the body is read, so non-2xx responses keep their real
			// code and body; only an exception replaces the code with 500.
			rspCode = response.getStatusLine().getStatusCode();
			
			OutputStream os;
			
			if (useFile) {
				// Named from the current time in milliseconds.
				filename = "download_" + System.currentTimeMillis() + ".data";
				Log.d(TAG, "Created temp file: " + filename);
				// A private file overwrites any file of the same name.
				os = context.openFileOutput(filename, Context.MODE_PRIVATE);
			} else {
				os = new ByteArrayOutputStream();
			}
			try {
				response.getEntity().writeTo(os);
				// The buffer is copied out only in memory mode; in file mode rsp stays null and
				// the caller reads the file by name.
				if (!useFile) rsp = ((ByteArrayOutputStream)os).toByteArray();
			} finally {
				// Closed in finally so the stream is released even when writing the body throws.
				os.close();
			}
			// Reached only when every earlier step succeeded.
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			Log.v(TAG, "Server Request Failed", e);
			message = e.getMessage();
			// For example, a timeout yields code 500 with the exception's message.
			rspCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		}
		Log.v(TAG, "Request Completed with Code: " + rspCode);
		// The file-mode response is chosen whenever useFile is set, even after a failure, so its
		// filename is null if the file was never created.
		if (useFile) return new NetServerResponse(rspCode, filename, message, extra);
		return new NetServerResponse(rspCode, rsp, message, extra);
	}
	
	@Override
	protected void onPostExecute(NetServerResponse response) {
		super.onPostExecute(response);
		synchronized (this) {
			// An expired task finishes silently and posts no notification.
			if (expired) return;
		}
		NotificationCenter.getInstance().postNotification(notificationName, response);
	}
	
}
