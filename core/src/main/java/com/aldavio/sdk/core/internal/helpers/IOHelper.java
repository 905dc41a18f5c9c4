/*
 * Closes any Closeable quietly, for finally blocks where an error from closing must not hide the
 * first failure.
 */
package com.aldavio.sdk.core.internal.helpers;

import java.io.Closeable;

public class IOHelper {

	/**
	 * Closes the stream, ignoring a null stream and any failure to close it.
	 */
	public static void close(Closeable closeable)
	{
		if (closeable == null)
			return;
		try
		{
			closeable.close();
		}
		catch (Exception e)
		{
		}
	}
}
