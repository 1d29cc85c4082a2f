package cz.aldetor.cpsk.lib.task;

/**
 * The context of one running task under the name its callers use.
 */
public interface TaskContext extends TaskRequest.TaskRequestContext {
}
