package cz.aldetor.cpsk.lib.task;

/**
 * Base of the parameters written as TaskSpec: the task runner calls them through the
 * TaskParam methods below, with the session (a Task2) and the run's context (a TaskContext).
 */
public abstract class TaskBase extends TaskCommon.TaskParam implements TaskSpec {
	@Override
	public String getSerialExecutionKey(TaskRequest.TaskPostBody context) {
		return getSerialExecutionKey((Task2) context);
	}

	@Override
	public TaskResult createResultUncached(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) {
		return createResultUncached((Task2) context, (TaskContext) requestContext);
	}

	@Override
	public TaskResult createErrorResult(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error) {
		return createErrorResult((Task2) context, (TaskContext) requestContext, (TaskErrors.ITaskError) error);
	}
}
