/*
 * Wraps a LocPoint with the time, accuracy and provider of a location fix, built from an Android
 * Location or read back from saved data.
 */
package cz.aldetor.cpsk.lib.location;

import android.location.Location;

import app.container.ApiDataOutput;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;

/**
 * A location fix: the point, its time (ms since the epoch), its accuracy in metres and the
 * provider that gave it. INVALID stands for no fix.
 */
public class LocPointEx extends ApiBase.ApiParcelable
{
	/**
	 * The no-fix value uses time 0, the largest float as accuracy and an empty provider, the same
	 * fallbacks fromLocation uses for missing fields.
	 */
	public static final LocPointEx INVALID = new LocPointEx(LocPoint.INVALID, 0L, Float.MAX_VALUE, "");

	public static final ApiBase.ApiCreator<LocPointEx> CREATOR = new ApiBase.ApiCreator<LocPointEx>()
	{
		@Override
		public LocPointEx create(ApiDataIO.ApiDataReader reader)
		{
			return new LocPointEx(reader);
		}

		@Override
		public LocPointEx[] newArray(int size)
		{
			return new LocPointEx[size];
		}
	};

	public final LocPoint point;
	public final long time;
	public final float accuracy;
	public final String provider;

	public LocPointEx(LocPoint point, long time, float accuracy, String provider)
	{
		this.point = point;
		this.time = time;
		this.accuracy = accuracy;
		this.provider = provider;
	}

	/**
	 * Fields are read in the order save writes them: point, time, accuracy, provider.
	 */
	public LocPointEx(ApiDataIO.ApiDataReader reader)
	{
		this.point = reader.readObject(LocPoint.CREATOR);
		this.time = reader.readLong();
		this.accuracy = reader.readFloat();
		this.provider = reader.readString();
	}

	/** The fix of an Android location; INVALID for none. */
	public static LocPointEx fromLocation(Location location)
	{
		if (location == null)
		{
			return INVALID;
		}
		// A location without accuracy gets the largest float, so it compares as the worst possible
		// fix. A null provider becomes an empty string so save always writes a string.
		return new LocPointEx(new LocPoint(location.getLatitude(), location.getLongitude()), location.getTime(),
				location.hasAccuracy() ? location.getAccuracy() : Float.MAX_VALUE,
				location.getProvider() == null ? "" : location.getProvider());
	}

	@Override
	public void save(ApiDataOutput out, int flags)
	{
		out.write(point, flags);
		out.write(time);
		out.write(accuracy);
		out.write(provider);
	}

	@Override
	public String toString()
	{
		return "LocPointEx{" + point + ", time=" + time + ", accuracy=" + accuracy + ", provider=" + provider + "}";
	}
}
