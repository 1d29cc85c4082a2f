package prompts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.log.DialogArgs;

/**
 * The searching dialog of the search forms: a progress bar with a message. Cancelling it (back or
 * outside touch, when cancelable) sends the fragment result "KEY_PROGRESS_DIALOG", whose bundle
 * names the dialog's key under RESULT_BUNDLE_DIALOG_KEY, so the form can cancel its search.
 */
public class ProgressDialogFragment extends DialogFragment
{
	public static final String RESULT_KEY = "KEY_PROGRESS_DIALOG";
	public static final String RESULT_BUNDLE_DIALOG_KEY = "RESULT_BUNDLE_DIALOG_KEY";

	/**
	 * Shows the dialog under the tag in place of the current one and returns it.
	 *
	 * @param key told back in the cancel result
	 * @param styleRes the dialog's theme
	 */
	public static ProgressDialogFragment showProgress(FragmentManager fragmentManager, ProgressDialogFragment currentDialog, String tag, String key,
			CharSequence message, boolean cancelable, int styleRes)
	{
		Bundle args = new Bundle();
		args.putString("key", key);
		args.putCharSequence("msg", message);
		args.putInt("style", styleRes);
		ProgressDialogFragment dialog = new ProgressDialogFragment();
		dialog.setArguments(args);
		dialog.setCancelable(cancelable);
		DialogArgs.replaceDialog(fragmentManager, currentDialog, dialog, tag);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AppCompatDialog dialog = new AppCompatDialog(requireContext(), requireArguments().getInt("style"));
		LinearLayout layout = new LinearLayout(dialog.getContext());
		int padding = Math.round(24 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(new ProgressBar(dialog.getContext()));
		TextView text = new TextView(dialog.getContext());
		text.setPadding(padding, 0, 0, 0);
		text.setText(requireArguments().getCharSequence("msg"));
		layout.addView(text);
		dialog.setContentView(layout);
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		Bundle result = new Bundle();
		result.putString(RESULT_BUNDLE_DIALOG_KEY, requireArguments().getString("key"));
		getParentFragmentManager().setFragmentResult(RESULT_KEY, result);
	}
}
