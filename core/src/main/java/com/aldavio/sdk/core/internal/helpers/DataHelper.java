/*
 * Copies streams in 8 KB chunks. Its helpers read a stream into UTF-8 text or write it to a file,
 * and both close the streams they are given.
 */
package com.aldavio.sdk.core.internal.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataHelper {

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 *
	 * @return the text, or null when the stream could not be read
	 */
	public static String getTextFromStream(InputStream in)
	{
		if (in == null)
			return null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Closes both streams, so callers must not use the input again.
			copyFromStreamToStream(in, bos, true, true);
			return bos.toString("UTF-8");
		}
		catch (IOException e)
		{
			// A read failure becomes null. The finally block in copyFromStreamToStream has already
			// closed the stream.
			return null;
		}
	}

	/**
	 * Writes the whole stream to the file, replacing its content, and closes both.
	 */
	public static void copyFromStreamToFile(InputStream in, File file) throws IOException
	{
		// FileOutputStream truncates the file before the copy writes to it.
		copyFromStreamToStream(in, new FileOutputStream(file), true, true);
	}

	/**
	 * Copies everything left in the input to the output, closing either when asked to.
	 */
	public static void copyFromStreamToStream(InputStream in, OutputStream out, boolean closeIn, boolean closeOut) throws IOException
	{
		try
		{
			// read returns -1 only at the end of the stream, so a short read just repeats the
			// loop.
			byte[] buf = new byte[8192];
			int bytesRead;
			while ((bytesRead = in.read(buf)) != -1)
			{
				out.write(buf, 0, bytesRead);
			}
			out.flush();
		}
		finally
		{
			// Closing in finally means the streams are closed even when a read or write throws.
			// IOHelper swallows any error from closing.
			if (closeIn) IOHelper.close(in);
			if (closeOut) IOHelper.close(out);
		}
	}
}
