/*
 * Lets the user pick a passenger type from the list in SessionPrefs, shown as radio buttons whose
 * ids are list indices. The button whose type id matches the type passed in the arguments starts
 * checked. The content is a ScrollView: on resume and on each orientation change, a one-shot
 * layout listener scrolls the checked button to the middle. The orientation listener is enabled in
 * onResume when the device can detect orientation, and disabled in onPause and onDestroy. OK and
 * Cancel go to PassengerTypeClickListener, with codes 0 and 1.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import com.circlegate.roboto.RobotoRadioButton;

import app.adapter.TaggedAdapter;
import app.favorites.SessionPrefs;
import app.container.BaseTaskHost;
import app.util3.AppUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.db.CommonDb;

import java.util.ArrayList;
import com.google.common.collect.ImmutableList;

public class PassengerTypeDialog extends eu.inmite.android.lib.dialogs.b {

    public static final String TYPE_DIALOG_TAG = PassengerTypeDialog.class.getName() + ".TYPE_DIALOG";

    public static final String ARG_PASSENGER_TYPE = PassengerTypeDialog.class.getName() + ".BUNDLE_PASSENGER_TYPE";
    public final AppSession appState;
    /**
     * Same order as the radio ids, so the checked id indexes it; stays null when no types are
     * available.
     */
    public ArrayList<CommonDb.PassengerType> passengerTypes;
    public TaggedAdapter typeChangedListener;
    public RadioGroup typeRadioGroup;
    public CommonDb.PassengerType selectedType;
    public ImmutableList availableTypes;
    public final CheckedViewScrollListener orientationListener;
    public ScrollView scrollView;

    public PassengerTypeDialog() {
        this.appState = BaseTaskHost.instance;
        // Created in the constructor so it exists before onResume enables it. It is disabled in
        // onPause and in onDestroy.
        this.orientationListener = new CheckedViewScrollListener(this, appState.context);
    }

    @Override
    public final eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle state) {
        builder.c(R.string.passengers_type_dialog_title);
        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.passenger_type_dialog, null);
        // The layout root must be a ScrollView, or this cast fails.
        scrollView = (ScrollView) content;
        typeRadioGroup = (RadioGroup) content.findViewById(R.id.root_radio_group);

        // Must be non-null whenever types are available, because the loop reads its type id.
        selectedType = (CommonDb.PassengerType) getArguments().get(ARG_PASSENGER_TYPE);

        AppSession appState = this.appState;
        appState.analyticsTracker.logScreenView(getActivity(), "PassengerType");

        appState.getSettings();
        availableTypes = SessionPrefs.getPassengerTypes().getPassengerTypes();
        // With a null or empty list, no buttons are added and passengerTypes stays null.
        if (!(availableTypes == null || availableTypes.isEmpty())) {
            passengerTypes = new ArrayList<>();
            for (int i = 0; i < availableTypes.size(); i++) {
                appState.getSettings();
                // Each item is fetched again from SessionPrefs by index, with the loop bounded by
                // availableTypes.size().
                CommonDb.PassengerType type = (CommonDb.PassengerType) SessionPrefs.getPassengerTypes().getPassengerTypes().get(i);
                passengerTypes.add(type);
                RobotoRadioButton radioButton = (RobotoRadioButton) getActivity().getLayoutInflater().inflate(R.layout.radio_button_item, null);
                radioButton.setId(i);
                radioButton.setText(AppUtils.capitalizeFirstLetter(type.getDescription()));
                // Matches by type id, not by object identity.
                if (type.getTypeId() == selectedType.getTypeId()) {
                    radioButton.setChecked(true);
                }
                typeRadioGroup.addView(radioButton);
            }
        }

        builder.d(content);
        builder.b(R.string.passengers_dialog_ok, new PassengerTypeClickListener(this, 0));
        builder.a(R.string.passengers_dialog_cancel, new PassengerTypeClickListener(this, 1));

        return builder;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The child at the checked id is the checked button, because ids equal positions; with
        // nothing checked the id is -1 and this returns null.
        View checkedView = typeRadioGroup.getChildAt(typeRadioGroup.getCheckedRadioButtonId());
        if (checkedView != null) {
            checkedView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ScrollToViewLayoutListener(this, checkedView, 0));
        }
        // On a device that cannot detect orientation, scrolling happens only on resume.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        orientationListener.disable();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        orientationListener.disable();
    }
}
