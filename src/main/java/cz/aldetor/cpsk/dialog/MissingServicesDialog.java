/*
 * Tells the user that Google Play services are missing or outdated, picking every text from the
 * servicesMissing argument. One button opens the services' store page. The other hands
 * servicesMissing to DialogButtonListener2 as its finish flag.
 */
package cz.aldetor.cpsk.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class MissingServicesDialog extends b {
	@Override
	public final a_2 build(a_2 builder, Bundle savedInstanceState) {

		// An absent key reads as false, which selects the outdated-version texts.
		final boolean servicesMissing = getArguments().getBoolean("servicesMissing");

		builder.c(servicesMissing ? R.string.missing_services_dialog_missing_text : R.string.missing_services_dialog_old_text);
		builder.t = CustomApplication.getDialogTitleColor();
		builder.r = CustomApplication.getDialogAccentColor();
	    builder.s = CustomApplication.getDialogButtonColor();

		builder.d(getActivity().getLayoutInflater().inflate(R.layout.missing_google_play_services_dialog, null));

		builder.a(servicesMissing ? R.string.missing_services_dialog_missing_install : R.string.missing_services_dialog_old_update,
			new ActionClickListener2(getActivity(),
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"))));

		// With services missing this button finishes the splash activity; when they are only
		// outdated, the activity continues to the next screen.
		builder.b(servicesMissing ? R.string.missing_services_dialog_missing_finish : R.string.missing_services_dialog_old_continue,
			new DialogButtonListener2(MissingServicesDialog.this, servicesMissing, 1));

		return builder;
	}
}
