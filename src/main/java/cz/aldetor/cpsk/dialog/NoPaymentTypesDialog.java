/*
 * Tells the user that no payment types are available and offers to refresh or cancel, using
 * NoPaymentTypesClickListener with indices 0 and 1.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.View;

import app.container.BaseTaskHost;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;

public class NoPaymentTypesDialog extends b {

	public static final String TITLE_KEY = NoPaymentTypesDialog.class.getName() + ".BUNDLE_TITLE";
	public static final String TAG = NoPaymentTypesDialog.class.getName() + ".INFO_DIALOG";

	@Override
	public final a_2 build(a_2 builder,
					 Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_no_payment_types, null);

		// The title comes from the arguments under TITLE_KEY. The caller must set the arguments,
		// and a missing key yields null.
		builder.d = getArguments().getString(TITLE_KEY);
		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();
		BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "NoPaymentTypes");
		builder.d(view);
		// The refresh label gets index 0, which re-requests the payment types.
		builder.b(R.string.payment_no_payment_types_dialog_refresh, new NoPaymentTypesClickListener(this, 0));
		// The storno label gets index 1, which discards the basket and returns to the main screen.
		builder.a(R.string.payment_no_payment_types_dialog_storno, new NoPaymentTypesClickListener(this, 1));
		return builder;
	}
}
