/*
 * Applies the advanced search choices from the settings dialog. It dismisses the dialog, merges
 * the chosen flag bits into the shared settings and saves only if they changed. It then refreshes
 * the screen named by targetClassName: the settings screen updates its label, and the main screen
 * recomputes which extended parameters are visible for the selected timetable combination.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import app.favorites.SessionPrefs;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppDataFileClasses;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.view.FjParamExtParams;

public final class AdvancedSearchApplyListener implements View.OnClickListener {

    public final SettingsActivity.AdvancedSearchParametersDialog dialog;
    public final AppSession session;
    public final String targetClassName;

    public AdvancedSearchApplyListener(SettingsActivity.AdvancedSearchParametersDialog dialog, AppSession session,
                                       String targetClassName) {
        this.dialog = dialog;
        this.session = session;
        this.targetClassName = targetClassName;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
        SessionPrefs settings = session.getSettings();
        int settingsChangeFlags = dialog.getSelectedFlags();
        // Locking the settings object keeps this read-modify-write of flags atomic against other
        // writers that lock it too, such as the settings handlers in ModeClickListener.
        synchronized (settings) {
            int oldFlags = settings.flags;
            // Only bits inside mask 0x2a7fe0 are replaced. For example, old flags 0x5 and selected
            // 0x20 give (0x5 & ~mask) | 0x20 = 0x25, so bits outside the mask, such as the 0x4 bit
            // set by the warnings dialog, keep their old value.
            settings.flags = (oldFlags & ~0x2a7fe0) |
                    (settingsChangeFlags & 0x2a7fe0);
            if (oldFlags != settings.flags) {
                settings.save();
            }
        }

        // getActivity is null once the dialog is detached; the flags are still saved, but no
        // screen is refreshed.
        if (dialog.getActivity() != null) {
            if (targetClassName.equals(SettingsActivity.class.getName())) {
                SettingsActivity activity = (SettingsActivity) dialog.getActivity();
                int state = SettingsActivity.DEFAULT_STATE;
                activity.updateFjextLabel();
                return;
            }

            if (targetClassName.equals(MainActivity.class.getName())) {
                CppDataFileClasses.CppDataFile dataFile = session.getCppManager().getDataFile();
                CppDataFileClasses.CppTtInfo ttInfo = null;
                // With no loaded data file or no selected combination, ttInfo stays null and is
                // passed as null to setupExtSettingsVisibilities.
                if (dataFile != null && session.getSettings().getCombId() != null) {
                    ttInfo = dataFile.getTtInfo(session.getSettings().getCombId());
                }
                // The cast relies on targetClassName naming the real host. Only a FjParamFragment
                // that is currently shown has extended parameters to refresh.
                if (((MainActivity) dialog.getActivity()).currentFragment != null && ((MainActivity) dialog.getActivity()).currentFragment instanceof FjParamFragment) {
                    FjParamExtParams extParams = ((FjParamFragment) ((MainActivity) dialog.getActivity()).currentFragment).extParams;
                    if (extParams != null) extParams.setupExtSettingsVisibilities(ttInfo);
                }
            }
        }
    }

}
