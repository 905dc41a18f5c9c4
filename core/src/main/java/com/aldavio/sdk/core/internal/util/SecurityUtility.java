package com.aldavio.sdk.core.internal.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility class to handle security related functions
 */
public class SecurityUtility {

	/**
	 * Get md5 hash code of an input string
	 * @param input: input string
	 */
	public static String md5(String input) {
		// Stays empty if MD5 is unavailable. A null input throws.
		String md5 = "";
		try {

			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(input.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF stops sign extension, so byte -1 gives "ff", not "ffffffff".
				// The loop pads 0x0a to "0a", so the output is always 32 hex digits.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			md5 = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5;
	}
}
