package cz.aldetor.cpsk.crws;

import w5.h_2;

/**
 * Read-only accessors for one transfer link of a connection.
 */
public interface CrwsTransferLink
{
	public int getFrom();
	public int getTo();
	public int getLinkDist();
	public h_2 getTransferCoors();
	public CrwsTrains$CrwsTrainDataInfo getTrip();
	public String getFormattedLinkDesc();
	public String getDelayQuery();
}
