package prompts;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.DialogArgs;

/**
 * Shows a plain styled dialog with a title, a message and an OK button in place of the dialog
 * shown under the tag, and returns it.
 */
public final class DialogFactory
{
	private DialogFactory()
	{
	}

	/**
	 * @param finish the host activity is finished when the dialog is closed
	 * @param notCancelable back and outside touches don't close the dialog
	 * @param stackedButtons the buttons stand one under another
	 * @param positiveText unused: the positive button is always OK
	 * @param negativeText when given, a Cancel button is added
	 * @param neutralText when given, a neutral button with this text is added
	 */
	@SuppressWarnings("deprecation")
	public static DialogFragment create(FragmentManager fragmentManager, DialogFragment currentDialog, String tag, Fragment targetFragment,
			CharSequence title, CharSequence message, boolean finish, boolean notCancelable, boolean stackedButtons,
			CharSequence positiveText, CharSequence negativeText, CharSequence neutralText,
			int titleColor, int buttonsColor, int backgroundColor, int textColor)
	{
		Bundle args = new Bundle();
		args.putCharSequence("title", title);
		args.putCharSequence("msg", message);
		args.putBoolean("finish", finish);
		args.putBoolean("stacked", stackedButtons);
		args.putCharSequence("negative", negativeText);
		args.putCharSequence("neutral", neutralText);
		args.putInt("title_color", titleColor);
		args.putInt("buttons_color", buttonsColor);
		args.putInt("background_color", backgroundColor);
		args.putInt("text_color", textColor);
		SimpleDialog dialog = new SimpleDialog();
		dialog.setArguments(args);
		dialog.setCancelable(!notCancelable);
		if (targetFragment != null)
		{
			dialog.setTargetFragment(targetFragment, 0);
		}
		DialogArgs.replaceDialog(fragmentManager, currentDialog, dialog, tag);
		return dialog;
	}

	/** The dialog that create shows; every button closes it. */
	public static class SimpleDialog extends eu.inmite.android.lib.dialogs.b
	{
		@Override
		public eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle savedInstanceState)
		{
			Bundle args = getArguments();
			builder.t = args.getInt("title_color");
			builder.s = args.getInt("buttons_color");
			builder.r = args.getInt("background_color");
			builder.u = args.getInt("text_color");
			builder.d = args.getCharSequence("title");
			builder.l = args.getCharSequence("msg");
			builder.e = args.getBoolean("stacked");
			View.OnClickListener close = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					close();
				}
			};
			CharSequence negative = args.getCharSequence("negative");
			CharSequence neutral = args.getCharSequence("neutral");
			builder.b(android.R.string.ok, close);
			if (negative != null)
			{
				builder.a(android.R.string.cancel, close);
			}
			if (neutral != null)
			{
				builder.j = neutral;
				builder.k = close;
			}
			return builder;
		}

		private void close()
		{
			dismiss();
			if (getArguments().getBoolean("finish") && getActivity() != null)
			{
				getActivity().finish();
			}
		}

		@Override
		public void onCancel(android.content.DialogInterface dialog)
		{
			super.onCancel(dialog);
			if (getArguments().getBoolean("finish") && getActivity() != null)
			{
				getActivity().finish();
			}
		}
	}
}
