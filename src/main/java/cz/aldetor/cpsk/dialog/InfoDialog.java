/*
 * Shows a one-button message dialog. newInstance packs the title, message and finish flag into the
 * fragment arguments. build later reads them back, fills the inflated layout and applies the app's
 * dialog colors. It then wires OK to DialogButtonListener2 with action 0, which dismisses the
 * dialog and may finish the activity.
 */
package cz.aldetor.cpsk.dialog;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class InfoDialog extends b {

	/**
	 * Every key is prefixed with the class name, which keeps it apart from bundle keys defined by
	 * other classes.
	 */
	public static final String INFO_DIALOG_TAG = InfoDialog.class.getName() + ".INFO_DIALOG";
	public static final String TITLE_KEY = InfoDialog.class.getName() + ".BUNDLE_TITLE";
	public static final String MSG_KEY = InfoDialog.class.getName() + ".BUNDLE_MSG";
	public static final String FINISH_ON_DISMISS_KEY = InfoDialog.class.getName() + ".BUNDLE_AFTER_DISMISS_LISTENING";

	public static InfoDialog newInstance(String title, String message, boolean finishOnDismiss) {
		Bundle bundle = new Bundle();
		bundle.putString(TITLE_KEY, title);
		bundle.putString(MSG_KEY, message);
		bundle.putBoolean(FINISH_ON_DISMISS_KEY, finishOnDismiss);

		InfoDialog dialog = new InfoDialog();
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public final a_2 build(a_2 builder, Bundle savedInstanceState) {

		final View pView = getActivity().getLayoutInflater().inflate(R.layout.dialog_common_info, null);
		final BaseBundle args = getArguments();

		String title = args.getString(TITLE_KEY);
		String msg = args.getString(MSG_KEY);
		// A missing flag reads as false, so OK then only dismisses the dialog.
		boolean finishOnDismiss = args.getBoolean(FINISH_ON_DISMISS_KEY);

		builder.d = title;
		builder.t = CustomApplication.getDialogTitleColor();
		builder.r = CustomApplication.getDialogAccentColor();
		builder.s = CustomApplication.getDialogButtonColor();

		TextView text = (TextView) pView.findViewById(R.id.tv_msg);
		text.setText(msg);

		builder.d(pView);

		// Passing this lets the listener cast back to InfoDialog and reach its activity.
		builder.b(R.string.passengers_dialog_ok, new DialogButtonListener2(this, finishOnDismiss, 0));

		return builder;
	}

}
