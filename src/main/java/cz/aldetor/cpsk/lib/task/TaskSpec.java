package cz.aldetor.cpsk.lib.task;

/**
 * A task parameter written against the session (Task2) and the run's TaskContext.
 */
public interface TaskSpec {
	String getSerialExecutionKey(Task2 task);

	TaskResult createResultUncached(Task2 task, TaskContext context);

	TaskResult createErrorResult(Task2 task, TaskContext context, TaskErrors.ITaskError error);
}
