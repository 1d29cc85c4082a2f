/*
 * Stand-in for the Facebook SDK's shared app-events flush executor (see app.sdk.AppContextProvider
 * here for why the served SDK is not used). The app only touches the instance so that the class
 * is initialised at start; no events are queued, so there is nothing to flush.
 */
package app.util2;

public final class FlushExecutor
{
	public static final FlushExecutor instance = new FlushExecutor();

	private FlushExecutor()
	{
	}
}
