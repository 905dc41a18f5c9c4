/*
 * Minimal contract for a request: an integer code identifying its kind, plus the Context it runs
 * with.
 */
package com.aldavio.sdk.core.internal.tasks;

import android.content.Context;

public interface Task {
	public int getRequestCode();
	public Context getContext();
}
