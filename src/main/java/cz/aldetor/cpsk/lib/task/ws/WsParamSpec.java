/*
 * Extends the task contract with a factory for error results and the name of the request's HTTP
 * method.
 */
package cz.aldetor.cpsk.lib.task.ws;

import cz.aldetor.cpsk.lib.task.Task2;
import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskSpec;

public interface WsParamSpec extends TaskSpec {
    WsResult createErrorResult(Task2 task, TaskContext context, TaskErrors.ITaskError error);

    String getHttpMethod();
}
