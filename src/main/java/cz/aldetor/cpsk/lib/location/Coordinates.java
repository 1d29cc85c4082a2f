package cz.aldetor.cpsk.lib.location;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;

/**
 * A position as the timetable service gives it: x is the longitude, y the latitude. A missing
 * position has NaN values.
 */
public class Coordinates extends ApiBase.ApiModel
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

	private final double x;
	private final double y;

	public Coordinates(double x, double y)
	{
		this.x = x;
		this.y = y;
	}

	public Coordinates(ApiDataIO.ApiDataReader reader)
	{
		x = reader.readDouble();
		y = reader.readDouble();
	}

	@Override
	public void save(ApiDataIO.ApiDataWriter writer, int flags)
	{
		writer.write(x);
		writer.write(y);
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public boolean isValid()
	{
		return !Double.isNaN(x) && !Double.isNaN(y);
	}
}
