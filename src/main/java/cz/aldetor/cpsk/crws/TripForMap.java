package cz.aldetor.cpsk.crws;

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
}
