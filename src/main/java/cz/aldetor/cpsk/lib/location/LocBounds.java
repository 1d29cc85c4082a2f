/*
 * Holds a map rectangle as two corner points and converts it to and from the Maps LatLngBounds,
 * optionally widened by a margin in metres. Corners are written and read back in the same order,
 * south-west then north-east, so save and the reader constructor must stay in step.
 */
package cz.aldetor.cpsk.lib.location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.container.ApiDataOutput;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;

/**
 * A rectangle on the map given by its south-west and north-east corners. It is valid when both
 * corners are valid points.
 */
public class LocBounds extends ApiBase.ApiParcelable
{
	private static final double METRES_PER_DEGREE = 111320.0;

	public static final ApiBase.ApiCreator<LocBounds> CREATOR = new ApiBase.ApiCreator<LocBounds>()
	{
		@Override
		public LocBounds create(ApiDataIO.ApiDataReader reader)
		{
			return new LocBounds(reader);
		}

		@Override
		public LocBounds[] newArray(int size)
		{
			return new LocBounds[size];
		}
	};

	public final LocPoint southWest;
	public final LocPoint northEast;

	public LocBounds(LocPoint southWest, LocPoint northEast)
	{
		this.southWest = southWest;
		this.northEast = northEast;
	}

	public LocBounds(LatLngBounds bounds)
	{
		this(new LocPoint(bounds.southwest), new LocPoint(bounds.northeast));
	}

	/** The bounds widened on every side by the given number of metres. */
	public LocBounds(LatLngBounds bounds, int marginMetres)
	{
		// The south-west corner gets the negative margin, which moves it south and west, and the
		// north-east corner moves north and east, so the box grows on all four sides.
		this(widen(bounds.southwest, -marginMetres), widen(bounds.northeast, marginMetres));
	}

	public LocBounds(ApiDataIO.ApiDataReader reader)
	{
		this(reader.readObject(LocPoint.CREATOR), reader.readObject(LocPoint.CREATOR));
	}

	private static LocPoint widen(LatLng corner, int metres)
	{
		// A degree of latitude is taken as a fixed length, e.g. 500 m gives 500 / 111320 ≈ 0.00449
		// degrees.
		double dLat = metres / METRES_PER_DEGREE;
		// Degrees of longitude shrink by the cosine of the latitude: at 60° (cos 0.5) 500 m gives
		// ≈ 0.00898 degrees. The floor of 0.01 stops the division from blowing up near the poles,
		// capping the factor at 100 times the latitude shift.
		double dLng = metres / (METRES_PER_DEGREE * Math.max(Math.cos(Math.toRadians(corner.latitude)), 0.01));
		return new LocPoint(corner.latitude + dLat, corner.longitude + dLng);
	}

	@Override
	public void save(ApiDataOutput out, int flags)
	{
		out.write(southWest, flags);
		out.write(northEast, flags);
	}

	public LocPoint getSouthWest()
	{
		return southWest;
	}

	public LocPoint getNorthEast()
	{
		return northEast;
	}

	public boolean isValid()
	{
		return southWest.isValid() && northEast.isValid();
	}

	public LatLngBounds toLatLngBounds()
	{
		return new LatLngBounds(southWest.latLng, northEast.latLng);
	}

	@Override
	public String toString()
	{
		return "LocBounds{" + southWest + ", " + northEast + "}";
	}
}
