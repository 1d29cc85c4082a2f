package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;

/** Runs work on the open data file, serialized with the other work of the engine. */
public interface CppFileExecutor
{
	public <TRet> TRet execute(TaskRequest.TaskRequestContext c3, CppCommon.CppDataFileCallback<TRet> callback)
			throws TaskErrors.TaskException;
}
