package cz.aldetor.cpsk.common;

/**
 * Keys of MapPinFactory's cache of drawn marker icons.
 */
public final class MapPinCache
{
	private MapPinCache()
	{
	}

	/**
	 * A marker icon: its kind (0 for the map pins), ring colour and style; equal keys share one
	 * drawn icon.
	 */
	public static final class MapPinKey
	{
		public final int kind;
		public final int color;
		public final int style;

		public MapPinKey(int kind, int color, int style)
		{
			this.kind = kind;
			this.color = color;
			this.style = style;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (!(o instanceof MapPinKey))
			{
				return false;
			}
			MapPinKey other = (MapPinKey) o;
			return kind == other.kind && color == other.color && style == other.style;
		}

		@Override
		public int hashCode()
		{
			return (kind * 31 + color) * 31 + style;
		}
	}
}
