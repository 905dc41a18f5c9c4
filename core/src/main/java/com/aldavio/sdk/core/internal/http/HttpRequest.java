/*
 * Sends HTTP requests through Apache HttpClient, either on the calling thread or on an AsyncTask.
 * Static factories build an instance through the private constructor, requiring a Context and, for
 * the JSON forms, adding a body and a Content-Type header; callers may then change headers, params
 * or the timeout before sending. execute() builds the matching HttpGet, HttpPost, HttpPut or
 * HttpDelete, sends it with a new client, and fills an inner HttpResponse, putting a successful
 * raw body in a temporary file and other bodies in text. executeAsync runs execute() on a worker
 * thread, calls the listener's background callback there, then calls the success or failure
 * callback from onPostExecute.
 */
package com.aldavio.sdk.core.internal.http;

import android.content.Context;
import android.os.AsyncTask;

import com.aldavio.sdk.core.internal.helpers.DataHelper;
import com.aldavio.sdk.core.internal.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends an HTTP request of the given method to the given url, either synchronously or on an AsyncTask,
 * and reports the result as text or, for raw requests, as a temporary file.
 */
public class HttpRequest 
{
	private final static String TAG = "HttpRequest";
	
	/**
	 * Applied to both the connection timeout and the socket read timeout, converted to
	 * milliseconds in execute().
	 */
	public static final int DEFAULT_TIMEOUT_SECONDS = 60;
	public final static String CONTENT_TYPE_JSON = "application/json";
	
	/**
	 * Being a non-static inner class, an instance needs an enclosing HttpRequest; the two-argument
	 * constructors send the file under its own name.
	 */
	public class HttpUploadFile
	{
		private String mParamName;
		private String mFilenameToSendAs;
		private File mFile;
		
		public HttpUploadFile(File inFile, String inParamName)
		{
			this.initHttpUploadFile(inFile, inParamName, inFile.getName());
		}
		public HttpUploadFile(File inFile, String inParamName, String inFileNameToUse)
		{
			this.initHttpUploadFile(inFile, inParamName, inFileNameToUse);
		}
		public HttpUploadFile(String inFileName, String inParamName)
		{
			File aFile = new File(inFileName);
			this.initHttpUploadFile(aFile, inParamName, aFile.getName());
		}
		public HttpUploadFile(String inFileName, String inParamName, String inFileNameToUse)
		{
			this.initHttpUploadFile(new File(inFileName), inParamName, inFileNameToUse);
		}
		
		/**
		 * Rejects a null or missing file and a null or empty parameter name or send name; the
		 * missing file is reported as a FileNotFoundException wrapped in a RuntimeException
		 * because a constructor here declares no checked exceptions.
		 */
		private void initHttpUploadFile(File inFile, String inParamName, String inFileNameToUse)
		{
			if (inFile == null) throw new NullPointerException("Cannot create a DBHttpUpload file with a null file.");
			if (!inFile.exists()) throw new RuntimeException(new FileNotFoundException("The file you are trying to upload does not exist - fullpath:" + inFile.getAbsolutePath()));
			
			if (inParamName == null || inParamName.length() < 1) throw new NullPointerException("Cannot create a DBHttpUpload file with a null or blank param name.");
			
			if (inFileNameToUse == null || inFileNameToUse.length() < 1) throw new NullPointerException("Cannot create a DBHttpUpload file with a null or blank filenameToSend.");
			
			this.mFile = inFile;
			this.mParamName = inParamName;
			this.mFilenameToSendAs = inFileNameToUse;
		}
		
		public File getFile() { return this.mFile; }
		public String getParamName() { return this.mParamName; }
		public String getFilenameToSendAs() { return this.mFilenameToSendAs; }
	}
	
	public enum HttpRequestMethod
	{
		GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");
		
		private String mMethod;
		
		private HttpRequestMethod(String method) { this.mMethod = method; }
		public String getMethod() { return this.mMethod; }
	}
	
	private HttpRequestMethod mMethod;
	private String mUrl = null;
	private HttpParams mParams;
	private Context mContext = null;
	private int mRequestType = 0;
	private boolean mRaw;
	/**
	 * A caller-chosen tag that is not sent; it is read back through HttpResponse.getRequestCode to
	 * tell responses apart in a shared listener.
	 */
	private int mRequestCode = 0;
	private String mEntityEncoding = null;
	private String mEntityType = null;
	/**
	 * Sent only with POST and PUT: execute() attaches the body only to requests that implement
	 * HttpEntityEnclosingRequest, which HttpGet and HttpDelete do not.
	 */
	private String mStringEntity = null;
	/**
	 * Null until a header is first added; getHeaders creates the map on demand.
	 */
	private HashMap<String, String> mHeaders = null;
	private ArrayList<HttpUploadFile> mFilesToUpload = null;
	private HttpRequestTask mAsyncTask = null;
	private HttpRequestCompleteListener mListener;
	private Object mUserInfo;
	private int mTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
	

	
	/**
	 * With raw set, a successful body is written to a temporary file instead of being read into
	 * text.
	 */
	public static HttpRequest generateGetRequest(Context context, String url, boolean raw, int requestCode, Object userInfo)
	{
		return generateGenericRequest(context, url, HttpRequestMethod.GET, raw, requestCode, userInfo);
	}
	
	public static HttpRequest generateJsonPostRequest(Context context, String url, String contentType, String contentEncoding, String Json, int requestCode, Object userInfo)
	{
		return generateJsonRequest(context, url, HttpRequestMethod.POST, contentType, contentEncoding, Json, requestCode, userInfo);
	}
	
	public static HttpRequest generateJsonPutRequest(Context context, String url, String contentType, String contentEncoding, String Json, int requestCode, Object userInfo)
	{
		return generateJsonRequest(context, url, HttpRequestMethod.PUT, contentType, contentEncoding, Json, requestCode, userInfo);
	}
	
	/**
	 * HttpGet cannot carry a body, so the JSON string is dropped and only the headers reach the
	 * server.
	 */
	public static HttpRequest generateJsonGetRequest(Context context, String url, String contentType, String contentEncoding, String Json, int requestCode, Object userInfo)
	{
		return generateJsonRequest(context, url, HttpRequestMethod.GET, contentType, contentEncoding, Json, requestCode, userInfo);
	}
	
	/**
	 * As with GET, execute() does not send the JSON string with a DELETE.
	 */
	public static HttpRequest generateJsonDeleteRequest(Context context, String url, String contentType, String contentEncoding, String Json, int requestCode, Object userInfo)
	{
		return generateJsonRequest(context, url, HttpRequestMethod.DELETE, contentType, contentEncoding, Json, requestCode, userInfo);
	}
	
	/**
	 * The Content-Type header is always application/json, whatever contentType holds; contentType
	 * and contentEncoding go onto the body entity. Raw is forced off, so the reply comes back as
	 * text.
	 */
	public static HttpRequest generateJsonRequest(Context context, String url, HttpRequestMethod method, String contentType, String contentEncoding, String Json, int requestCode, Object userInfo)
	{	
		HttpRequest aRequest = generateGenericRequest(context, url, method, false, requestCode, userInfo);
		
		aRequest.setEntityEncoding(contentEncoding);
		aRequest.setEntityType(contentType);
		aRequest.addHeader("Content-Type", CONTENT_TYPE_JSON);
		
		// With no JSON the request goes out without a body but keeps its JSON header.
		if (Json != null) aRequest.setStringEntity(Json);
		
		return aRequest;
	}
	
	private static HttpRequest generateGenericRequest(Context context, String url, HttpRequestMethod method, boolean raw, int requestCode, Object userInfo)
	{
		HttpRequest aRequest = new HttpRequest();
		
		// The context is required because raw responses are stored in its files directory.
		if (context == null) throw new IllegalArgumentException("non-null context required");
		aRequest.setContext(context);
		
		aRequest.setUrl(url);
		aRequest.setRequestCode(requestCode);
		
		aRequest.setMethod(method);
		aRequest.setUserInfo(userInfo);
		aRequest.setRaw(raw);
		
		return aRequest;
	}
	
	private HttpRequest()
	{
		this.mUrl = null;
		this.mRequestType = 0;
		this.mRequestCode = 0;
		this.mEntityEncoding = null;
		this.mEntityType = null;
		this.mStringEntity = null;
		this.mHeaders = null;
		this.mFilesToUpload = null;
		this.mAsyncTask = null;
		this.mTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;		
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	public void setMethod(HttpRequestMethod method) {
		this.mMethod = method;		
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public void setParams(HttpParams params) {
		this.mParams = params;
	}

	public void setRaw(boolean isRaw)
	{
		this.mRaw = isRaw;
	}
	
	public boolean isRaw()
	{
		return this.mRaw;
	}

	public int getRequestCode() {
		return mRequestCode;
	}

	private void setRequestCode(int requestCode) {
		this.mRequestCode = requestCode;
	}

	public String getEntityType()
	{
		return this.mEntityType;
	}
	
	public void setEntityType(String entityType)
	{
		this.mEntityType = entityType;
	}
	
	public String getEntityEncoding()
	{
		return this.mEntityEncoding;
	}
	
	public void setEntityEncoding(String entityEncoding)
	{
		this.mEntityEncoding = entityEncoding;
	}
	
	public String getStringEntity()
	{
		return this.mStringEntity;
	}
	
	public void setStringEntity(String stringEntity)
	{
		this.mStringEntity = stringEntity;
	}
	
	/**
	 * Because the map is created on demand, addHeader always has a map to write into, even after
	 * setHeaders(null).
	 */
	public HashMap<String, String> getHeaders()
	{
		if (this.mHeaders == null)
		{
			this.mHeaders = new HashMap<String, String>();
		}
		
		return this.mHeaders;
	}
	
	public void setHeaders(HashMap<String, String> headers)
	{
		this.mHeaders = headers;
	}
	
	public int getTimeoutSeconds()
	{
		return this.mTimeoutSeconds;
	}
	
	/**
	 * The value is in seconds and is multiplied by 1000 into an int, so anything above 2147483
	 * seconds overflows.
	 */
	public void setTimeoutSeconds(int timeoutSecs)
	{
		this.mTimeoutSeconds = timeoutSecs;
	}
	
	
	public HttpRequestCompleteListener getListener() {
		return mListener;
	}

	public void setListener(HttpRequestCompleteListener listener) {
		this.mListener = listener;
	}

	public Object getUserInfo() {
		return mUserInfo;
	}

	public void setUserInfo(Object userInfo) {
		this.mUserInfo = userInfo;
	}

	/**
	 * Add a custom header to the HTTP request.
	 */
	public void addHeader(String key, String value)
	{
		this.getHeaders().put(key, value);
	}
	
	/**
	 * Each call starts a new task and replaces the stored reference; an earlier task still running
	 * is neither cancelled nor waited for.
	 */
	public void executeAsync(HttpRequestCompleteListener listener)
	{
		this.setListener(listener);
		mAsyncTask = new HttpRequestTask(this);
		mAsyncTask.execute((Void[])null);
	}
	
	public void cancelExecuteAsync()
	{
		if (mAsyncTask != null)
		{
			// cancel(true) interrupts the worker thread, but the background listener callbacks
			// still run if execute() returns, while AsyncTask skips onPostExecute for a cancelled
			// task.
			mAsyncTask.cancel(true);
			mAsyncTask = null;
		}
	}

	/**
	 * This is where the actual connection is done.
	 */
	public HttpResponse execute() 
	{
		// The response starts as a failure with code -1, so an exception before a status line
		// arrives leaves those values in place.
		HttpResponse aResponseData = new HttpResponse(this);
		
		try
		{
			// These client parameters carry the timeouts; params set through setParams go onto the
			// request itself.
			BasicHttpParams httpParameters = new BasicHttpParams();
			         //set Connection Timeout
			HttpConnectionParams.setConnectionTimeout(httpParameters, this.mTimeoutSeconds * 1000);
			        //set Socket Timeout
			HttpConnectionParams.setSoTimeout(httpParameters, this.mTimeoutSeconds * 1000);
			  
			
			HttpUriRequest aHttpReq = null;
	
			// create request
			switch( this.mMethod )
			{
				case GET: { aHttpReq = new HttpGet(this.mUrl); break; }
				case POST: { aHttpReq = new HttpPost(this.mUrl); break; }
				case PUT: { aHttpReq = new HttpPut(this.mUrl); break; }
				case DELETE: { aHttpReq = new HttpDelete(this.mUrl); break; }
			}
	
			// attach the body to requests that can carry one
			if (this.mStringEntity != null && (aHttpReq instanceof HttpEntityEnclosingRequest))
			{
				StringEntity aEntity = new StringEntity(this.mStringEntity, this.mEntityEncoding);
				aEntity.setContentType(this.mEntityType);
				
				((HttpEntityEnclosingRequest) aHttpReq).setEntity(aEntity);
			}
			
			if (this.mParams != null)
			{
				aHttpReq.setParams(this.mParams);
			}
			
			if (this.mHeaders != null)
			{
				for (String key : this.mHeaders.keySet())
				{
					// HashMap iteration order is unspecified, so headers are added in no fixed
					// order.
					aHttpReq.addHeader(key, this.mHeaders.get(key));
				}
			}
			
	
			// A new client is built for each call.
			HttpClient client = new DefaultHttpClient(httpParameters);
			org.apache.http.HttpResponse aResponse = client.execute(aHttpReq);
			HttpEntity aResponseEntity = aResponse.getEntity();
			
			// call back object grabs relevant data from http response
			aResponseData.mResponseCode = aResponse.getStatusLine().getStatusCode();
			
			// Redirect and other 3xx codes count as failures along with 4xx and 5xx; the error
			// body becomes the response text, or the status reason phrase when no text could be
			// read.
			if (aResponseData.mResponseCode > 299) // anything above the 2xx range is a failure
			{
				aResponseData.mResponseText = DataHelper.getTextFromStream(aResponseEntity.getContent());
				if (aResponseData.mResponseText == null) aResponseData.mResponseText = aResponse.getStatusLine().getReasonPhrase();

				aResponseData.mSuccesful = false;
			}
			else
			{
				// A success without a body, such as 204, has nothing to read.
				if (aResponseEntity != null && this.isRaw())
				{	
					// The file is created in the context's files directory with the "httpdata"
					// prefix; nothing here deletes it, so the caller owns it.
					File aFile = File.createTempFile("httpdata", null, this.mContext.getFilesDir());
					try
					{
						DataHelper.copyFromStreamToFile(aResponseEntity.getContent(), aFile);
					}
					catch (IOException e)
					{
						// Deleting before rethrowing keeps a partly written file from being left
						// behind; the outer catch then marks the response failed.
						aFile.delete();
						throw e;
					}
					aResponseData.mResponseFile = aFile;
				}
				else if (aResponseEntity != null)
				{
					aResponseData.mResponseText = DataHelper.getTextFromStream(aResponseEntity.getContent());
				}

				
				// Finishes reading the entity so its connection resources are released before
				// shutdown.
				if (aResponseEntity != null) aResponseEntity.consumeContent();
				aResponseData.mSuccesful = true;
			}
			// The client's connections are not reused by a later request.
			client.getConnectionManager().shutdown();
		}
		catch (Exception e)
		{
			// The exception message replaces any text, and a status code already stored is kept.
			aResponseData.mResponseText = e.getMessage();
			aResponseData.mSuccesful = false;
		}
		
		return aResponseData;
	}
	
	private class HttpRequestTask extends AsyncTask<Void, Void, Void>
	{
		private HttpRequest mRequest;
		private HttpResponse mResponse;
		
		public HttpRequestTask(HttpRequest request)
		{
			this.mRequest = request;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			// execute() blocks, so it runs here on the worker thread and never on the main thread.
			this.mResponse = mRequest.execute();
			// Cleared before the callbacks run, so a later cancelExecuteAsync does nothing and
			// executeAsync can start a fresh task. A newer task's reference is left alone.
			if (this.mRequest.mAsyncTask == this) this.mRequest.mAsyncTask = null;
			
			if (this.mRequest.getListener() == null)
			{
				return null;
			}
			
			if (this.mResponse.wasSuccesful())
			{
				try
				{
					// If this callback throws, the response is flipped to failure and the
					// background failure callback runs instead; onPostExecute then sees the
					// flipped flag and calls onHttpRequestFailed, not onHttpRequestSuccess.
					this.mRequest.getListener().onHttpRequestSuccessInBackground(this.mResponse);
				}
				catch (Exception e)
				{
					Log.d(TAG, "Failed to execute task", e);
					this.mResponse.mSuccesful = false;
					this.mRequest.getListener().onHttpRequestFailedInBackground(mResponse);
				}
			}
			else
			{
				this.mRequest.getListener().onHttpRequestFailedInBackground(mResponse);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Runs on the main thread after doInBackground, so each async request gets one
			// background callback followed by one main-thread callback.
			if (this.mRequest.getListener() != null)
			{
				if (this.mResponse.wasSuccesful())
				{
					this.mRequest.getListener().onHttpRequestSuccess(mResponse);
				}
				else
				{
					this.mRequest.getListener().onHttpRequestFailed(mResponse);
				}
			}
		}
	}
	
	/**
	 * For an async request, one of the two InBackground methods runs on the worker thread, then
	 * one of the other two on the main thread; only the background success callback may throw,
	 * which turns the outcome into a failure.
	 */
	public interface HttpRequestCompleteListener
	{
		public void onHttpRequestSuccessInBackground(HttpResponse response) throws Exception;
		public void onHttpRequestFailedInBackground(HttpResponse response);
		public void onHttpRequestSuccess(HttpResponse response);
		public void onHttpRequestFailed(HttpResponse response);
	}
	
	/**
	 * Holds one request's outcome; user info, raw flag, request code and context are read through
	 * to the request that produced it.
	 */
	public class HttpResponse
	{
		private HttpRequest mRequest;
		private int mResponseCode;
		private File mResponseFile;
		private String mResponseText;
		private boolean mSuccesful;
		private String mResponseContentType;
		private String mResponseContentEncoding;
		private long mResponseLastModTime;
		private long mResponseContentLength;
		
		public HttpResponse(HttpRequest request)
		{
			this.mRequest = request;
			this.mSuccesful = false;
			// -1 stays when no status line was received, for example when the connection failed.
			this.mResponseCode = -1;
			this.mResponseText = null;
			this.mResponseFile = null;
			this.mResponseContentType = null;
			this.mResponseContentEncoding = null;
			this.mResponseLastModTime = 0;
		}
		
		public boolean wasSuccesful() { return this.mSuccesful; }
		public HttpRequest getRequest() { return this.mRequest; }
		public Object getUserInfo() { return this.mRequest.getUserInfo(); }
		public int getResponseCode() { return this.mResponseCode; }
		public String getResponseText() { return this.mResponseText; }
		public File getResponseFile() { return this.mResponseFile; }
		public boolean isRaw() { return this.mRequest.isRaw(); }

		public String getResponseContentType() { return this.mResponseContentType; }
		public String getResponseContentEncoding() { return this.mResponseContentEncoding; }
		public long getResponseLastModTime() { return this.mResponseLastModTime; }
		public long getResponseContentLength() { return this.mResponseContentLength; }
		public int getRequestCode() { return this.mRequest.getRequestCode(); }
		public Context getContext() { return this.mRequest.getContext(); }
	}
}
