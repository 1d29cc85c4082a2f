package concurrent;

import androidx.fragment.app.DialogFragment;

import cz.aldetor.cpsk.lib.dialog.DialogsFragment;

/**
 * A DialogsFragment call deferred until the fragment is ready: kind 5 shows the dialog fragment
 * (showFragment), kind 6 the waiting message (showMessage).
 */
public final class AnimationEndHandler implements Runnable
{
	public final int kind;
	public final Object target;
	public final Object value;
	public final boolean flag;

	public AnimationEndHandler(int kind, Object target, Object value, boolean flag)
	{
		this.kind = kind;
		this.target = target;
		this.value = value;
		this.flag = flag;
	}

	@Override
	public void run()
	{
		switch (kind)
		{
			case 5:
				((DialogsFragment)target).showFragment((DialogFragment)value);
				break;
			case 6:
				((DialogsFragment)target).showMessage((CharSequence)value);
				break;
			default:
				throw new IllegalStateException("Unknown kind " + kind);
		}
	}
}
