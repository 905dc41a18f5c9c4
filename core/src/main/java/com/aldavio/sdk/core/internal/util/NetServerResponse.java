package com.aldavio.sdk.core.internal.util;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Holds the result of a server request: a status code, an optional message, a pass-through extra,
 * and the body as either bytes or the name of a private app file. The constructor that is used
 * decides the mode. Only the filename constructor sets useFile, which getFileInputStream requires.
 */
public class NetServerResponse {
	private static final String TAG = "DBNetServerResponse";
	
	private int statusCode;
	private byte[] data;
	private String extraMessage;
	private Object extra;
	private String filename;
	private boolean useFile;
	
	public NetServerResponse(int statusCode, byte[] data, String extraMessage) {
		this(statusCode, data, extraMessage, null);
	}
	
	public NetServerResponse(int statusCode, byte[] data, String extraMessage, Object extra) {
		this.data = data;
		this.statusCode = statusCode;
		this.extraMessage = extraMessage;
		this.extra = extra;
	}
	
	public NetServerResponse(int statusCode, String filename, String extraMessage, Object extra) {
		this.useFile = true;
		this.filename = filename;
		this.statusCode = statusCode;
		this.extraMessage = extraMessage;
		this.extra = extra;
	}
	
	public String getFilename() {
		return filename;
	}
	
	public InputStream getFileInputStream(Context context) {
		// Returns null in byte mode or when no file name was recorded, so callers must check
		// before reading.
		if (useFile && getFilename() != null) {
			try {
				// A failure to open the file is logged at debug level and then rethrown unchecked.
				return context.openFileInput(getFilename());
			} catch (Exception e) {
				Log.d(TAG, "Failed to get file input stream: " + e.getMessage(), e);
				throw new RuntimeException(e);
			}
		}
		else return null;
	}
	
	/**
	 * Any exception is logged and not rethrown.
	 */
	public void deleteFile(Context context) {
		try {
			context.deleteFile(getFilename());
		} catch (Exception e) {
			Log.d(TAG, "Failed to delete file: " + e.getMessage(), e);
		}
	}
	
	public Object getExtra() {
		return this.extra;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public String getDataAsString() {
		if (this.data == null) {
			return null;
		}
		// Decodes with the platform default charset, which on Android is UTF-8.
		return new String(this.data);
	}
	
	public JSONObject getDataAsJSON() {
		try {
			// Any parse failure, including a missing body, is logged and returned as null instead
			// of throwing.
			return new JSONObject(getDataAsString());
		} catch (Exception e) {
			Log.v(TAG, "Failed to parse JSON", e);
			return null;
		}
	}
	
	public int getStatusCode() {
		return this.statusCode;
	}
	
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	
	public String getExtraMessage() {
		return this.extraMessage;
	}
	
	public void setExtraMessage(String message) {
		this.extraMessage = message;
	}
	
}
