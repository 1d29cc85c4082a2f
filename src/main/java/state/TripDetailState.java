package state;

import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsDelay;
import cz.aldetor.cpsk.crws.CrwsTrains;

import org.joda.time.DateTime;

/**
 * What the train detail shows: the request of the train's data (param), the ridden train of a
 * journey when it comes from one, the day, the share text and the results loaded for it.
 */
public class TripDetailState
{
	public final Object param;
	public final CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo;
	public final DateTime date;
	public final String shareData;
	public CrwsTrains.ICrwsGetTripDetailResult tripResult;
	public CrwsDelay.CrwsDelayQueryResult delayResult;
	public cz.aldetor.cpsk.fragment.TripDetailFragment.OrderingResult orderingResult;

	public TripDetailState(Object param, CrwsConnections.CrwsConnectionTrainInfo connectionTrainInfo, DateTime date, String shareData)
	{
		this.param = param;
		this.connectionTrainInfo = connectionTrainInfo;
		this.date = date;
		this.shareData = shareData;
	}
}
