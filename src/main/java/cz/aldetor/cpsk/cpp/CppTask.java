package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.lib.task.ITask;

/**
 * Adds nothing to ITask; it only tags a task type.
 */
public interface CppTask extends ITask {
}
