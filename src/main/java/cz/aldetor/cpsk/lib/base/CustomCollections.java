package cz.aldetor.cpsk.lib.base;

import app.container.ExtendedCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Caches of the app.
 */
public class CustomCollections
{
	/**
	 * A cache that holds its values weakly: a value the app no longer uses may be collected, and
	 * its key then reads as missing.
	 */
	public static class CacheWeakRef<K, V> implements ExtendedCache
	{
		private final HashMap<Object, WeakReference<Object>> map = new HashMap<Object, WeakReference<Object>>();

		@Override
		public Object get(Object key)
		{
			WeakReference<Object> ref = map.get(key);
			Object value = ref != null ? ref.get() : null;
			if (ref != null && value == null)
			{
				map.remove(key);
			}
			return value;
		}

		@Override
		public boolean containsKey(Object key)
		{
			return get(key) != null;
		}

		@Override
		public void put(Object key, Object value)
		{
			map.put(key, new WeakReference<Object>(value));
		}

		@Override
		public void clear()
		{
			map.clear();
		}

		/** The values still held, in no particular order. */
		@Override
		public List generateAll()
		{
			ArrayList<Object> values = new ArrayList<Object>();
			for (WeakReference<Object> ref : map.values())
			{
				Object value = ref.get();
				if (value != null)
				{
					values.add(value);
				}
			}
			return values;
		}

		@Override
		public int size()
		{
			return generateAll().size();
		}

		@Override
		public Object remove(Object key)
		{
			WeakReference<Object> ref = map.remove(key);
			return ref != null ? ref.get() : null;
		}

		/** A view of this cache whose every call holds the view's lock. */
		public ExtendedCache getSynchronizedCache()
		{
			final CacheWeakRef<K, V> cache = this;
			return new ExtendedCache()
			{
				@Override
				public synchronized Object get(Object key)
				{
					return cache.get(key);
				}

				@Override
				public synchronized boolean containsKey(Object key)
				{
					return cache.containsKey(key);
				}

				@Override
				public synchronized void put(Object key, Object value)
				{
					cache.put(key, value);
				}

				@Override
				public synchronized void clear()
				{
					cache.clear();
				}

				@Override
				public synchronized List generateAll()
				{
					return cache.generateAll();
				}

				@Override
				public synchronized int size()
				{
					return cache.size();
				}

				@Override
				public synchronized Object remove(Object key)
				{
					return cache.remove(key);
				}
			};
		}
	}
}
