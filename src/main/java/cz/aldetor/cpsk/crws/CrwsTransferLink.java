/*
 * Getter-only contract exposing from and to ints, a distance, a list, a trip record and two
 * strings.
 */
package cz.aldetor.cpsk.crws;

import com.google.common.collect.ImmutableList;

public interface CrwsTransferLink
{
	public int getFrom();
	public int getTo();
	public int getLinkDist();
	public ImmutableList<?> getTransferCoors();
	public CrwsTrains.CrwsTrainDataInfo getTrip();
	public String getFormattedLinkDesc();
	public String getDelayQuery();
}
