/*
 * Handles taps on saved-search lines and ignores lines with no parameter. A non-favorite line with
 * stored results either reruns a back-ticket search or opens the result fragment with those
 * results. Any other line applies its parameter to the form, with its stored date and direction
 * when it has them, and searches.
 */
package cz.aldetor.cpsk.fragment;

import android.view.View;

import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.view.ParamsDbLine;

import app.connection.CrwsConnectionListener;
import org.joda.time.DateTime;

public final class FjParamItemClickListener implements View.OnClickListener {
    public final FjParamFragment fragment;

    public FjParamItemClickListener(FjParamFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // The clicked view must be a ParamsDbLine; any other view throws ClassCastException.
        ParamsDbLine line = (ParamsDbLine) v;
        FjParamsDb.FjParam param = (FjParamsDb.FjParam) line.getParam();

        if (param == null) {
            return;
        }

        // This flag is set before every branch, including the ones that return when validation
        // fails.
        fragment.reloadPending = true;
        if (!line.favorite && ((FjParamsDb.FjParam) line.getParam()).getConnectionResults() != null) {
            if (fragment.backTicketMode) {
                // In this branch the form's current date is validated, and when validation fails
                // nothing more happens.
                if (!fragment.validateDeparture(fragment.dateTime))
                    return;
                // When DataHelpers.A returns true for the from point and "#loc:", that point's
                // name is parsed before the parameter is applied.
                boolean fromChanged = com.squareup.picasso.DataHelpers.A(param.from, "#loc:");
                if (fromChanged)
                    fragment.parseLocation(param.from.getItem().getName());
                fragment.applyParam(param, true, false);
                fragment.performSearch(null, null, null);
            } else {
                FjResultFragment result = FjResultFragment.newInstance(
                        new FjResultFragment.FjResultActivityParam(param),
                        true, false, fragment.ticket);
                CrwsConnectionListener listener = fragment.connectionListener;
                // The result fragment is pushed only when a connection listener is present, and
                // that listener must be the MainActivity.
                if (listener != null)
                    ((MainActivity) listener).pushFragment(result);
            }
        } else {
            fragment.appContext.analyticsTracker.logAction(fragment.getEventCategory(), fragment.getEventCategory(), "OnTap:Action", "FavouriteConnections");
            // A date is used only for a history line without stored results; favorites always
            // search without one.
            final DateTime dt = line.favorite || param.getConnectionResults() != null ? null : param.getDateTime();
            // ad is null exactly when dt is null; otherwise true means a departure search, because
            // it is the negation of isArrival.
            final Boolean ad = dt != null ? !param.isArrival : null;
            if (fragment.backTicketMode) {
                // The stored date is validated when there is one, otherwise the form's date.
                if (!fragment.validateDeparture(dt != null ? dt : fragment.dateTime))
                    return;
                boolean fromChanged = com.squareup.picasso.DataHelpers.A(param.from, "#loc:");
                if (fromChanged)
                    fragment.parseLocation(param.from.getItem().getName());
                fragment.applyParam(param, true, false);
                if (dt != null)
                    fragment.setDateTime(ad, dt, fragment.timeOnly);
                fragment.performSearch(null, dt, ad);
            } else {
                // Same steps as the back-ticket path, without the departure check.
                boolean fromChanged = com.squareup.picasso.DataHelpers.A(param.from, "#loc:");
                if (fromChanged)
                    fragment.parseLocation(param.from.getItem().getName());
                fragment.applyParam(param, true, false);
                if (dt != null)
                    fragment.setDateTime(ad, dt, fragment.timeOnly);
                fragment.performSearch(null, dt, ad);
            }
        }
    }
}
