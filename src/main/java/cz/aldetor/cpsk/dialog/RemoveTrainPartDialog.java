/*
 * Builds a confirm/cancel dialog for removing part of a train route, with the text read from
 * messageKey in the arguments. Confirm passes code 3 and the whole argument bundle to
 * ActionClickListener, and cancel only dismisses.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class RemoveTrainPartDialog extends b {
	/**
	 * trainKey and isBackKey are not read here; the whole argument bundle, including them, goes to
	 * ActionClickListener.
	 */
	public static final String trainKey = RemoveTrainPartDialog.class.getName() + ".BUNDLE_TRAIN";
	public static final String isBackKey = RemoveTrainPartDialog.class.getName() + ".BUNDLE_IS_BACK";
	public static final String messageKey = RemoveTrainPartDialog.class.getName() + ".BUNDLE_MESSAGE";

	@Override
	public final a_2 build(a_2 builder, Bundle savedInstanceState) {
		builder.c(R.string.tickets_summary_remove_part_title);

		builder.t = CustomApplication.getTextPrimaryColor();


		// Unlike the other dialogs here, this one also fills field u, using the secondary colour.
		builder.u = CustomApplication.getSecondaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		final Bundle args = getArguments();

		// A missing message key yields null.
		builder.l = args.getCharSequence(messageKey);

		builder.b(R.string.tickets_summary_remove_part_confirm, new ActionClickListener(3, this, args));
		builder.a(R.string.tickets_summary_remove_part_cancel, v -> dismiss());
		return builder;
	}
}
