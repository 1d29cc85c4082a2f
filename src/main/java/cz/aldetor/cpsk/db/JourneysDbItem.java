/*
 * Contract for a stored journey entry: parcelable, comparable with its peers, keyed by a combId
 * string, and able to match a description or a CrwsConnectionInfo.
 */
package cz.aldetor.cpsk.db;

import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.lib.base.ApiBase;
import org.joda.time.DateTime;


public interface JourneysDbItem extends ApiBase.IApiParcelable, Comparable<JourneysDbItem>
{
	public String getAuxDesc();
	public String getCombId();
	public Object cloneWtCombId(String combId);
	public long getTimeStamp();
	public DateTime getFirstTrainDeparture();
	public boolean auxDescEquals(JourneysDbItem other);
	public boolean auxDescEquals(String desc);
	public boolean journeyIdEquals(CrwsConnections.CrwsConnectionInfo other);
}
