/*
 * Holds the identifiers and context handed along with analytics: app and device GUIDs, a location,
 * whether the app is in the foreground, and advertising and customer identifiers. The constructor
 * sets every value once, and with no setters they are only read through getters.
 */
package com.aldavio.sdk.core.objects;

public class SignalAnalyticsInfo {
	
	private String mAppGuid;
	private String mDeviceGuid;

	/**
	 * Boxed, so either coordinate can be null when no location is given.
	 */
	private Double mLatitude;
	private Double mLongitude;
	private boolean mIsForeground;
	private String mAdvertisingIdentifier;
	private String mCustomerIdentifier;


	public SignalAnalyticsInfo(String mAppGuid, String mDeviceGuid, Double lat, Double lon, boolean isForeground, String advertisingIdentifier, String customerIdentifier) {
		this.mAppGuid = mAppGuid;
		this.mDeviceGuid = mDeviceGuid;
		this.mLatitude = lat;
		this.mLongitude = lon;
		this.mIsForeground = isForeground;
		this.mAdvertisingIdentifier = advertisingIdentifier;
		this.mCustomerIdentifier = customerIdentifier;
	}


	public String getAppGuid() {
		return this.mAppGuid;
	}


	public String getDeviceGuid() {
		return this.mDeviceGuid;
	}

	public Double getLatitude() {
		return this.mLatitude;
	}

	public Double getLongitude() {
		return this.mLongitude;
	}

	public boolean getIsForeground() {
		return this.mIsForeground;
	}

	public String getCustomerIdentifier() {
		return this.mCustomerIdentifier;
	}

	public String getAdvertisingIdentifier() {
		return this.mAdvertisingIdentifier;
	}
}
