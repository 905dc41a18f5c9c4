/*
 * Thin wrappers over java.util.Base64 for three uses: file-name-safe text, plain encoding of
 * bytes, and lenient decoding.
 */
package com.aldavio.sdk.core.internal.helpers;

import java.nio.charset.StandardCharsets;

public class Base64 {

	/**
	 * Encodes the text with the URL and file name safe alphabet and no padding, so the result
	 * can be used as a file name. The cache names its files this way.
	 */
	public static String encodeString(String text)
	{
		return java.util.Base64.getUrlEncoder().withoutPadding()
				.encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String encodeBytes(byte[] bytes)
	{
		// Uses the standard alphabet with padding, unlike encodeString.
		return java.util.Base64.getEncoder().encodeToString(bytes);
	}

	public static byte[] decode(String encoded)
	{
		// The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
		// input still decodes.
		return java.util.Base64.getMimeDecoder().decode(encoded);
	}
}
