/*
 * Downloads one URL for the cache on a pool thread and reports back through
 * SignalCacheInternal.onWorkerResult. Bytes stream into a uniquely named temp file in the cache
 * directory. A .zip is then unpacked into the archive path and a success.json marker is written;
 * only after that is the temp file copied to the final cache file. Both success and any exception
 * lead to one onWorkerResult call, and the temp file is deleted in both cases.
 */
package com.aldavio.sdk.core.internal.cache;

import com.aldavio.sdk.core.internal.helpers.IOHelper;
import com.aldavio.sdk.core.internal.helpers.ZipHelper;
import com.aldavio.sdk.core.internal.util.FileUtility;
import com.aldavio.sdk.core.internal.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

public class SignalCacheWorker implements Runnable {

    private static final String TAG = "SignalCacheWorker";

    private String mURL;

    private File mFile;

    private String mCacheDir;

    private SignalCacheInternal mCache;

    private boolean mArchive;


    protected SignalCacheWorker(SignalCacheInternal cache, String url, File file, String cacheDir) {
        this.mURL = url;
        this.mCache = cache;
        this.mFile = file;
        this.mCacheDir = cacheDir;
        this.mArchive = url.endsWith(".zip");
    }

    public void run() {

        File tempTarget = null;
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            // A random name keeps parallel workers from sharing a temp file, and the final cache
            // name only appears once the whole download has been written.
            tempTarget = new File(mCacheDir + File.separator + ".temp_" + UUID.randomUUID());
            is = new URL(mURL).openConnection().getInputStream();
            byte[] buffer = new byte[8192];
            int bytes;
            while ((bytes = is.read(buffer)) > -1) {
                // The output file is opened lazily on the first chunk read.
                if (fos == null) {
                    fos = new FileOutputStream(tempTarget);
                }
                fos.write(buffer, 0, bytes);
            }
            is.close();
            fos.close();
            fos = null;

            // unzip
            if (mArchive) {
                String cachePath = mCache.getCacheArchivePath(mFile);
                Log.v(TAG,"Unpacking "+mURL+" to "+cachePath);
                File dir = new File(cachePath);
                if (!ZipHelper.extractZipFile(tempTarget, dir, true, true)) {
                    throw new IOException("Failed to unpack: "+mURL);
                }
                // The marker is written last, so doesCacheExist reports the archive only after
                // extraction has succeeded.
                File success = new File(dir, SignalCacheInternal.SUCCESS_FILE_NAME);
                FileWriter fw = null;
                try {
                    success.createNewFile();
                    fw = new FileWriter(success);
                    fw.write("{timestamp: "+System.currentTimeMillis()+"}");
                }
                finally {
                    if (fw != null) {
                        try {
                            fw.close();
                        } catch (Exception e) {}
                    }
                }
            }

            // The copy comes after unpacking, so for archives cacheFileExists turns true only once
            // the marker already exists.
            FileUtility.copyFile(tempTarget, mFile);

            mCache.onWorkerResult(mURL, mFile, true, null);

        } catch (Exception e) {
            Log.i(TAG, "Failed to download file for cache url="+mURL, e);
            mCache.onWorkerResult(mURL, mFile, false, e);
        } finally {
            IOHelper.close(is);
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    // do nothing
                }
            }
            if (tempTarget != null) {
                tempTarget.delete();
            }
        }
    }

}
