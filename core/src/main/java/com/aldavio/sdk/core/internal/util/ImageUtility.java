package com.aldavio.sdk.core.internal.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Encodes a bitmap as JPEG bytes at the given quality, first scaling it whenever scale is not
 * exactly 1.0. Any failure is rethrown unchecked.
 */
public class ImageUtility {
	
	public static byte[] getImageData(Bitmap image, int quality, float scale) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// Scaled sizes are truncated: a 1001x750 image at scale 0.5 becomes 500x375.
			if (scale != 1.0f) image = Bitmap.createScaledBitmap(image,
					(int)(image.getWidth() * scale),
					(int)(image.getHeight() * scale),
					true);
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
			return baos.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			FileUtility.closeStream(baos);;
		}
	}
	
}
