package cz.aldetor.cpsk.view;

/**
 * Where a passenger line stands among the lines of one journey; it picks the line's background
 * and dividers.
 */
public enum PassengerLinePosition
{
	JUST_ONE,
	JUST_ONE_COMPLEX_LAST,
	FIRST_FROM_MORE,
	LAST_FROM_MORE,
	NEXT_FROM_MORE,
	COMPLEX_LAST_FROM_MORE
}
