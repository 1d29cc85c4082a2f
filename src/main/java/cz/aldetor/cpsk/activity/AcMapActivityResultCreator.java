/*
 * Rebuilds AcMapActivity.AcMapActivityResult objects from a ParcelReader and allocates typed
 * arrays of them for the ApiCreator mechanism.
 */
package cz.aldetor.cpsk.activity;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class AcMapActivityResultCreator extends ApiCreator
{
	@Override
	public Object read(ParcelReader reader)
	{
		return new AcMapActivity.AcMapActivityResult(reader);
	}

	@Override
	public Object[] newArray(int size)
	{
		return new AcMapActivity.AcMapActivityResult[size];
	}
}
