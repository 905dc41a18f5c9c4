package com.aldavio.sdk.core.internal.util;

/**
 * Wraps android.util.Log with a process-wide minimum level and a tag prefix. Each method logs only
 * when LEVEL is at or below its Android priority, which run VERBOSE < DEBUG < INFO < WARN < ERROR.
 * Every tag is rewritten as "SONIC-" + PREFIX + "-" + tag.
 */
public class Log {
	/**
	 * Defaults to WARN, so v, d and i calls are dropped until LEVEL is lowered; setting it to
	 * VERBOSE lets every call through.
	 */
	public static int LEVEL = android.util.Log.WARN;
	/**
	 * Read on each call; with the default empty prefix, the tag "RegisterTask" becomes
	 * "SONIC--RegisterTask".
	 */
	public static String PREFIX = "";
	
	private static final String prefixTag(String tag) {
		return "SONIC-" + PREFIX + "-" + tag;
	}
	
	public static void d(String tag, String msg) {
		if (LEVEL <= android.util.Log.DEBUG)
			android.util.Log.d(prefixTag(tag), msg);
	}
	
	public static void d(String tag, String msg, Throwable throwable) {
		if (LEVEL <= android.util.Log.DEBUG)
			android.util.Log.d(prefixTag(tag), msg, throwable);
	}
	
	public static void v(String tag, String msg) {
		if (LEVEL <= android.util.Log.VERBOSE)
			android.util.Log.v(prefixTag(tag), msg);
	}
	
	public static void v(String tag, String msg, Throwable throwable) {
		if (LEVEL <= android.util.Log.VERBOSE)
			android.util.Log.v(prefixTag(tag), msg, throwable);
	}
	
	public static void i(String tag, String msg) {
		if (LEVEL <= android.util.Log.INFO)
			android.util.Log.i(prefixTag(tag), msg);
	}
	
	public static void i(String tag, String msg, Throwable throwable) {
		if (LEVEL <= android.util.Log.INFO)
			android.util.Log.i(prefixTag(tag), msg, throwable);
	}
	
	public static void w(String tag, String msg) {
		if (LEVEL <= android.util.Log.WARN)
			android.util.Log.w(prefixTag(tag), msg);
	}
	
	public static void w(String tag, String msg, Throwable throwable) {
		if (LEVEL <= android.util.Log.WARN)
			android.util.Log.w(prefixTag(tag), msg, throwable);
	}
	
	public static void e(String tag, String msg) {
		if (LEVEL <= android.util.Log.ERROR)
			android.util.Log.e(prefixTag(tag), msg);
	}
	
	public static void e(String tag, String msg, Throwable throwable) {
		if (LEVEL <= android.util.Log.ERROR)
			android.util.Log.e(prefixTag(tag), msg, throwable);
	}
	
}
