/*
 * Copies every entry of a zip archive into a target folder, either keeping each entry's sub-path
 * or flattening all files into the folder itself, and either replacing or keeping files that
 * already exist. The boolean overload calls the counting overload with no listener. The counting
 * overload opens the archive as a ZipFile only to read its entry count, then streams the entries
 * with a ZipInputStream and reports progress to an optional listener. It returns that count, or 0
 * when an exception is thrown or fewer entries were processed than the archive holds.
 */
package com.aldavio.sdk.core.internal.helpers;

import com.aldavio.sdk.core.internal.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipHelper {
	
	private final static String TAG = "ZipHelper";
	
	/**
	 * unzipFileEntryCount is called once, before any entry is read, with the archive's entry
	 * count; unzipFileEntryComplete is called after each counted entry with the running count and
	 * that total.
	 */
	public interface UnzipProgressListener
	{
		public void unzipFileEntryCount(int fileCount);
		public void unzipFileEntryComplete(int fileCount, int totalFileCount);
	}

	// entry paths are split on the forward slash, not File.separator
	
	public static boolean extractZipFile(File zipFile, File dataFolder, boolean keepFileStructure, boolean overwrite)
	{
		// An empty archive also yields 0 here, so this returns false for it as well as for a
		// failed extraction.
		return extractZipFile(zipFile, dataFolder, keepFileStructure, overwrite, null) > 0;
	}
	
	/**
	 * Returns 0 without reading anything when the archive file is missing or the data folder
	 * neither exists nor can be created.
	 */
	public static int extractZipFile(File zipFile, File dataFolder, boolean keepFileStructure, boolean overwrite, UnzipProgressListener listener)
	{
		// check zip file
		// check data folder
		if (!zipFile.exists() || (!dataFolder.exists() && !dataFolder.mkdirs())) return 0;
		
		FileOutputStream fos = null;
		ZipInputStream zis = null;
		FileInputStream fis = null;
		
		int fileCount = 0;
		int unzipCount = 0;
		
		try
		{
			ZipFile file = new ZipFile(zipFile);
			// The count includes directory entries, and the loop below counts them too, so the
			// final comparison matches only when every entry was processed.
			fileCount = file.size(); 
			file.close();
			Log.v(TAG, "Unzipping " + zipFile.getAbsolutePath() + " with " + fileCount);
			
			if (listener != null) listener.unzipFileEntryCount(fileCount);
			
            fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(fis);
            ZipEntry entry = null;
			
			// The 20480-byte buffer is reused for every entry.
			byte[] buffer = new byte[5 * 4096];
            
            // while there are more files to extract
            while ((entry = zis.getNextEntry()) != null)
            {
            	String filename = entry.getName();
            	
        		// without keepFileStructure files are flattened into the data folder
            	if (!keepFileStructure && !entry.isDirectory() && filename.indexOf("/") >= 0)
            	{
            		// For example "a/b/c.txt" becomes "c.txt", so entries with the same last name
            		// in different folders land on the same file and the overwrite flag decides
            		// what happens to the later one.
            		filename = filename.substring(filename.lastIndexOf("/")+1);
            	}
            	
            	File destination = new File(dataFolder.getAbsolutePath() + "/" + filename);
            	
            	// refuse entries that would land outside the data folder
            	String rootPath = dataFolder.getCanonicalPath();
            	// Canonical paths resolve ".." and symbolic links: an entry "../x.txt" resolves to
            	// the parent of the data folder and fails the check, and the thrown IOException
            	// lands in the catch below, so the method returns 0.
            	String destinationPath = destination.getCanonicalPath();
            	// Appending the separator keeps a sibling such as "data2" from passing as inside
            	// "data".
            	if (!destinationPath.equals(rootPath) && !destinationPath.startsWith(rootPath + File.separator))
            	{
            		throw new IOException("Zip entry outside target folder: " + filename);
            	}
            	
            	// Only needed when sub-paths are kept; flattened files go straight into the data
            	// folder, which already exists.
            	if (keepFileStructure && !destination.getParentFile().exists()) destination.getParentFile().mkdirs();
            	
            	// if entry is a directory
            	if (entry.isDirectory() && keepFileStructure) destination.mkdirs();
            	
                // else file name isnt a directory
            	else if (!entry.isDirectory())
                {
                    // if file exist
                	if (destination.exists())
                    {	
                        // if i want to overwrite
                        if (overwrite)
                        {	
                            // delete the file
                            destination.delete();

                            // create empty file
                            destination.createNewFile();
                        }                                               
                        else // no overwrite and file already exists, lets skip it
                        {
                        	// A skipped file is not counted, so with overwrite off and any file
                        	// already present the final check fails and the method returns 0.
                        	continue;
                        }
                    }
	            	// file doesnt exist
                    else
                    {
                        // create empty file
                        destination.createNewFile();
                    }
                	
                    int count;
                    // The stream is kept in the method-wide variable so the outer finally can
                    // close it if an exception is thrown while it is open.
                    fos = new FileOutputStream(destination);
                    
                    try
                    {
                        // ZipInputStream.read stops at the end of the current entry, so this loop
                        // copies exactly one entry's data.
                        while ((count = zis.read(buffer, 0, buffer.length)) > 0)
                        {
                            fos.write(buffer, 0, count);
                        }
                        fos.flush();
                    }
                    finally
                    {
                    	IOHelper.close(fos);
                    }
                    Log.v(TAG, "zip entry name = " + filename + ", target file = " + destination.getAbsolutePath());

                }
                
                // Directory entries reach this line whether or not a folder was created for them,
                // so they count toward the total.
                unzipCount++;
                if (listener != null) listener.unzipFileEntryComplete(unzipCount, fileCount);
            }
		}
		catch (Exception e)
		{
			Log.d(TAG, "Error extracting zip file: " + zipFile.getAbsolutePath(), e);
			// Reset so the count check below fails and 0 is returned, unless the archive had no
			// entries.
			unzipCount = 0;
		}
		finally
		{
			IOHelper.close(zis);
			IOHelper.close(fis);
			IOHelper.close(fos);
		}
		
		if (unzipCount != fileCount)
		{
			Log.d(TAG, String.format("Corrupt file, unzip count (%d) does not equal unzipped count (%d)", fileCount, unzipCount));
			return 0;
		}

		return fileCount;
	}

}
