package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.lib.task.TaskErrors;

import java.util.ArrayList;

/**
 * Native objects and their release.
 */
public class CppNatObjects
{
	/** A native object that must be disposed. */
	public static interface CppDisposable extends NativeHandle
	{
	}

	/** Work that registers the native objects it creates with the disposer. */
	public static interface CppDisposerCallback<TRet>
	{
		public TRet run(CppDisposer disposer) throws TaskErrors.TaskException;
	}

	/**
	 * Collects native objects and disposes them, last added first, when the work run by runThrows
	 * ends, also when it throws.
	 */
	public static class CppDisposer
	{
		private final ArrayList<NativeHandle> objects = new ArrayList<NativeHandle>();

		/** Registers the object and returns its pointer. */
		public long addP(NativeHandle obj)
		{
			objects.add(obj);
			return obj.getPointer();
		}

		public void disposeAll()
		{
			for (int i = objects.size() - 1; i >= 0; i--)
			{
				objects.get(i).dispose();
			}
			objects.clear();
		}

		public static <TRet> TRet runThrows(CppDisposerCallback<TRet> callback) throws TaskErrors.TaskException
		{
			CppDisposer d = new CppDisposer();
			try
			{
				return callback.run(d);
			} finally
			{
				d.disposeAll();
			}
		}

		public static Object runThrows(DisposerTask task) throws TaskErrors.TaskException
		{
			CppDisposer d = new CppDisposer();
			try
			{
				return task.execute(d);
			} finally
			{
				d.disposeAll();
			}
		}
	}
}
