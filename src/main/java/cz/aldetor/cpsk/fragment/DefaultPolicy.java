/*
 * Handles clicks that open the detail page of a train restriction or exception, from either a
 * journey detail or a trip detail screen. Kind 0 casts the owner to FjDetailFragment, and any
 * other kind casts it to TripDetailFragment. isLocal chooses WebLocalActivity, which also receives
 * the restriction section and an open-button label, over WebActivity, which receives only the URL
 * and title. Each branch needs a host context and a ready or added fragment. It picks the
 * exclusion or exception title and a screen name from isException, starts the activity and logs an
 * analytics action.
 */
package cz.aldetor.cpsk.fragment;

import android.content.Context;
import android.view.View;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.WebActivity;
import cz.aldetor.cpsk.activity.WebLocalActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsRestrictions;
import app.fragment.MainFragment;

/**
 * The owner must be an FjDetailFragment for kind 0 and a TripDetailFragment otherwise, or onClick
 * throws ClassCastException.
 */
public final class DefaultPolicy implements View.OnClickListener {
    public final int kind;
    /**
     * true selects WebLocalActivity, false selects WebActivity.
     */
    public final boolean isLocal;
    public final CrwsRestrictions.CrwsRestriction restriction;
    public final MainFragment owner;

    public DefaultPolicy(MainFragment mainFragment, boolean z, CrwsRestrictions.CrwsRestriction crwsRestrictions$CrwsRestriction, int i) {
        this.kind = i;
        this.owner = mainFragment;
        this.isLocal = z;
        this.restriction = crwsRestrictions$CrwsRestriction;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i;
        int i2 = this.kind;
        boolean z = this.isLocal;
        MainFragment mainFragment = this.owner;
        CrwsRestrictions.CrwsRestriction crwsRestrictions$CrwsRestriction = this.restriction;
        switch (i2) {
            case 0:
                FjDetailFragment fjDetailFragment = (FjDetailFragment) mainFragment;
                if (z) {
                    // The journey case is gated by the fragment's own isReady, where the trip case
                    // below checks isAdded; a click without a host context or while not ready is
                    // ignored.
                    if (fjDetailFragment.hostContext == null || !fjDetailFragment.isReady()) {
                        return;
                    }
                    Context context = fjDetailFragment.hostContext;
                    // Restrictions that are not exceptions use the exclusion title.
                    if (!crwsRestrictions$CrwsRestriction.isException()) {
                        i = R.string.train_exclusion;
                    } else {
                        i = R.string.train_exception;
                    }
                    String string = fjDetailFragment.getString(i);
                    String section = crwsRestrictions$CrwsRestriction.getSection();
                    int i3 = AppSession.OFFLINE_FEATURES_MODE;
                    // createDetailUrlIfCan receives the shared BaseTaskHost instance; the last
                    // argument labels the screen ConnectionExceptions or ConnectionRestriction.
                    fjDetailFragment.startActivity(WebLocalActivity.createIntent(context, string, section, crwsRestrictions$CrwsRestriction.createDetailUrlIfCan(BaseTaskHost.instance), fjDetailFragment.getString(R.string.train_restrictions_exclusion_open), crwsRestrictions$CrwsRestriction.isException() ? "ConnectionExceptions" : "ConnectionRestriction"));
                    fjDetailFragment.globalContext.analyticsTracker.logAction("ConnectionDetail", "ConnectionDetail", "OnTap:Action", "ShowRestrictionDetail");
                    return;
                } else if (fjDetailFragment.hostContext == null || !fjDetailFragment.isReady()) {
                    return;
                } else {
                    Context context2 = fjDetailFragment.hostContext;
                    int i4 = AppSession.OFFLINE_FEATURES_MODE;
                    // The web variant passes the URL before the title, the reverse of the local
                    // variant, with false and null for its middle arguments.
                    fjDetailFragment.startActivity(WebActivity.createIntent(context2, crwsRestrictions$CrwsRestriction.createDetailUrlIfCan(BaseTaskHost.instance), fjDetailFragment.getString(!crwsRestrictions$CrwsRestriction.isException() ? R.string.train_exclusion : R.string.train_exception), false, null, crwsRestrictions$CrwsRestriction.isException() ? "ConnectionExceptions" : "ConnectionRestriction"));
                    // Both journey branches log the same ShowRestrictionDetail action, so
                    // analytics does not tell the two viewers apart.
                    fjDetailFragment.globalContext.analyticsTracker.logAction("ConnectionDetail", "ConnectionDetail", "OnTap:Action", "ShowRestrictionDetail");
                    return;
                }
            default:
                TripDetailFragment tripDetailFragment = (TripDetailFragment) mainFragment;
                if (z) {
                    // The trip screen checks isAdded rather than the readiness check used for
                    // journeys.
                    if (tripDetailFragment.hostContext != null && tripDetailFragment.isAdded()) {
                        Context context3 = tripDetailFragment.hostContext;
                        String string2 = tripDetailFragment.getString(!crwsRestrictions$CrwsRestriction.isException() ? R.string.train_exclusion : R.string.train_exception);
                        String section2 = crwsRestrictions$CrwsRestriction.getSection();
                        int i5 = AppSession.OFFLINE_FEATURES_MODE;
                        // Trip screens tag the page TrainExceptions or TrainRestriction instead of
                        // the Connection names.
                        tripDetailFragment.startActivity(WebLocalActivity.createIntent(context3, string2, section2, crwsRestrictions$CrwsRestriction.createDetailUrlIfCan(BaseTaskHost.instance), tripDetailFragment.getString(R.string.train_restrictions_exclusion_open), crwsRestrictions$CrwsRestriction.isException() ? "TrainExceptions" : "TrainRestriction"));
                        tripDetailFragment.globalContext.analyticsTracker.logAction("TrainDetail", "TrainDetail", "OnTap:Action", "ShowRestrictionDetail");
                        return;
                    }
                    return;
                } else if (tripDetailFragment.hostContext != null && tripDetailFragment.isAdded()) {
                    Context context4 = tripDetailFragment.hostContext;
                    int i6 = AppSession.OFFLINE_FEATURES_MODE;
                    tripDetailFragment.startActivity(WebActivity.createIntent(context4, crwsRestrictions$CrwsRestriction.createDetailUrlIfCan(BaseTaskHost.instance), tripDetailFragment.getString(!crwsRestrictions$CrwsRestriction.isException() ? R.string.train_exclusion : R.string.train_exception), false, null, crwsRestrictions$CrwsRestriction.isException() ? "TrainExceptions" : "TrainRestriction"));
                    // Logged under the TrainDetail category for both viewers.
                    tripDetailFragment.globalContext.analyticsTracker.logAction("TrainDetail", "TrainDetail", "OnTap:Action", "ShowRestrictionDetail");
                    return;
                } else {
                    return;
                }
        }
    }
}
