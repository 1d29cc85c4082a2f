package app.crash;

/**
 * Recorded by CrashReporter.reportNonFatal when a non-fatal error comes without a cause; the
 * message is the reporter's tag.
 */
public final class NonFatalException extends RuntimeException
{
	public NonFatalException(String message)
	{
		super(message);
	}
}
