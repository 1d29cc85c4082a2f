/*
 * Lets the user pick a vehicle class from a list passed in the arguments, adding one radio button
 * per class and checking the one whose id matches the current class id. An info icon appears only
 * when offline HTML content is given. OK and cancel go to TrainPlacesClickListener with actions 0
 * and 1, and onResume scrolls the checked button into view.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.circlegate.roboto.RobotoRadioButton;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.BasketOffersPartsInfoClass;
import cz.aldetor.cpsk.view.FjResultJourney;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import app.container.BaseTaskHost;
import app.util3.AppUtils;

import java.util.ArrayList;

public class VehicleClassDialog extends b {
	public static final String CLASS_DIALOG_TAG = VehicleClassDialog.class.getName() + ".CLASS_DIALOG";

	// Data
	public ArrayList<EswsBasket.BasketOffersPartsInfoClass> partsInfoClasses;
	public String selectedClassId;
	public int connectionTrain;
	public String vehicleNum;
	public ScrollView svRoot;
	public RadioGroup root;
	public int directionType;

	@Override
	public final a_2 build(a_2 builder, Bundle savedInstanceState) {
		builder.t = CustomApplication.getDialogTitleColor();
		builder.r = CustomApplication.getDialogAccentColor();
		builder.s = CustomApplication.getDialogButtonColor();

		final View pView = getActivity().getLayoutInflater().inflate(R.layout.vehicle_class_dialog, null);

		// The inflated layout's root is itself the ScrollView.
		svRoot = (ScrollView) pView;
		root = (RadioGroup) pView.findViewById(R.id.root_radio_group);
		TextView tvTitle = (TextView) pView.findViewById(R.id.tv_title);
		ImageView ivMoreInfo = (ImageView) pView.findViewById(R.id.iv_more_info);

		tvTitle.setTextColor(ContextCompat.getColor(getActivity(), CustomApplication.getDialogTitleColor()));

		selectedClassId = (String) getArguments().get(FjResultJourney.BUNDLE_CURRENT_CLASS_KEY);
		// This is an unchecked cast, so the list must be stored as an ArrayList of these class
		// entries, and it must be non-null for the loop below.
		partsInfoClasses = (ArrayList<EswsBasket.BasketOffersPartsInfoClass>) getArguments().get(FjResultJourney.bundleVehicleClassesKey);
		connectionTrain = getArguments().getInt("connectionTrain");
		vehicleNum = getArguments().getString("vehicleNum");
		directionType = getArguments().getInt("ticketSummaryDirectionType");
		String offlineHtmlContent = getArguments().getString("offlineHtmlContent");

		int sdkDepMode = AppSession.OFFLINE_FEATURES_MODE;

		BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "VehicleClass");

		// The icon is hidden for null or empty content, so its click listener can only be reached
		// when there is HTML to show.
		ivMoreInfo.setVisibility((offlineHtmlContent == null || offlineHtmlContent.isEmpty()) ? View.GONE : View.VISIBLE);
		ivMoreInfo.setOnClickListener(new ActionClickListener2(0, this, offlineHtmlContent));

		for (int i = 0; i < partsInfoClasses.size(); i++) {
			EswsBasket.BasketOffersPartsInfoClass actualClass = partsInfoClasses.get(i);
			RobotoRadioButton button = (RobotoRadioButton)getActivity().getLayoutInflater().inflate(R.layout.radio_button_item, null);
			// Each button's id equals its index, so onResume can turn the checked id back into a
			// child position. With three classes and the second one current, the checked id is 1
			// and getChildAt(1) returns that button, provided the group holds no other children
			// before the buttons.
			button.setId(i);
			button.setText(AppUtils.capitalizeFirstLetter(partsInfoClasses.get(i).getName()));
			// Comparing as actualClass.getId().equals(...) means a null selectedClassId leaves
			// every button unchecked.
			if (actualClass.getId().equals(selectedClassId)) button.setChecked(true);
			root.addView(button);
		}

		builder.d(pView);

		builder.b(R.string.passengers_dialog_ok, new TrainPlacesClickListener(this, 0));
		builder.a(R.string.passengers_dialog_cancel, new TrainPlacesClickListener(this, 1));

		return builder;
	}

	@Override
	public final void onResume() {
		super.onResume();

		// With nothing checked the id is -1, and getChildAt returns null for it.
		final View child = root.getChildAt(root.getCheckedRadioButtonId());
		// no class may be checked when the current one is not among the offered classes
		if (child == null) {
			return;
		}

		// The listener waits for a global layout pass, so the child's position is known before
		// scrolling.
		ViewTreeObserver vto = child.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ScrollToViewLayoutListener(this, child, 2));
	}
}
