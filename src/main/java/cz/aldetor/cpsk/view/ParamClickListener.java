/*
 * Click listener for the extended search parameter screen, with the constructor index choosing the
 * action. Indexes 0, 2 and 4 open another screen through the FjParamFragment reached from
 * params.callbacks: the vehicle picker, the agency picker or the autocomplete activity. Indexes 1,
 * 3 and 5 reset vehicles, agencies or the via place to empty or default values, and the remaining
 * indexes show the maximum changes or minimum interchange popups. When callbacks is null, the
 * screen-opening indexes do nothing.
 */
package cz.aldetor.cpsk.view;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cz.aldetor.cpsk.activity.AgenciesActivity;
import cz.aldetor.cpsk.activity.VehiclesActivity;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.fragment.FjParamCallback;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import com.google.common.collect.ImmutableList;

public final class ParamClickListener implements View.OnClickListener {
    public final int index;
    public final FjParamExtParams params;

    public ParamClickListener(FjParamExtParams params, int index) {
        this.index = index;
        this.params = params;
    }

    @Override
    public final void onClick(View v) {
        switch (index) {
            case 0:
                // callbacks is cast to FjParamCallback, so any other implementation throws
                // ClassCastException here.
                ParamsViewMarker marker = params.callbacks;
                if (marker != null) {
                    FjParamFragment fragment = ((FjParamCallback) marker).fragment;
                    // Without a non-empty combId the picker is not opened and the click has no
                    // effect.
                    if (!TextUtils.isEmpty(fragment.combId)) {
                        // The result comes back to the fragment's onActivityResult under request
                        // code 1003, while the agency picker below uses 1006, so the two results
                        // arrive under different codes.
                        fragment.startActivityForResult(new Intent(fragment.extParams.getContext(), VehiclesActivity.class).putExtra(
                                "cz.aldetor.cpsk.activity.VehiclesActivity",
                                new VehiclesActivity.VehiclesActivityParam(fragment.combId, fragment.extParams.vehicles)),
                                1003);
                        break;
                    }
                }
                break;
            case 1:
                params.setVehicles(ImmutableList.of());
                break;
            case 2:
                ParamsViewMarker marker2 = params.callbacks;
                if (marker2 != null) {
                    FjParamFragment fragment2 = ((FjParamCallback) marker2).fragment;
                    if (!TextUtils.isEmpty(fragment2.combId)) {
                        // Passes the current agencies read with getAgencies(false), so the picker
                        // starts from the present selection.
                        fragment2.startActivityForResult(new Intent(fragment2.extParams.getContext(), AgenciesActivity.class).putExtra(
                                "cz.aldetor.cpsk.activity.AgenciesActivity",
                                new AgenciesActivity.AgenciesActivityParam(fragment2.combId, fragment2.extParams.getAgencies(false))),
                                1006);
                        break;
                    }
                }
                break;
            case 3:
                params.setAgencies(new FjParamsDb.Agencies(ImmutableList.of(), false));
                params.setAgenciesString("");
                break;
            case 4:
                ParamsViewMarker marker3 = params.callbacks;
                if (marker3 != null) {
                    FjParamFragment fragment3 = ((FjParamCallback) marker3).fragment;
                    // Unlike the pickers, this opens the autocomplete activity without checking
                    // combId.
                    fragment3.openAcActivity("", "", false, 0, true);
                    break;
                }
                break;
            case 5:
                params.setVia(CrwsPlaces.CrwsObjectName.DEFAULT);
                break;
            case 6:
                FjParamExtParams.showMaxChangesPopup(params);
                break;
            // Every index above 6 falls here and opens the minimum interchange popup.
            default:
                FjParamExtParams.showMinInterchangePopup(params);
                break;
        }
    }
}
