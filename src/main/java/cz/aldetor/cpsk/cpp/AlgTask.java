/*
 * Callback run on a prepared timetable algorithm, returning any result or throwing a
 * TaskException.
 */
package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.lib.task.TaskErrors;

public interface AlgTask {
    Object runWithAlg(CppTtAlg alg) throws TaskErrors.TaskException;
}
