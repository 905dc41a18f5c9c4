package com.aldavio.sdk.core.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StorageUtil {

	//  ========================================================================
	//  Constants
	//  ========================================================================
	private static final String BUNDLE_STORAGE_DIRECTORY = "bundle";
	private static final String BASE_STORAGE_DIRECTORY = ".sonicnotify/";
	private static final String TAG = "StorageUtil";	
	
	/**
	 * MB is 1,024,000 bytes here, so MIN_AVAILABLE is 51,200,000 bytes.
	 */
	private static final long MB = 1000 * 1024;

	/**
	 * This is the absolute minimum number of bytes that must be free to 
	 * continue using a storage partition.
	 */
	public static final long MIN_AVAILABLE = 50 * MB;

	//  ========================================================================
	//  Exceptions and Error Messages
	//  ========================================================================
	public static class StorageException extends Exception {
		static final long serialVersionUID = 1L;

		public StorageException(String message) {
			super(message);
		}
	}

	public static String getNoStorageAvailableError(Context context) {
		return "No Storage available";
	}

	//  ========================================================================
	//  Directory Discovery
	//  ========================================================================
	private static String[] getPossibleDirectories(Context context) {
		// Earlier entries are tried first when choosing a storage root.
		return new String[] {
				Environment.getExternalStorageDirectory().getAbsolutePath(),
				context.getFilesDir().getAbsolutePath(),
				"/emmc",
				MediaStore.Images.Media.getContentUri("phoneStorage").toString()
		};
	}

	/**
	 * For example, "/sdcard" gives "/sdcard/.sonicnotify/". The trailing separator lets callers
	 * append names directly.
	 */
	private static String completeBasePath(Context context, String path) {
		return new StringBuilder(path)
		.append(File.separatorChar)
		.append(BASE_STORAGE_DIRECTORY)
		.toString();
	}

	private static List<String> getStorageDirectories(Context context) throws Exception {
		//  First populate a list of base storage directories
		final LinkedList<String> results = new LinkedList<String>();

		String testPath = null;
		String[] dirs = getPossibleDirectories(context);
		for(int i = 0; i< dirs.length; i++) {
			File toTest = new File(dirs[i]);
			if(!toTest.exists())
				continue;

			if(!toTest.canWrite())
				continue;

			//  See if the directory already has an existing sonicnotify storage
			//  If so, and there is enough space, reuse it
			final File existing = new File(completeBasePath(context, toTest.getAbsolutePath()));
			// A root that already holds storage is moved to the front and ends the scan, so
			// earlier data keeps being used.
			if(existing.exists()) {
				Log.d(TAG, "Found an existing sonicnotify directory, using " + toTest.getAbsolutePath());
				results.addFirst(toTest.getAbsolutePath());
				break;
			} else
				results.add(toTest.getAbsolutePath());
		}

		//  Next iterate over the directories and make sure they are actually legitimate storage areas
		final ArrayList<String> cpy = new ArrayList<String>(results);
		// Iterates a copy because entries are removed from results inside the loop.
		for(String curr : cpy) {
			//  Does it exist?
			if(!testStorageDirectory(curr, true))
				results.remove(curr);
		}

		return results;
	}
		
	private static boolean testStorageDirectory(String dir, boolean checkSpace) {
		File test = new File(dir, ".sntest");
		try {
			// createNewFile returns false when .sntest already exists, so a leftover test file
			// makes the directory count as unusable.
			if(!test.createNewFile())
				return false;
		} catch(IOException e) {
			//  Do nothing - just means that the target directory does not support file creation
			Log.v(TAG, "Directory is not viable storage: " + dir, e);
			return false;
		}
		test.delete();
		
		//  Do we have enough space?
		StatFs stat = new StatFs(dir);
		// Space left for the app, block size times available blocks, compared against MIN_AVAILABLE.
		long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		Log.v(TAG, dir + " has " + (bytesAvailable / MB) + "MB available");
		if(bytesAvailable < MIN_AVAILABLE) {
			Log.d(TAG, "No enough space, minimum required is: " + MIN_AVAILABLE);
			return false;
		}
		
		return true;
	}

	//**************************************************************************
	//**************************************************************************
	//********************************
	//Methods for app directory.***
	//******************************
	//**************************************************************************
	//**************************************************************************

	//  ========================================================================
	//  API
	//  ========================================================================
	static final String PREF_FILE_NAME = "sonic.prefs";
	static final String PREF_SAVED_STORAGE_PATH = "sonic.pref.storage.path";

	/**
	 * Returns the base path ending in a separator. The chosen root is saved in preferences, and
	 * once saved it is the only candidate: if it fails the test, this throws instead of searching
	 * again.
	 */
	public static String getStorageDirectory(Context context) throws StorageException {
		//  If storage path is already defined, then reuse it
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);		
		String saved = prefs.getString(PREF_SAVED_STORAGE_PATH, "");
		if (saved != null && !saved.trim().isEmpty()) {
			String savedStoragePath = completeBasePath(context, saved);
			if(testStorageDirectory(savedStoragePath, false))
				return savedStoragePath;
			else
				throw new StorageException(getNoStorageAvailableError(context));
		}

		//  If not, try and find a location
		String storageDir = null;
		try {
			final List<String> storagePaths = getStorageDirectories(context);
			for(String curr: storagePaths) {
				try {
					File storage = new File(completeBasePath(context, curr));
					if(!storage.exists()) {
						if(!storage.mkdirs()) {
							Log.v(TAG, "Failed to create directory: " + storage.getAbsolutePath());
							continue;
						}
					}
					// .nomedia keeps the media scanner from indexing files in this directory.
					File check = new File(storage, ".nomedia");
					if(!check.exists()) {
						if(!check.createNewFile())
							continue;
					}
					storageDir = curr;
					break;
				} catch(Exception e) {
					Log.d(TAG, "Failed to check: " + curr, e);
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Failed to get available options");
		}

		//  If still not available, give up
		if(storageDir == null)
			throw new StorageException(getNoStorageAvailableError(context));

		SharedPreferences.Editor ed = prefs.edit();
		// Stores the root, not the completed base path. completeBasePath is applied again on every
		// read.
		ed.putString(PREF_SAVED_STORAGE_PATH, storageDir);
		ed.commit();

		Log.d(TAG, "Storage Root Directory = " + storageDir);
		return completeBasePath(context, storageDir);
	}

	public static String getBundleDirectory(Context context) throws StorageException {
		//  Obtain the base Sonic Path
		String baseDir = getStorageDirectory(context);

		//  Guarantee that the Bundle path exists
		File bundle = new File(baseDir, BUNDLE_STORAGE_DIRECTORY);
		if(!bundle.exists())
			if(!bundle.mkdir())
				throw new StorageException("Failed to create bundle directory: " + bundle.getAbsolutePath());

		return bundle.getAbsolutePath();
	}

	public static String getTempStorageDirectory(Context context) throws StorageException {
		//  Temp files are placed under the Sonic storage hierarchy
		File tempDir = new File(getStorageDirectory(context) + "temp");
		if (!tempDir.exists()) tempDir.mkdirs();
		
		Log.d(TAG, "Temp directory = " + tempDir.getAbsolutePath());
		return tempDir.getAbsolutePath() + "/";
	}

	public static void recursiveFileDelete(File toDelete) {
		if(!toDelete.exists())
			return;

		Log.v(TAG, "Deleting Directory: " + toDelete.getAbsolutePath());

		//  If this is not a directory, just delete it
		if(!toDelete.isDirectory()) {
			toDelete.delete();
			return;
		}

		//  Iterate and delete contents
		File[] children = toDelete.listFiles();
		// Children go first because File.delete fails on a non-empty directory.
		for(File curr : children)
			recursiveFileDelete(curr);

		//  Now delete the directory itself
		toDelete.delete();
	}
}
