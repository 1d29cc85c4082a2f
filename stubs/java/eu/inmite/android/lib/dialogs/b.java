/*
 * Stand-in for the unserved styled-dialogs library (eu.inmite.android.lib.dialogs); written from
 * the callers, which use it under this name.
 */
package eu.inmite.android.lib.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Base of the styled dialogs: a DialogFragment whose subclass fills a builder (a_2) in build, and
 * whose buttons call the listeners given to the builder.
 */
public abstract class b extends DialogFragment
{
	private static final String STATE_REQUEST_CODE = "eu.inmite.android.lib.dialogs.request_code";

	/** Code the caller sets to tell apart what the dialog was opened for; kept on recreation. */
	public int mRequestCode;

	/** Fills the builder with the dialog's title, message, view and buttons. */
	public abstract a_2 build(a_2 builder, Bundle savedInstanceState);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
		{
			mRequestCode = savedInstanceState.getInt(STATE_REQUEST_CODE, mRequestCode);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = new Dialog(requireActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		a_2 builder = build(new a_2(requireActivity()), savedInstanceState);
		dialog.setContentView(builder.create());
		Window window = dialog.getWindow();
		if (window != null)
		{
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_REQUEST_CODE, mRequestCode);
	}

	/** The positive-button listener: the target fragment, else the host activity, if either is one. */
	@SuppressWarnings("deprecation")
	public c_2 getPositiveButtonDialogListeners()
	{
		Fragment target = getTargetFragment();
		if (target instanceof c_2)
		{
			return (c_2) target;
		}
		if (getActivity() instanceof c_2)
		{
			return (c_2) getActivity();
		}
		return null;
	}
}
