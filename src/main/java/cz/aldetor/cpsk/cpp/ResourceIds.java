/*
 * Re-exports string resource ids of the app's R class as constants under the same names, so code
 * in this package refers to them in one place; the private constructor prevents instances.
 */
package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.R;

/** String resources of the offline-search texts, under the names their users give them. */
public final class ResourceIds
{
	public static final int ac_type_station = R.string.ac_type_station;
	public static final int ac_type_stop = R.string.ac_type_stop;
	public static final int ac_type_town = R.string.ac_type_town;
	public static final int district = R.string.district;
	public static final int locale_iso_2 = R.string.locale_iso_2;
	public static final int tr_category_buses = R.string.tr_category_buses;
	public static final int tr_category_mhd = R.string.tr_category_mhd;
	public static final int tr_category_trains = R.string.tr_category_trains;

	private ResourceIds()
	{
	}
}
