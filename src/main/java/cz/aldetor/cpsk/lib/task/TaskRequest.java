package cz.aldetor.cpsk.lib.task;

import android.content.Context;
import android.os.Bundle;

import cz.aldetor.cpsk.lib.base.ApiBase;

/**
 * The pieces a task is made of: the environment it runs in (TaskPostBody, the app session), the
 * context of one run (TaskRequestContext), its parameter and its result.
 */
public class TaskRequest {
	/**
	 * The environment every task receives: the app session.
	 */
	public interface TaskPostBody {
		Context getContext();

		String getLang();

		String getAppVersion();
	}

	/**
	 * The context of one running task: cancellation, progress and a bundle for values the run
	 * publishes.
	 */
	public interface TaskRequestContext {
		boolean isCanceled();

		/**
		 * Progress in hundredths of a percent (0 to 10000), with a description of the step.
		 */
		void onTaskProgress(int progress, String step);

		Bundle getProcessBundle();
	}

	/**
	 * A task parameter: it computes its result off the main thread, in createResultUncached.
	 * Parameters with the same serial execution key run one after another; null runs at once.
	 */
	public interface ITaskParam extends ApiBase.IApiParcelable {
		String getSerialExecutionKey(TaskPostBody context);

		TaskResult createResultUncached(TaskPostBody context, TaskRequestContext requestContext) throws TaskErrors.TaskException;

		TaskResult createErrorResult(TaskPostBody context, TaskRequestContext requestContext, TaskErrors.TaskError error);
	}

	public interface ITaskResult extends TaskResult {
	}
}
