package navigation;

import android.view.View;

import androidx.core.util.Pair;

import java.util.List;

/**
 * Options for the transactions FragmentNavigator commits: the shared elements handed to each
 * transaction and whether a commit may lose state.
 */
public final class NavigationState
{
	public List<Pair<View, String>> sharedElements;
	public boolean allowStateLoss;
}
