package app.log;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import cz.aldetor.cpsk.lib.task.TaskFragment;

/**
 * Helpers for the dialog fragments and the fragments that tasks report to: the argument key of a
 * dialog's parameter, replacing the dialog shown under a tag, and finding a fragment by its tag or
 * task owner id (TaskFragment.createTaskOwnerId).
 */
public final class DialogArgs
{
	/** Key of a dialog's parameter in its arguments. */
	public static final String ARG_KEY = "DialogArgs.param";

	private DialogArgs()
	{
	}

	/**
	 * Shows the new dialog under the tag in place of the old one (or of whatever the tag holds
	 * when the old one is null).
	 */
	public static void replaceDialog(FragmentManager fragmentManager, DialogFragment oldDialog, DialogFragment newDialog, String tag)
	{
		Fragment old = oldDialog != null ? oldDialog : fragmentManager.findFragmentByTag(tag);
		androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (old != null && old != newDialog && old.isAdded())
		{
			transaction.remove(old);
		}
		if (newDialog != null)
		{
			transaction.add(newDialog, tag);
		}
		transaction.commit();
	}

	/** The fragment of the activity (or of its fragments) with the tag or owner id; null if none. */
	public static Fragment findFragment(Activity activity, String tagOrOwnerId)
	{
		if (!(activity instanceof FragmentActivity))
		{
			return null;
		}
		return findFragment(((FragmentActivity)activity).getSupportFragmentManager(), tagOrOwnerId);
	}

	public static Fragment findFragment(FragmentManager fragmentManager, String tagOrOwnerId)
	{
		return find(fragmentManager.getFragments(), tagOrOwnerId);
	}

	private static Fragment find(List<Fragment> fragments, String tagOrOwnerId)
	{
		for (Fragment fragment : fragments)
		{
			if (tagOrOwnerId.equals(fragment.getTag()) || tagOrOwnerId.equals(TaskFragment.createTaskOwnerId(fragment)))
			{
				return fragment;
			}
			if (fragment.isAdded())
			{
				Fragment child = find(fragment.getChildFragmentManager().getFragments(), tagOrOwnerId);
				if (child != null)
				{
					return child;
				}
			}
		}
		return null;
	}
}
