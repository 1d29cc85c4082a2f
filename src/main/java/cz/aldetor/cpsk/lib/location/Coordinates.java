package cz.aldetor.cpsk.lib.location;

import app.container.ApiDataOutput;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;

/**
 * A position as the timetable service gives it: x is the longitude, y the latitude. A missing
 * position has NaN values. It is the map's LocPoint under the service's names.
 */
public class Coordinates extends LocPoint
{
	public static final ApiBase.ApiCreator<Coordinates> CREATOR = new ApiBase.ApiCreator<Coordinates>()
	{
		@Override
		public Coordinates create(ApiDataIO.ApiDataReader reader)
		{
			return new Coordinates(reader);
		}

		@Override
		public Coordinates[] newArray(int size)
		{
			return new Coordinates[size];
		}
	};

	public Coordinates(double x, double y)
	{
		super(y, x);
	}

	public Coordinates(ApiDataIO.ApiDataReader reader)
	{
		this(reader.readDouble(), reader.readDouble());
	}

	@Override
	public void save(ApiDataOutput out, int flags)
	{
		out.write(getX());
		out.write(getY());
	}

	public double getX()
	{
		return longitude;
	}

	public double getY()
	{
		return latitude;
	}
}
