package base;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Base of the headless helper fragments (dialogs, location, billing): work that needs the fragment
 * resumed, such as showing a dialog, is queued with runWhenReady while it isn't and runs in order
 * once it is.
 */
public class PlayServicesHandler extends Fragment
{
	/** True from onResume until onPause or onSaveInstanceState. */
	public boolean isReady;
	private final ArrayList<Runnable> pending = new ArrayList<>();

	public final void runWhenReady(Runnable runnable)
	{
		if (isReady)
		{
			runnable.run();
		}
		else
		{
			pending.add(runnable);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		isReady = true;
		while (isReady && !pending.isEmpty())
		{
			pending.remove(0).run();
		}
	}

	@Override
	public void onSaveInstanceState(android.os.Bundle outState)
	{
		isReady = false;
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause()
	{
		isReady = false;
		super.onPause();
	}
}
