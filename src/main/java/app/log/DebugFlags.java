package app.log;

/**
 * Switches for developer feedback, such as the confirmation toasts of debug actions; off in the
 * shipped app.
 */
public final class DebugFlags
{
	public static boolean enabled = false;

	private DebugFlags()
	{
	}
}
