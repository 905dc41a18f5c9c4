package com.aldavio.sdk.core;

import com.aldavio.sdk.core.internal.SignalInternal;

import java.lang.reflect.Field;

/** Gives each test a fresh sdk singleton, as a new process would. */
public class SdkTestSupport {
    public static void resetSdk() throws Exception {
        Field instance = SignalInternal.class.getDeclaredField("gInstance");
        instance.setAccessible(true);
        SignalInternal old = (SignalInternal) instance.get(null);
        if (old != null && old.getContext() != null) {
            old.shutdownInternal();
        }
        instance.set(null, null);
    }
}
