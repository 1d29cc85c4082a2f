package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.lib.location.LocPoint;

/**
 * Conversions of strings and location points between Java and the native engine. Native strings
 * and points are handles; the ones that Java creates are disposed through the returned
 * NativeHandle, the ones that the engine returns through getFromCpp with dispose set.
 */
public class CppUtils
{
	/** Strings. */
	public static class CppStringUtils
	{
		/** Creates a native copy of s (a null s gives pointer 0). */
		public static NativeHandle create(String s)
		{
			return new NativeResource(nativeCreate(s), true)
			{
				@Override
				public void doDispose()
				{
					nativeDispose(getPointer());
				}
			};
		}

		/** Reads a native string; pointer 0 gives "". With dispose the native string is freed. */
		public static String getFromCpp(long ptr, boolean dispose)
		{
			if (ptr == 0)
			{
				return "";
			}
			String ret = nativeGet(ptr);
			if (dispose)
			{
				nativeDispose(ptr);
			}
			return ret;
		}

		private static native long nativeCreate(String s);

		private static native String nativeGet(long ptr);

		private static native void nativeDispose(long ptr);
	}

	/** Location points; the engine keeps latitude and longitude in microdegrees. */
	public static class CppLocationUtils
	{
		public static NativeHandle createCppLocPoint(LocPoint p)
		{
			return new NativeResource(nativeCreate((int)Math.round(p.getLatitude() * 1e6), (int)Math.round(p.getLongitude() * 1e6)), true)
			{
				@Override
				public void doDispose()
				{
					nativeDispose(getPointer());
				}
			};
		}

		/** Reads a native point; with dispose the native point is freed. */
		public static LocPoint getLocPointFromCpp(long ptr, boolean dispose)
		{
			LocPoint ret = new LocPoint(nativeGetX(ptr) / 1e6, nativeGetY(ptr) / 1e6);
			if (dispose)
			{
				nativeDispose(ptr);
			}
			return ret;
		}

		private static native long nativeCreate(int x, int y);

		private static native int nativeGetX(long ptr);

		private static native int nativeGetY(long ptr);

		private static native void nativeDispose(long ptr);
	}
}
