package cz.aldetor.cpsk.crws;

import com.google.common.collect.ImmutableList;

/**
 * One trip of a journey as the map draws it: the train, the part of its route that is ridden
 * (route indexes from..to) and the walk that follows it.
 */
public interface TripForMap
{
	CrwsTrains.CrwsTrainDataInfo getTrip();

	int getFrom();

	int getTo();

	String getDelayQuery();

	String getFormattedLinkDesc();

	int getLinkDist();

	/** The walk to the next trip as map points (LatLng); empty where the answer has none. */
	ImmutableList<?> getTransferCoors();
}
