package basefragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments that can take the back press: the host activity asks them, newest first,
 * before its own handling.
 */
public abstract class BackHandler extends Fragment
{
	/** True when the fragment consumed the back press; the default leaves it to the host. */
	public boolean onBackPressed()
	{
		return false;
	}
}
