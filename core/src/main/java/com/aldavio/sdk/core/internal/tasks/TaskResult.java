/*
 * An immutable record of a finished task: the task itself, whether it succeeded, a message, and
 * extra data specific to the task.
 */
package com.aldavio.sdk.core.internal.tasks;

/**
 * Outcome of a task: a status (1 for success, 0 for failure), a message and the task's extra
 * data, handed to {@link HTTPTask.HTTPTaskListener#onTaskComplete}.
 */
public class TaskResult {

	public static final int STATUS_FAILED = 0;
	public static final int STATUS_SUCCESS = 1;

	private Task mTask;
	private int mStatus;
	private String mMessage;
	private Object mExtraInfo;

	public TaskResult(Task task, int status, String message, Object extraInfo) {
		mTask = task;
		mStatus = status;
		mMessage = message;
		mExtraInfo = extraInfo;
	}

	public Task getTask() {
		return mTask;
	}

	public boolean isSuccess() {
		// Any status other than 1 counts as a failure.
		return mStatus == STATUS_SUCCESS;
	}

	public String getMessage() {
		return mMessage;
	}

	public Object getExtraInfo() {
		return mExtraInfo;
	}
}
