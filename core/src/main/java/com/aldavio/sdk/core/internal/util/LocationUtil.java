package com.aldavio.sdk.core.internal.util;

import android.location.Location;

public class LocationUtil {
	
	/**
	 * 120000 ms.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;
	
	public static int convertMetersToFeet(float meters)
	{
		// Truncates toward zero, e.g. 10 m is 32.8 ft and returns 32.
		return (int) (meters * 3.28);
	}

	
	public static int convertFeetToMeters(float feet)
	{
		// Truncates toward zero, e.g. 10 ft is 3.05 m and returns 3.
		return (int) (feet / 3.28);
	}
	
	public static boolean isBetterLocation(Location location, Location currentLocation) {
		// With no current fix, any new one wins; location itself must be non-null.
		if (currentLocation == null)
			return true;
		
		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;
		
		// if it's been more than two minutes then use the new location
		// because the user has likely moved
		if (isSignificantlyNewer)
			return true;
		// if the new location is more than two minutes older, it must be worse
		else if (isSignificantlyOlder)
			return false;
		
		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - currentLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		// Worse by more than 200 m.
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;
		
		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentLocation.getProvider());
		
		// determine location quality using a combination of timeliness and accuracy
		if (isMoreAccurate)
			return true;
		else if (isNewer && !isLessAccurate)
			return true;
		else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
			return true;
		
		return false;
	}
	
	/** Checks whether two providers are the same */
	public static boolean isSameProvider(String provider1, String provider2) {
		// Two null providers count as the same.
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

}
