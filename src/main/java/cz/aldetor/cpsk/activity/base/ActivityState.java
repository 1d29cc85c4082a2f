package cz.aldetor.cpsk.activity.base;

/**
 * Whether the app is in the foreground; CommonDb.shouldNotify raises an expiry notice only when
 * it is not.
 */
public interface ActivityState
{
	boolean isInForeground();
}
