package prompts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.log.DialogArgs;

/**
 * A yes/no question whose answer goes back to the host activity (a PromptDialogCallback) with the
 * prompt's id and the bundle it was shown with.
 */
public class PromptDialogFragment extends eu.inmite.android.lib.dialogs.b
{
	private static final String ARG_ID = "PromptDialog.id";
	private static final String ARG_TITLE = "PromptDialogFragment.title";
	private static final String ARG_MESSAGE = "PromptDialogFragment.message";
	private static final String ARG_DATA = "PromptDialogFragment.data";
	private static final String ARG_POSITIVE = "PromptDialogFragment.positive";
	private static final String ARG_NEGATIVE = "PromptDialogFragment.negative";
	private static final String ARG_COLORS = "PromptDialogFragment.colors";

	private boolean resultSent;
	/** The bundle the prompt was shown with, handed back with the answer. */
	public Bundle input;

	/**
	 * Shows the prompt in place of the dialog under the tag and returns it.
	 *
	 * @param showPositive shows the positive button (answer yes)
	 * @param showNegative shows the negative button (answer no, told as canceled)
	 * @param colors       colour resources of the title, divider, buttons and background
	 */
	public static PromptDialogFragment createAndShow(FragmentManager fragmentManager, DialogFragment currentDialog, String tag, String id,
			String title, String message, boolean cancelable, boolean showPositive, boolean showNegative, Bundle data,
			String positiveText, String negativeText, int titleColor, int dividerColor, int buttonColor, int backgroundColor)
	{
		Bundle args = new Bundle();
		args.putString(ARG_ID, id);
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		args.putBundle(ARG_DATA, data);
		args.putString(ARG_POSITIVE, showPositive ? positiveText : null);
		args.putString(ARG_NEGATIVE, showNegative ? negativeText : null);
		args.putIntArray(ARG_COLORS, new int[] { titleColor, dividerColor, buttonColor, backgroundColor });
		PromptDialogFragment dialog = new PromptDialogFragment();
		dialog.setArguments(args);
		dialog.setCancelable(cancelable);
		DialogArgs.replaceDialog(fragmentManager, currentDialog, dialog, tag);
		return dialog;
	}

	@Override
	public eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		input = args.getBundle(ARG_DATA);
		if (!TextUtils.isEmpty(args.getString(ARG_TITLE)))
		{
			builder.d = args.getString(ARG_TITLE);
		}
		builder.l = args.getString(ARG_MESSAGE);
		int[] colors = args.getIntArray(ARG_COLORS);
		builder.t = colors[0];
		builder.s = colors[2];
		builder.r = colors[3];
		if (args.getString(ARG_POSITIVE) != null)
		{
			builder.b(args.getString(ARG_POSITIVE), new app.prompts.PromptClickListener(this, 0));
		}
		if (args.getString(ARG_NEGATIVE) != null)
		{
			builder.a(args.getString(ARG_NEGATIVE), new app.prompts.PromptClickListener(this, 1));
		}
		return builder;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		sendResult(input, getArguments().getString(ARG_ID), true);
	}

	/** Tells the host activity the answer once (canceled: no, or the prompt was dismissed). */
	public void sendResult(Bundle data, String id, boolean canceled)
	{
		if (resultSent)
		{
			return;
		}
		resultSent = true;
		if (getActivity() instanceof PromptDialogCallback)
		{
			((PromptDialogCallback) getActivity()).handleDownloadPromptResult(data, id, canceled);
		}
	}
}
