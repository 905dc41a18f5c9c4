/*
 * Reads files bundled in the app's assets as streams, byte arrays, text or bitmaps, and copies an
 * asset to a file path. Failures to open or read an asset are rethrown as RuntimeException.
 */
package com.aldavio.sdk.core.internal.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetHelper
{
	public static InputStream getAssetStream(Context context, String path, int accessMode)
	{
		try
		{
			return context.getAssets().open(path, accessMode);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static Bitmap getAssetBitmap(Context context, String path)
	{
		return BitmapHelper.decodeByteArray(getAssetBytes(context, path));
	}

	public static byte[] getAssetBytes(Context context, String path)
	{
		InputStream in = null;
		ByteArrayOutputStream bos = null;

		try
		{
			byte[] buf = new byte[1024];

			in = getAssetStream(context, path, AssetManager.ACCESS_BUFFER);

			bos = new ByteArrayOutputStream();

			int bytesRead;
			// read returns -1 at end of stream, ending the loop; 1024 bytes is only the chunk
			// size, so an asset of any length is read whole into memory.
			while ((bytesRead = in.read(buf)) > 0)
			{
				bos.write(buf, 0, bytesRead);
			}
			bos.flush();

			return bos.toByteArray();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			IOHelper.close(in);
			IOHelper.close(bos);
		}
	}

	public static String getAssetAsString(Context context, String path)
	{
		InputStream in = null;

		try
		{
			in = getAssetStream(context, path, AssetManager.ACCESS_BUFFER);
			return DataHelper.getTextFromStream(in);
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			IOHelper.close(in);
		}
	}

	public static void copyAssetToPath(Context context, String assetName, String outputFilePath)
	{
		// Opened before the try, so a missing asset throws before the output file is created or
		// truncated.
		InputStream in = getAssetStream(context, assetName, AssetManager.ACCESS_STREAMING);
		FileOutputStream outStream = null;

		try
		{
			outStream = new FileOutputStream(outputFilePath);
	        // Streaming access and a 160 KB buffer suit larger assets that are copied straight to
	        // disk rather than held in memory.
	        byte[] buffer = new byte[160*1024];
	        while (true)
	        {
	            int bytesRead = in.read(buffer);
	            if (bytesRead > 0)
	            {
	            	outStream.write(buffer, 0, bytesRead);
	            }
	            else
	            {
	            	break;
	            }
	        }
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			IOHelper.close(in);
			IOHelper.close(outStream);
		}
	}
}
