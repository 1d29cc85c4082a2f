package cz.aldetor.cpsk.crws;

/**
 * Constants shared by the timetable requests and the places the app stores.
 */
public class CrwsEnums
{
	/**
	 * A place standing for the user's position is stored under a name with this prefix, followed
	 * by its coordinates ("#loc: lat lng", the form the place search and the map send).
	 */
	public static final String MY_LOCATION_PREFIX = "#loc:";
	public static final String MY_LOCATION_NAME = MY_LOCATION_PREFIX;

	/**
	 * Search modes of a timetable object search.
	 */
	public static final int SEARCH_MODE_EXACT = 0;
	public static final int SEARCH_MODE_PREFIX = 1;
}
