package cz.aldetor.cpsk.lib.base;

/**
 * Small holder classes shared by the app.
 */
public class CommonClasses
{
	/**
	 * An int that a listener can change in place (e.g. the last line count seen).
	 */
	public static class IntMutableWrp
	{
		public int value;

		public IntMutableWrp(int value)
		{
			this.value = value;
		}
	}
}
