/*
 * Reacts to a received combination id that differs from the fragment's current one. With an active
 * profile and an earlier id, it runs a task that stores the choice on the server. It then closes
 * the extended parameters, resets the search form, schedules a tab selection and updates the map
 * buttons.
 */
package cz.aldetor.cpsk.fragment;

import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.esws.EswsPrefs.EswsPutPrefsCombinationParam;

import app.favorites.CombIdIntentHandler;
import app.connect.DelayedTabSelect;
import text.StringUtils;

public final class FjParamSelectionListener extends CombIdIntentHandler {
    public final FjParamFragment fragment;

    public FjParamSelectionListener(FjParamFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onCombIdReceived(String combId) {
        // Nothing happens when the received id matches the current one.
        if (!StringUtils.equal(fragment.combId, combId)) {
            if (fragment.appContext.getSettings().hasActiveProfile() && fragment.combId != null)
                fragment.taskFragment.executeTask("TASK_PUT_PREFS_COMBINATION",
                        new EswsPrefs.EswsPutPrefsCombinationParam(fragment.appContext.getSettings().userProfile.getId(), combId, 1),
                        null, true, fragment.taskTag);
            if (fragment.combId != null && fragment.combId != combId) {
                fragment.extParams.setOpen(false, false);
            }
            // Whether this is the first id has to be read before combId is overwritten; its
            // negation is passed to clearSearchForm.
            boolean first = fragment.combId == null;
            fragment.combId = combId;
            fragment.clearSearchForm(false, true, !first, true);
            fragment.scrollView.post(new DelayedTabSelect(fragment, 0, 10));
            fragment.updateMapButtons();
        }
    }
}
