package cz.aldetor.cpsk.lib.location;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import app.container.ApiDataOutput;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;

/**
 * A point on the map in degrees of latitude and longitude. INVALID (NaN values) stands for a
 * missing point; isZero tells a point that the data left at 0, 0.
 */
public class LocPoint extends ApiBase.ApiParcelable
{
	public static final LocPoint INVALID = new LocPoint(Double.NaN, Double.NaN);

	public static final ApiBase.ApiCreator<LocPoint> CREATOR = new ApiBase.ApiCreator<LocPoint>()
	{
		@Override
		public LocPoint create(ApiDataIO.ApiDataReader reader)
		{
			return new LocPoint(reader);
		}

		@Override
		public LocPoint[] newArray(int size)
		{
			return new LocPoint[size];
		}
	};

	public final double latitude;
	public final double longitude;
	public final LatLng latLng;

	public LocPoint(double latitude, double longitude)
	{
		this.latitude = latitude;
		this.longitude = longitude;
		this.latLng = new LatLng(latitude, longitude);
	}

	public LocPoint(LatLng latLng)
	{
		this(latLng.latitude, latLng.longitude);
	}

	public LocPoint(ApiDataIO.ApiDataReader reader)
	{
		this(reader.readDouble(), reader.readDouble());
	}

	@Override
	public void save(ApiDataOutput out, int flags)
	{
		out.write(latitude);
		out.write(longitude);
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public boolean isValid()
	{
		return latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0;
	}

	public boolean isZero()
	{
		return latitude == 0.0 && longitude == 0.0;
	}

	/** A coordinate as text with a dot and six decimals, as the search masks take it. */
	public static String formatCoordinate(double value)
	{
		return String.format(Locale.US, "%.6f", value);
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof LocPoint))
		{
			return false;
		}
		LocPoint other = (LocPoint)o;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode()
	{
		return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
	}

	@Override
	public String toString()
	{
		return "LocPoint{" + latitude + ", " + longitude + "}";
	}
}
