/*
 * Callback that builds a result with a native disposer and may throw a TaskException.
 */
package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.lib.task.TaskErrors;

public interface DisposerTask {
    Object execute(CppNatObjects.CppDisposer disposer) throws TaskErrors.TaskException;
}
