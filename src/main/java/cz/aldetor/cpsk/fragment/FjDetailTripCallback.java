package cz.aldetor.cpsk.fragment;

import cz.aldetor.cpsk.view.AppLog;

/**
 * Ties a FjDetailTrip page to the pager adapter of the journey detail that made it.
 */
public final class FjDetailTripCallback implements AppLog
{
	public final FjDetailPagerAdapter adapter;
	public final int kind;

	public FjDetailTripCallback(FjDetailPagerAdapter adapter, int kind)
	{
		this.adapter = adapter;
		this.kind = kind;
	}
}
