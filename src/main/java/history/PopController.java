package history;

import navigation.FragmentNavigator;

/**
 * Pops fragments off the navigator it belongs to; MainActivity reaches the navigator through it.
 */
public final class PopController
{
	public final FragmentNavigator navigator;

	public PopController(FragmentNavigator navigator)
	{
		this.navigator = navigator;
	}
}
