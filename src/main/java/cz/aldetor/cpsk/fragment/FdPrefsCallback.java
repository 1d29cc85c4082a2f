/*
 * Handles a newly chosen origin combination id for the departure-parameters fragment. An id equal
 * to fromKey (ignoring case) is ignored. Otherwise the id is stored, may be sent to the user's
 * profile, and the search, the tab and the map button are refreshed.
 */
package cz.aldetor.cpsk.fragment;

import app.favorites.CombIdIntentHandler;
import app.util3.AppUtils;
import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.esws.EswsPrefs.EswsPutPrefsCombinationParam;

public final class FdPrefsCallback extends CombIdIntentHandler {
    public final FdParamFragment fragment;

    public FdPrefsCallback(FdParamFragment fdParamFragment) {
        super();
        this.fragment = fdParamFragment;
    }

    @Override
    public final void onCombIdReceived(String combId) {
        FdParamFragment f = this.fragment;
        if (!AppUtils.equalsIgnoreCaseSafe(f.fromKey, combId)) {
            // The combination is sent only when a profile is active and an earlier fromKey exists,
            // so the first id set while fromKey is null is not sent.
            if (f.session.getSettings().hasActiveProfile() && f.fromKey != null) {
                f.taskFragment.executeTask("TASK_PUT_PREFS_COMBINATION", new EswsPrefs.EswsPutPrefsCombinationParam(f.session.getSettings().userProfile.getId(), combId, 2), null, true, f.sessionId);
            }
            // z tells refreshSearch whether an earlier id was replaced, so it has to be read
            // before fromKey is overwritten below.
            boolean z = false;
            if (f.fromKey != null) {
                z = true;
            }
            f.fromKey = combId;
            f.refreshSearch(true, z);
            f.scrollView.post(new app.connect.DelayedTabSelect(f, 0, 1));
            f.updateMapButtonVisibility();
        }
    }
}
