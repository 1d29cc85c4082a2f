/*
 * Callback that computes a result from the open data file and may throw a TaskException.
 */
package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.lib.task.TaskErrors;

public interface DataFileTask {
    Object runWithDataFile(CppDataFileClasses.CppDataFile dataFile) throws TaskErrors.TaskException;
}
