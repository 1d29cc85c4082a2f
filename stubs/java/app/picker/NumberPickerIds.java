/*
 * Stand-in for the view ids of the outside number-picker widget (eu.rekisoft.android.numberpicker,
 * not served by any registry), which the app reads under this name.
 */
package app.picker;

public final class NumberPickerIds
{
	/** Id of the picker's increment ("+") button. */
	public static final int np__increment = 0x7f7f0001;
	/** Id of the picker's decrement ("-") button. */
	public static final int np__decrement = 0x7f7f0002;

	private NumberPickerIds()
	{
	}
}
