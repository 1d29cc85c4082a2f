package display;

/**
 * How much of a fixed code's meaning is written out beside its symbol: NONE shows the symbol
 * alone, COMMON adds the short text and DETAILED the long one.
 */
public enum DisplayMode
{
	NONE,
	COMMON,
	DETAILED
}
