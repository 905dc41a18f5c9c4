/*
 * Decodes image bytes into an Android Bitmap and returns null instead of failing when the array is
 * null.
 */
package com.aldavio.sdk.core.internal.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapHelper {

	/**
	 * @return the decoded image, or null when the bytes are null or hold no image
	 */
	public static Bitmap decodeByteArray(byte[] data)
	{
		if (data == null)
			return null;
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
