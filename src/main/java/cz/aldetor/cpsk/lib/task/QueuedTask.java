package cz.aldetor.cpsk.lib.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import android.util.Log;

/**
 * One run of a task parameter. It computes the result on an executor thread and hands it to its
 * listener on the main thread, unless it was canceled first.
 */
public class QueuedTask implements Runnable, TaskContext {
	public interface Listener {
		void onQueuedTaskDone(QueuedTask task, TaskResult result);
	}

	public final String tag;
	public final TaskRequest.ITaskParam param;
	public final TaskRequest.TaskPostBody environment;
	public final Listener listener;
	public final Bundle processBundle = new Bundle();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean canceled = false;
	private Runnable onFinished;

	public QueuedTask(String tag, TaskRequest.ITaskParam param, TaskRequest.TaskPostBody environment, Listener listener) {
		this.tag = tag;
		this.param = param;
		this.environment = environment;
		this.listener = listener;
	}

	public static void cancel(QueuedTask task) {
		task.canceled = true;
	}

	/**
	 * Set by the runner: what to do on the executor thread once this run has ended.
	 */
	public void setOnFinished(Runnable onFinished) {
		this.onFinished = onFinished;
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void onTaskProgress(int progress, String step) {
		processBundle.putInt("PROCESS_BUNDLE_PROGRESS", progress);
	}

	@Override
	public Bundle getProcessBundle() {
		return processBundle;
	}

	@Override
	public void run() {
		try {
			if (canceled) {
				return;
			}
			TaskResult result;
			try {
				result = param.createResultUncached(environment, this);
			} catch (TaskErrors.TaskException e) {
				result = param.createErrorResult(environment, this, e.getTaskError());
			} catch (RuntimeException e) {
				Log.e("QueuedTask", "task " + tag + " failed", e);
				result = param.createErrorResult(environment, this, TaskErrors.BaseError.ERR_UNKNOWN_ERROR);
			}
			final TaskResult finalResult = result;
			if (!canceled && finalResult != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!canceled) {
							listener.onQueuedTaskDone(QueuedTask.this, finalResult);
						}
					}
				});
			}
		} finally {
			if (onFinished != null) {
				onFinished.run();
			}
		}
	}
}
