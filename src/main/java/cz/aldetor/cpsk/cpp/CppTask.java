package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.lib.task.ITask;

/**
 * The session as the context of the cpp tasks: its executor runs work on the open data file.
 */
public interface CppTask extends ITask, CppCommon.CppTaskContext {
}
