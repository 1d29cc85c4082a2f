package cz.aldetor.cpsk.common;

import app.container.BaseTaskHost;

/**
 * Reaches the app's session from components that the system starts on its own, such as the boot
 * receiver. The session (BaseTaskHost.instance) is set up by the Application before any of them
 * runs.
 */
public final class ServiceLocator
{
	private static final ServiceLocator INSTANCE = new ServiceLocator();

	public static ServiceLocator getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The part that runs the app's background work.
	 */
	public ServiceLocator getServiceManager()
	{
		return this;
	}

	/**
	 * Alarms do not survive a reboot: saving the watched journeys redraws their notifications and
	 * sets the next alarm again.
	 */
	public void onBootCompleted()
	{
		BaseTaskHost.instance.getJourneyStore().save();
	}
}
