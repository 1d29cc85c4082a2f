/*
 * Contract for a stored parameter entry: parcelable and comparable, identified by an int guid and
 * a combId, copyable, and able to build a display name and a search-item record from an Android
 * Context. It can also report validity and two kinds of equality.
 */
package cz.aldetor.cpsk.db;

import android.content.Context;

import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.lib.base.ApiBase;

import org.joda.time.DateTime;

public interface ParamsDbItem extends ApiBase.IApiParcelable, Comparable<ParamsDbItem>
{
	public int getGuid();
	public Object cloneWtCombId(String combId);
	public Object cloneParams();
	public String getDisplayName(Context context);
	public String getCombId();
	public long getTimeStamp();
	public DateTime getDateTime();
	public int getType();

	public boolean isEquivalentTo(ParamsDbItem other);
	public boolean isSameAs(ParamsDbItem other);
	public boolean isValid();
	public EswsPrefs.EswsPrefsSearchItemInfo toSearchItemInfo(Context ctx);
	public ParamsDbItem withGuid(int guid);
}
