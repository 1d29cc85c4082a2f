/*
 * Lists contact URIs from the "matchesList" argument as radio buttons and passes that list to
 * ActionClickListener with code 4 on OK. Entries whose display text turns out empty are removed
 * from the list as the buttons are built, so list positions match button indexes. The checked
 * index is saved as "radioPosition" and restored when the dialog is rebuilt.
 */
package cz.aldetor.cpsk.dialog;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.circlegate.roboto.RobotoRadioButton;

import app.container.BaseTaskHost;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;

import java.util.ArrayList;
import java.util.Iterator;

public class TransporterContactDialog extends eu.inmite.android.lib.dialogs.b {
	public View contentView;
	public RadioGroup radioGroup;

	@Override
	public final eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle savedInstanceState) {
		builder.c(R.string.transporter_contact);

		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		AppSession prefs = BaseTaskHost.instance;
		prefs.analyticsTracker.logScreenView(getActivity(), "TransporterContact");

		final ArrayList<Uri> matchesList = getArguments().getParcelableArrayList("matchesList");

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		contentView = layoutInflater.inflate(R.layout.transporter_contact_dialog, null, false);

		radioGroup = (RadioGroup) contentView.findViewById(R.id.root_transporter_contact);

		// An explicit iterator is used so that empty entries can be removed during the loop.
		for (Iterator<Uri> iterator = matchesList.iterator(); iterator.hasNext(); ) {
			Uri uri = iterator.next();
			RobotoRadioButton radioButton = new RobotoRadioButton(radioGroup.getContext());
			radioButton.setTextColor(ContextCompat.getColor(getActivity(), CustomApplication.getTextPrimaryColor()));

			String uriString = uri.toString();
			if (!uriString.startsWith("http")) {
				uriString = uriString.substring(uri.getScheme().length() + 1);
			}
			if (uriString.startsWith("//")) {
				radioButton.setText(uriString.substring(2));
			} else {
				radioButton.setText(uriString);
			}

			if (radioButton.getText().length() > 0) {
				radioGroup.addView(radioButton);
			} else {
				// Removing the entry keeps each list index equal to its radio button's index.
				iterator.remove();
			}
		}

		// On first creation the first contact is preselected. If no usable contact is left, the
		// dialog is dismissed.
		if (savedInstanceState == null) {
			if (radioGroup.getChildCount() > 0) {
				((RobotoRadioButton) radioGroup.getChildAt(0)).setChecked(true);
			} else {
				dismiss();
			}
		} else {
			// After recreation the button at the index saved by onSaveInstanceState is rechecked.
			if (radioGroup.getChildCount() > 0) {
				((RobotoRadioButton) radioGroup.getChildAt(savedInstanceState.getInt("radioPosition"))).setChecked(true);
			} else {
				dismiss();
			}
		}

		builder.d(contentView);
		builder.a(R.string.passengers_dialog_cancel, v -> dismiss());
		builder.b(R.string.passengers_dialog_ok, new ActionClickListener(4, this, matchesList));

		return builder;
	}


	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved value is the checked button's position in the group, not its view id.
		outState.putInt("radioPosition", radioGroup.indexOfChild(contentView.findViewById(radioGroup.getCheckedRadioButtonId())));
	}

}
