/*
 * Resets the sdk's static state between Robolectric tests in an order that matters. First it waits
 * for running work. Then it stops the content cache's executor, delivers what is left on the main
 * looper and drops the cache singleton. Only after that is the SignalInternal singleton shut down
 * and dropped. The static fields are reached by reflection. Finally the root filesystem is given
 * free space.
 */
package com.aldavio.sdk.core;

import android.os.AsyncTask;

import com.aldavio.sdk.core.internal.SignalInternal;
import com.aldavio.sdk.core.internal.cache.SignalCacheInternal;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Gives each test a fresh sdk singleton (and content cache), as a new process would. */
public class SdkTestSupport {
    public static void resetSdk() throws Exception {
        // the previous test's requests finish; what they post for its sdk, whose host is gone, is dropped
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Polls up to 200 times at 50 ms, about 10 s, and stops early once no AsyncTask thread is
        // active.
        for (int i = 0; i < 200 && requests.getActiveCount() > 0; i++) Thread.sleep(50);
        // the cache's downloads finish and deliver first, so no late result meets a cleared singleton
        Field cache = SignalCacheInternal.class.getDeclaredField("gInstance");
        cache.setAccessible(true);
        SignalCacheInternal oldCache = (SignalCacheInternal) cache.get(null);
        if (oldCache != null) {
            Field executor = SignalCacheInternal.class.getDeclaredField("mExecutor");
            executor.setAccessible(true);
            ExecutorService pool = (ExecutorService) executor.get(oldCache);
            // shutdown accepts no new downloads but lets queued ones finish; awaitTermination then
            // waits up to 10 s.
            pool.shutdown();
            pool.awaitTermination(10, TimeUnit.SECONDS);
        }
        // A message left from the earlier test may throw while the looper is idled; the loop idles
        // again so the later messages still run, and gives up after 10 throws.
        for (int i = 0; i < 10; i++) {
            try {
                ShadowLooper.idleMainLooper();
                break;
            } catch (RuntimeException leftOver) {
            }
        }
        cache.set(null, null);

        Field instance = SignalInternal.class.getDeclaredField("gInstance");
        instance.setAccessible(true);
        SignalInternal old = (SignalInternal) instance.get(null);
        // Only an instance that holds a context is shut down; one that never got a context is
        // simply dropped.
        if (old != null && old.getContext() != null) {
            old.shutdownInternal();
        }
        instance.set(null, null);

        // Robolectric reports no storage space unless told; the cache wants 50 MB to pick its directory
        ShadowStatFs.registerStats("/", 100_000, 100_000, 100_000);
    }
}
