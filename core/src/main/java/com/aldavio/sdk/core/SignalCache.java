/*
 * Abstract entry point to the SDK's file cache, where get() returns the internal singleton. Cache
 * lookups report their outcome through CacheCallback, passing either the local file or a failure
 * message and exception for the requested resource.
 */
package com.aldavio.sdk.core;

import com.aldavio.sdk.core.internal.cache.SignalCacheInternal;
import com.aldavio.sdk.core.objects.SignalActivation;

import java.io.File;

public abstract class SignalCache {

    public interface CacheCallback {
        void onFileFailed( String resource, String message, Exception exception );
        void onFileAvailable( String resource, File file );
    }

    public interface OperationCallback
    {
        void operationComplete();
    }

    public static final SignalCache get() {
        return SignalCacheInternal.getInternal();
    }

    public abstract void reset();

    public abstract String getCacheArchivePath( String path );
    public abstract boolean cacheFileExists( String remoteUrl );

    /**
     * The default answer is false and the callback is never invoked; subclasses may override this.
     */
    public boolean isContentNotLoaded( SignalActivation activation, CacheCallback callback ) {
        return false;
    }

    public abstract File getCacheFile( String url, CacheCallback callback );

}
