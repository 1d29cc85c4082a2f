/*
 * Rebuilds BillingFragmentState objects from a ParcelReader and makes typed arrays of them;
 * BillingFragmentState.CREATOR holds an instance.
 */
package cz.aldetor.cpsk.billing;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class BillingFragmentStateCreator extends ApiCreator
{
	@Override
	public Object read(ParcelReader parcel)
	{
		return new BillingFragment.BillingFragmentState(parcel);
	}

	@Override
	public Object[] newArray(int size)
	{
		return new BillingFragment.BillingFragmentState[size];
	}
}
