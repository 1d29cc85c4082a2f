package prompts;

import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.DialogArgs;

/**
 * A waiting dialog: a spinning progress bar with a message, shown while a task runs and removed
 * by DialogsFragment.dismissDialog.
 */
public class MessageDialogFragment extends eu.inmite.android.lib.dialogs.b
{
	/**
	 * Shows the dialog in place of the one under the tag and returns it.
	 *
	 * @param cancelable back and outside touches close the dialog
	 * @param requestCode code told to the dialog's listeners; -1 for none
	 */
	@SuppressWarnings("deprecation")
	public static MessageDialogFragment create(FragmentManager fragmentManager, DialogFragment currentDialog, String tag, Fragment targetFragment,
			CharSequence message, boolean cancelable, int requestCode)
	{
		Bundle args = new Bundle();
		args.putCharSequence("msg", message);
		MessageDialogFragment dialog = new MessageDialogFragment();
		dialog.setArguments(args);
		dialog.setCancelable(cancelable);
		dialog.mRequestCode = requestCode;
		if (targetFragment != null)
		{
			dialog.setTargetFragment(targetFragment, requestCode);
		}
		DialogArgs.replaceDialog(fragmentManager, currentDialog, dialog, tag);
		return dialog;
	}

	@Override
	public eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle savedInstanceState)
	{
		builder.l = getArguments().getCharSequence("msg");
		builder.d(new ProgressBar(builder.a));
		return builder;
	}
}
