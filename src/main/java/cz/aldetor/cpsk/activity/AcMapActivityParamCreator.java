/*
 * Rebuilds AcMapActivity.AcMapActivityParam objects from a ParcelReader and allocates typed arrays
 * of them for the ApiCreator mechanism.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class AcMapActivityParamCreator extends ApiCreator
{
	@Override
	public Object read(ParcelReader reader)
	{
		return new AcMapActivity.AcMapActivityParam(reader);
	}

	@Override
	public Object[] newArray(int size)
	{
		return new AcMapActivity.AcMapActivityParam[size];
	}
}
