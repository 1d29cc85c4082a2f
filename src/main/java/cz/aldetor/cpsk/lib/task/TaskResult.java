package cz.aldetor.cpsk.lib.task;

import cz.aldetor.cpsk.lib.base.ApiBase;

/**
 * The result of a task, handed to TaskCompletionListener.onTaskCompleted on the main thread.
 */
public interface TaskResult extends ApiBase.IApiParcelable {
	TaskRequest.ITaskParam getParam();

	TaskErrors.TaskError getError();

	/**
	 * True when the error is ERR_OK.
	 */
	boolean isValidResult();

	boolean isCacheableResult();

	boolean canUseCachedResultNow();

	boolean isFromCache();

	void setFromCache(boolean fromCache);
}
