package cz.aldetor.cpsk.lib.task;

/**
 * The task environment (the app session) under the name its callers use.
 */
public interface ITask extends TaskRequest.TaskPostBody {
}
