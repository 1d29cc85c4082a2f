package cz.aldetor.cpsk.lib.task;

/**
 * The environment that runs tasks: the app session, with its result cache.
 */
public interface TaskEnvironment extends Task, Task2, ITask {
	TaskCommon.TaskCache getCache();
}
