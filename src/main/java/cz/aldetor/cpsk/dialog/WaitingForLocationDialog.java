/*
 * Shows a non-cancelable wait-for-location dialog built from search-connection parameters kept in
 * the fragment arguments. newInstance stores the parameters and a validity flag. build restores
 * them and binds the three text views. It wires back to dismiss and skip to ButtonClickListener
 * with action 2 and the saved parameters.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.circlegate.roboto.RobotoTextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.ButtonClickListener;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.FjParamsDb;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class WaitingForLocationDialog extends b {

    /**
     * These views are set in build and stay null until the dialog view is built.
     */
    public RobotoTextView backView;
    public RobotoTextView skipView;
    public RobotoTextView messageView;

    public static WaitingForLocationDialog newInstance(final CrwsConnections.CrwsSearchConnectionsParam paramCon, final FjParamsDb.FjParam optFjParamToSave, final boolean isValid) {
        WaitingForLocationDialog frag = new WaitingForLocationDialog();

        Bundle args = new Bundle();
        args.putParcelable("paramCon", paramCon);
        args.putParcelable("optFjParamToSave", optFjParamToSave);
        args.putBoolean("isValid", isValid);
        frag.setArguments(args);
        // The back key and outside touches do not close the dialog, so closing it depends on its
        // own back and skip views.
        frag.setCancelable(false);

        return frag;
    }

    @Override
    public final a_2 build(a_2 builder, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
        CrwsConnections.CrwsSearchConnectionsParam paramCon = arguments.getParcelable("paramCon");
        FjParamsDb.FjParam optFjParamToSave = arguments.getParcelable("optFjParamToSave");
        boolean isValid = arguments.getBoolean("isValid");

        builder.t = CustomApplication.getDialogTitleColor();
        builder.r = CustomApplication.getDialogAccentColor();
        builder.s = CustomApplication.getDialogButtonColor();
        // With a null root and attachToRoot false, the view comes back unattached so the builder
        // can take it.
        final View pView = LayoutInflater.from(getActivity()).inflate(R.layout.waiting_for_location_dialog, null, false);
        backView = (RobotoTextView) pView.findViewById(R.id.tv_waiting_for_location_back);
        skipView = (RobotoTextView) pView.findViewById(R.id.tv_waiting_for_location_skip);
        messageView = (RobotoTextView) pView.findViewById(R.id.tv_waiting_for_location);

        // Only a valid request enables skip, recolors it and sets the waiting message; otherwise
        // the layout's own state and text stay.
        if(isValid) {
            skipView.setEnabled(true);
            skipView.setTextColor(ContextCompat.getColor(getActivity(), CustomApplication.getDialogButtonColor()));
            messageView.setText(getResources().getString(R.string.waiting_for_location));
        }

        backView.setOnClickListener(v -> dismiss());
        skipView.setOnClickListener(new ButtonClickListener(this, paramCon, optFjParamToSave, 2));

        builder.d(pView);
        return builder;
    }
}
