/*
 * Keeps a process-wide file cache of downloaded content keyed by URL. Each URL maps to a file in
 * the bundle directory named by its Base64-encoded form, and .zip URLs are also unpacked into a
 * sibling .unpack/ directory. getCacheFile returns a cached file at once; otherwise it registers
 * the caller's callback and starts one SignalCacheWorker per URL on a five-thread pool.
 * onWorkerResult hands the outcome back on the main looper, where the registered callbacks run.
 * downloadContent adds operations on top, which count the URLs still pending for one content item
 * and fire its OperationCallback when none remain.
 */
package com.aldavio.sdk.core.internal.cache;

import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.util.SparseArray;

import com.aldavio.sdk.core.SignalCache;
import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.helpers.Base64;
import com.aldavio.sdk.core.internal.util.FileUtility;
import com.aldavio.sdk.core.internal.util.Log;
import com.aldavio.sdk.core.internal.util.StorageUtil;
import com.aldavio.sdk.core.objects.SignalActivationRule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalCacheInternal extends SignalCache{

    /**
     * Static singleton instance
     */
    private static volatile SignalCacheInternal gInstance;

    private static final String TAG = "SignalCache";

    private static final int MAX_CACHE_WORKERS = 5;

    public static final String SUCCESS_FILE_NAME = "success.json";

    private String mCacheDir;

    private static final Object lockObject = new Object();

    private Handler mMainHandler;

    private ExecutorService mExecutor;

    private Map<String, List<SignalCache.CacheCallback>> mCallbackMap = new Hashtable<>();

    private Map<String, SignalCacheWorker> mWorkerMap = new Hashtable<>();

    private Map<String, List<Integer>> mOperationsForUrlMap = new HashMap<>();

    private SparseArray<List<String>> mUrlsForOperationMap = new SparseArray<>();

    private SparseArray<OperationCallback> mOperationCallbacks = new SparseArray<>();

    /**
     * Id assigned to the next download operation.
     */
    private int lastOperationId = 0;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the class lock stops two threads from both
     * constructing one.
     */
    public static SignalCacheInternal getInternal() {
        if (gInstance == null) {

            synchronized (SignalCacheInternal.class) {
                if (gInstance == null) {
                    gInstance = new SignalCacheInternal();
                }
            }

        }
        return gInstance;
    }

    /**
     * The match is case-sensitive and must be at the very end, so "a.JPG" or a URL with a query
     * string after the extension is not treated as cacheable.
     */
    public static boolean isSupportedFileForCaching(String url) {
        return (url.endsWith(".jpeg") || url.endsWith(".jpg") || url.endsWith(".gif") || url.endsWith(".png"));
    }

    private SignalCacheInternal() {
        Log.d(TAG, "SignalCache() ");

        // Worker results are delivered on the main looper
        mMainHandler = new Handler(Looper.getMainLooper());

        // At most MAX_CACHE_WORKERS (5) downloads run at once; further workers wait in the pool's
        // queue.
        mExecutor = Executors.newFixedThreadPool(MAX_CACHE_WORKERS);

        try {
            mCacheDir = StorageUtil.getBundleDirectory(SignalInternal.getInternal().getContext());
        }
        catch (StorageUtil.StorageException e) {
            Log.d(TAG,"Error occured while getting bundle directory");
        }
    }

    /**
     * Starts background downloads for every cacheable asset of the rules, without tracking when
     * they finish. Rules other than URL_CONTENT and CARD_CONTENT, or with no fields dictionary,
     * are skipped. getString throws JSONException for an absent key, so a missing field only skips
     * that asset. The callback only hears about files that had to be downloaded; files already
     * cached are returned by getCacheFile without a callback.
     */
    public void downloadMultiple(List<SignalActivationRule> rules, CacheCallback callback) {

        for (SignalActivationRule rule : rules) {

            if (!"URL_CONTENT".equals(rule.getContentType()) && !"CARD_CONTENT".equals(rule.getContentType())) {
                continue;
            }

            if (rule.getFieldsDictionary() == null) {
                continue;
            }

            // Download the URL
            String url = null;
            try {
                url = rule.getFieldsDictionary().getString("URL");
                if (url != null) {
                    // Only bundle archives are fetched from the URL field; any other value is
                    // dropped by setting url back to null.
                    if (!url.endsWith(".zip") ) {
                        url = null;
                    }
                }
            }
            catch (JSONException e) {
                // no url
            }

            if (url != null) {
                getCacheFile(url, callback);
            }

            // Download the BG_IMAGE
            try {
                String bgImageUrl = rule.getFieldsDictionary().getString("BG_IMAGE");
                if (bgImageUrl != null) {
                    // BG_IMAGE is fetched whenever it starts with "http", with none of the
                    // URL-pattern or extension checks applied to PICTURE below.
                    if (bgImageUrl.startsWith("http")) {
                        getCacheFile(bgImageUrl, callback);
                    }
                }
            }
            catch (JSONException e) {
                // no bg image
            }

            // Download the PICTURE
            try {
                String pictureUrl = rule.getFieldsDictionary().getString("PICTURE");
                if (pictureUrl != null) {
                    if (Patterns.WEB_URL.matcher(pictureUrl).matches()) {
                        if (isSupportedFileForCaching(pictureUrl)) {
                            getCacheFile(pictureUrl, callback);
                        }
                    }
                }
            }
            catch (JSONException e) {
                // no picture
            }
        }

    }

    /**
     * Does the same as downloadMultiple for a single item, but also reports when every asset of
     * that item is settled. Each asset that getCacheFile cannot return at once is tracked under a
     * fresh operation id. When all assets were already cached, completed runs before this method
     * returns; otherwise completedCacheUrlDownload calls it after the last pending asset finishes.
     * Example: zip cached, picture missing: allFilesAvailable turns false, only the picture URL is
     * tracked, and completed fires when that worker's result arrives.
     */
    public void downloadContent(String contentType, JSONObject contentDictionary,
                                CacheCallback callback, OperationCallback completed){
        if (!"URL_CONTENT".equals(contentType) && !"CARD_CONTENT".equals(contentType)) {
            return;
        }

        if (contentDictionary == null) {
            return;
        }

        // Set this ID to the new job
        int operationId = lastOperationId++;

        String zipUrl = null;
        // read the bundle URL
        try {
            String url = contentDictionary.getString("URL");
            if (url != null) {
                if (url.endsWith(".zip") ) {
                    zipUrl = url;
                }
            }
        }
        catch (JSONException e) {
            // no url
        }

        // Wraps the caller's callback so that every finished download also advances the operation
        // bookkeeping. Failures count as finished, so completion means no asset is still pending,
        // not that all succeeded.
        CacheCallback cb = new CacheCallback() {
            @Override
            public void onFileAvailable(String url, File file) {
                // Pass it through
                if (callback != null) {
                    callback.onFileAvailable(url, file);
                }
                completedCacheUrlDownload(url);
            }

            @Override
            public void onFileFailed(String url, String message, Exception e) {
                // Pass it through
                if (callback != null) {
                    callback.onFileFailed(url, message, e);
                }
                completedCacheUrlDownload(url);
            }
        };

        boolean allFilesAvailable = true;
        // load up the URL (get back a cache file path here)
        if (zipUrl != null) {
            File cacheFile = getCacheFile(zipUrl, cb);
            if (cacheFile == null) {
                allFilesAvailable = false;
            }
            // Add this URL to the operation for tracking
            if (cacheFile == null && completed != null) {
                // Tracking is added after getCacheFile queued the worker. Results are posted to
                // the main looper, so a caller on the main thread cannot receive a result before
                // this registration.
                addCacheUrlForOperation(zipUrl, operationId, completed);
            }
        }

        // get the bg_image
        try {
            String url = contentDictionary.getString("BG_IMAGE");
            if (url != null) {
                if (url.startsWith("http")) {
                    File cacheFile = getCacheFile(url, cb);
                    if (cacheFile == null) {
                        allFilesAvailable = false;
                    }
                    // Add this URL to the operation for tracking
                    if (cacheFile == null && completed != null) {
                        addCacheUrlForOperation(url, operationId, completed);
                    }
                }
            }
        }
        catch (JSONException e) {
            // no bg_image
        }

        // get the picture
        try {
            String url = contentDictionary.getString("PICTURE");
            if (url != null) {
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    if (isSupportedFileForCaching(url)) {
                        File cacheFile = getCacheFile(url, cb);
                        if (cacheFile == null) {
                            allFilesAvailable = false;
                        }
                        // Add this URL to the operation for tracking
                        if (cacheFile == null && completed != null) {
                            addCacheUrlForOperation(url, operationId, completed);
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            // no picture
        }

        // Now that all of our background stuff is done, make sure we call operationComplete if we're all done
        if (completed != null && allFilesAvailable) {
            // Reached here only when no asset needed downloading, including when the dictionary
            // has none of the three fields.
            completed.operationComplete();
        }
    }

    /**
     * Looks only for the plain file named by the encoded URL, creating the cache directory first
     * and throwing RuntimeException if that fails. For .zip URLs this file is the copied archive,
     * which the worker writes only after unpacking and writing the success marker.
     */
    @Override
    public synchronized boolean cacheFileExists(String url) {
        Log.v(TAG, "synchronized cacheFileExists " + Thread.currentThread());
        File cDir = new File(mCacheDir);
        if (!cDir.exists()) {
            boolean cacheDirCreated = cDir.mkdirs();
            if (!cacheDirCreated) {
                throw new RuntimeException("Failed to create cache directory");
            }
        }

        String fileName = Base64.encodeString(url);
        String absolutePath = cDir.getAbsolutePath();
        String cacheFilePath = absolutePath + File.separator + fileName;
        File f = new File(cacheFilePath);
        Log.d(TAG,"Checking for cache file "+f.toString());

        return f.exists();
    }

    /**
     * Returns the cache file when doesCacheExist reports the URL fully cached, without invoking
     * the callback. Otherwise it returns null, and the callback is later told the result through
     * onWorkerResult; concurrent requests for one URL share a single worker. For .zip URLs the
     * returned file is the archive itself, and its contents are under getCacheArchivePath of that
     * file. If anything throws here, f is returned, which is still null if the failure came before
     * the path was built.
     */
    @Override
    public synchronized File getCacheFile(String url, CacheCallback callback) {
        // NEVER hold the lock when making a call that may call back into us
        Log.v(TAG,"synchronized getCacheFile "+Thread.currentThread());
        Log.v(TAG, "getCacheFile()  url=" + url);
        File f = null;
        try {

			/* Create the cache dir */
            File cDir = new File(mCacheDir);
            if (!cDir.exists()) {
                boolean cacheDirCreated = cDir.mkdirs();
                if (!cacheDirCreated) {
                    throw new RuntimeException("Failed to create cache directory");
                }
            }

            /* Create the file */
            String fileName = Base64.encodeString(url);
            String absolutePath = cDir.getAbsolutePath();
            String cacheFilePath = absolutePath + File.separator + fileName;
            f = new File(cacheFilePath);
            Log.d(TAG, "Loading file from cache " + f.toString());

            // If the cache exists, deliver the cached file, otherwise download it in the background and deliver when complete
            if (doesCacheExist(url)) {
                Log.d(TAG,"File already in system, delivering exists at " + f.toString());
                return f;
            }
            else {
                Log.d(TAG, "File doesn't exist yet");



                // Locks are taken as this instance first, then lockObject, the same order
                // onWorkerResult uses, so the two paths cannot deadlock each other.
                synchronized (lockObject) {
                    Log.v(TAG,"synchronized lockObject "+lockObject+" within getCacheFile "+Thread.currentThread());

                    // Register this callback
                    List<CacheCallback> callbacks = mCallbackMap.get(url);
                    // The list is created even when callback is null, so onWorkerResult finds an
                    // entry for every URL whose worker has started.
                    if (callbacks == null) {
                        callbacks = new LinkedList<>();
                        mCallbackMap.put(url, callbacks);
                    }
                    if (callback != null) {
                        callbacks.add(callback);
                    }

                    // Check if a worker is already started
                    SignalCacheWorker worker = mWorkerMap.get(url);
                    // A URL stays in mWorkerMap until its result has been delivered, so a second
                    // request during a download only adds its callback and no duplicate download
                    // starts.
                    if (worker == null) {
                        worker = new SignalCacheWorker(this, url, f, mCacheDir);
                        mWorkerMap.put(url, worker);
                        mExecutor.execute(worker);
                    }

                }
            }

        }
        catch (Exception e) {
            Log.d(TAG,"error downloading file ");
            return f;
        }

        // Not ready yet
        return null;
    }

    /**
     * Records the URL in both directions (URL to operation ids, operation id to pending URLs).
     * Only the first callback registered for an operation is kept. A URL can belong to several
     * operations when different content items share an asset.
     */
    public void addCacheUrlForOperation(String url, int operation, OperationCallback callback) {
        // map url to operation
        List<Integer> operationsForUrl = mOperationsForUrlMap.get(url);
        if (operationsForUrl == null) {
            operationsForUrl = new ArrayList<>();
            mOperationsForUrlMap.put(url,operationsForUrl);
        }
        operationsForUrl.add(operation);
        // map operation to urls
        List<String> urlsForOperation = mUrlsForOperationMap.get(operation);
        if (urlsForOperation == null) {
            urlsForOperation = new ArrayList<>();
            mUrlsForOperationMap.put(operation, urlsForOperation);
        }
        urlsForOperation.add(url);
        // and map operation to callback
        if (mOperationCallbacks.get(operation) == null) {
            if (callback != null) {
                mOperationCallbacks.put(operation, callback);
            }
        }
    }

    /**
     * Called once for each finished download through the wrapper callbacks that downloadContent
     * builds. It removes url from every operation waiting on it, and an operation whose list
     * becomes empty is dropped before its callback runs. The url's own entry is removed at the
     * end, so a later call for the same url does nothing.
     */
    public void completedCacheUrlDownload(String url) {
        List<Integer> operations = mOperationsForUrlMap.get(url);
        if (operations != null) {
            for (Integer operation : operations) {
                List<String> urlsForOperation  = mUrlsForOperationMap.get(operation);
                if (urlsForOperation != null) {
                    urlsForOperation.remove(url);
                    if (urlsForOperation.size() == 0) {
                        // Operation complete! Call it back
                        OperationCallback callback = mOperationCallbacks.get(operation);
                        // Remove it here in case the callback throws!
                        mUrlsForOperationMap.remove(operation);
                        if (callback != null) {
                            mOperationCallbacks.remove(operation);
                            callback.operationComplete();
                        }
                    }
                }
            }
            mOperationsForUrlMap.remove(url);
        }
    }

    private boolean doesCacheExist(String url) {
        String path = Base64.encodeString(url);
        if (url.endsWith("zip")) {
            path = getCacheArchivePath(path);
        }
        File f = new File(this.mCacheDir, path);
        return f.exists() && !url.endsWith("zip") || url.endsWith(".zip") && new File(f, SUCCESS_FILE_NAME).exists();
    }

    public String getCacheArchivePath(File target) {
        return getCacheArchivePath(target.getAbsolutePath());
    }

    @Override
    public String getCacheArchivePath(String path) {
        // Example: "/c/abc" becomes "/c/abc.unpack/", the directory that archive contents are
        // extracted into.
        return path + ".unpack/";
    }

    /**
     * Called on a pool thread by SignalCacheWorker, once per worker. Delivery is posted to the
     * main looper, so every CacheCallback runs on the main thread. The URL's callback list and
     * worker entry are cleared only after all callbacks have run.
     */
    public void onWorkerResult(final String url, final File file, final boolean success, final Exception e) {
        Log.d(TAG,"onWorkerResult() : "+url+" - "+file.getAbsolutePath());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Same lock order as getCacheFile: the instance monitor first, then lockObject.
                synchronized (gInstance) {
                    synchronized (lockObject) {
                        List<CacheCallback> callbacks = mCallbackMap.get(url);
                        for (Iterator<CacheCallback> iter = callbacks.iterator(); iter.hasNext();) {
                            CacheCallback callback = iter.next();
                            if (success) {
                                callback.onFileAvailable(url, file);
                            }
                            else {
                                callback.onFileFailed(url, e.getMessage(), e);
                            }
                        }

                        mCallbackMap.remove(url);
                        mWorkerMap.remove(url);
                    }
                }

            }
        });
    }

    @Override
    public synchronized void reset() {
        Log.v(TAG,"synchronized reset "+Thread.currentThread());
        File cDir = new File(mCacheDir);
        FileUtility.deleteRecursive(cDir);
        cDir.mkdirs();
    }

    /**
     * Waits up to 60 seconds for the cache worker pool to terminate
     */
    public void shutdown() {
        Log.d(TAG, "shutdown() ");
        try {
            if (mExecutor != null) {
                // After this the pool accepts no new workers; queued and running ones are allowed
                // to finish within the wait.
                mExecutor.shutdown();
                mExecutor.awaitTermination(60L, TimeUnit.SECONDS);
            }
        }
        catch (Exception e) {
            Log.d(TAG,"Failed to stop cache worker pool",e);
        }
    }

}
