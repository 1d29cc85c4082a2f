/*
 * Alerts the user that a connection was released, and reports the user's choice to the host
 * activity through ConnectionReleasedClickListener.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;

import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;

public class ConnectionReleasedDialog extends b {

	public final static String TAG = ConnectionReleasedDialog.class.getName() + ".CLASS_DIALOG";

	@Override
	public final a_2 build(a_2 builder,
					 Bundle savedInstanceState) {
		builder.c(R.string.alert);
		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();
		builder.d(getActivity().getLayoutInflater().inflate(R.layout.connection_released_dialog, null));
		// The confirm label is wired to index 0, which calls onChoice(false).
		builder.b(R.string.connection_released_dialog_confirm, new ConnectionReleasedClickListener(this, 0));
		// The cancel label is wired to index 1, which calls onChoice(true).
		builder.a(R.string.connection_released_dialog_cancel, new ConnectionReleasedClickListener(this, 1));
		return builder;
	}
}
