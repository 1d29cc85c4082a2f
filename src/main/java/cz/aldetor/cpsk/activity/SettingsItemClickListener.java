/*
 * Routes taps on SettingsActivity rows by the type given at construction. Most types open one of
 * the activity's settings dialogs through the support fragment manager, and some log the tap to
 * the analytics tracker first. Type 8 starts an offline data update check, and type 9 asks
 * MultiCallback to request consent. Any type above 12, or below 0, opens the form prefill dialog.
 */
package cz.aldetor.cpsk.activity;

import android.os.Bundle;
import android.view.View;

import cz.aldetor.cpsk.common.MultiCallback;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.crws.CrwsResources;

public final class SettingsItemClickListener implements View.OnClickListener {
    // Selects which settings item was tapped.
    public final int type;
    /**
     * Host activity that supplies the fragment manager, analytics tracker, refresh control, CPP
     * manager and task fragment.
     */
    public final SettingsActivity activity;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // For example, type 7 logs Language and shows LanguageSettingsDialog, while type 8 shows
        // no dialog at all.
        switch (this.type) {
            case 0:
                // Only types 0, 3, 6, 7, 11 and the default case log an OnTap:Action event; the
                // other dialog rows open without logging.
                this.activity.settingsHolder.analyticsTracker.logAction("Settings", "Settings", "OnTap:Action", "AutomaticUpdates");
                SettingsActivity.AutomaticUpdatesDialog automaticUpdatesDialog = new SettingsActivity.AutomaticUpdatesDialog();
                // The tag identifies the fragment in the fragment manager, so each dialog uses its
                // own fixed tag string; sharing one tag between two dialogs would make lookups by
                // tag ambiguous.
                automaticUpdatesDialog.show(this.activity.getSupportFragmentManager(), "cz.aldetor.cpsk.activity.SettingsActivity$b");
                return;
            case 1:
                SettingsActivity.AutomaticRefreshDialog automaticRefreshDialog = new SettingsActivity.AutomaticRefreshDialog();
                automaticRefreshDialog.show(this.activity.getSupportFragmentManager(), "cz.aldetor.cpsk.activity.SettingsActivity$c");
                return;
            case 2:
                SettingsActivity.SyncUserPrefsDialog syncUserPrefsDialog = new SettingsActivity.SyncUserPrefsDialog();
                syncUserPrefsDialog.show(this.activity.getSupportFragmentManager(), "cz.aldetor.cpsk.activity.SettingsActivity$k");
                return;
            case 3:
                this.activity.settingsHolder.analyticsTracker.logAction("Settings", "Settings", "OnTap:Action", "QuestionsAndWarnings");
                SettingsActivity.WarningsSettingsDialog warningsSettingsDialog = new SettingsActivity.WarningsSettingsDialog();
                warningsSettingsDialog.show(this.activity.getSupportFragmentManager(), "cz.aldetor.cpsk.activity.SettingsActivity$m");
                return;
            case 4:
                SettingsActivity.GymEmissionsDialog gymEmissionsDialog = new SettingsActivity.GymEmissionsDialog();
                gymEmissionsDialog.show(this.activity.getSupportFragmentManager(), "cz.aldetor.cpsk.activity.SettingsActivity$f");
                return;
            case 5:
                SettingsActivity.AppShortcutsSettingsDialog appShortcutsSettingsDialog = new SettingsActivity.AppShortcutsSettingsDialog();
                appShortcutsSettingsDialog.show(this.activity.getSupportFragmentManager(), "cz.aldetor.cpsk.activity.SettingsActivity$j");
                return;
            case 6:
                this.activity.settingsHolder.analyticsTracker.logAction("Settings", "Settings", "OnTap:Action", "Theme");
                SettingsActivity.ThemeSettingsDialog themeSettingsDialog = new SettingsActivity.ThemeSettingsDialog();
                themeSettingsDialog.show(this.activity.getSupportFragmentManager(), "cz.aldetor.cpsk.activity.SettingsActivity$l");
                return;
            case 7:
                this.activity.settingsHolder.analyticsTracker.logAction("Settings", "Settings", "OnTap:Action", "Language");
                SettingsActivity.LanguageSettingsDialog languageSettingsDialog = new SettingsActivity.LanguageSettingsDialog();
                languageSettingsDialog.show(this.activity.getSupportFragmentManager(), "cz.aldetor.cpsk.activity.SettingsActivity$g");
                return;
            case 8:
                // The hash of this data file becomes the parameter of the update check task.
                CppDataFile dataFile = this.activity.settingsHolder.getCppManager().getDataFile();
                // Nothing happens when swipeRefresh is refreshing or no data file exists, so the task
                // never starts without a hash.
                if (!this.activity.swipeRefresh.isRefreshing() && dataFile != null) {
                    CrwsResources.CrwsCheckOfflineDataUpdateParam crwsCheckOfflineDataUpdateParam = new CrwsResources.CrwsCheckOfflineDataUpdateParam(dataFile.getHash().toString());
                    // Turning the refresh indicator on before the task starts makes the guard
                    // above reject further taps until something turns it off again.
                    this.activity.swipeRefresh.setRefreshing(true);
                    this.activity.getTaskFragment().executeTask("TASK_CHECK_UPDATES", crwsCheckOfflineDataUpdateParam, null, true, null);
                    // OnTap:Update is logged only when a check actually starts; a rejected tap
                    // logs nothing.
                    this.activity.settingsHolder.analyticsTracker.logAction("Settings", "Settings", "OnTap:Update", "UpdateDataCheck");
                    return;
                }
                return;
            case 9:
                MultiCallback.getInstance().requestConsent(this.activity, true);
                return;
            case 10:
                SettingsActivity.DeparturesAtFavoritesDialog departuresAtFavoritesDialog = new SettingsActivity.DeparturesAtFavoritesDialog();
                departuresAtFavoritesDialog.show(this.activity.getSupportFragmentManager(), "cz.aldetor.cpsk.activity.SettingsActivity$d");
                return;
            case 11:
                this.activity.settingsHolder.analyticsTracker.logAction("Settings", "Settings", "OnTap:Action", "AdvancedSearchParameters");
                // The dialog receives SettingsActivity's fully qualified class name under the key
                // source through its arguments Bundle, so the value survives fragment recreation.
                String name = SettingsActivity.class.getName();
                SettingsActivity.AdvancedSearchParametersDialog advancedSearchParametersDialog = new SettingsActivity.AdvancedSearchParametersDialog();
                Bundle bundle = new Bundle();
                bundle.putString("source", name);
                advancedSearchParametersDialog.setArguments(bundle);
                advancedSearchParametersDialog.show(this.activity.getSupportFragmentManager(), "cz.aldetor.cpsk.activity.SettingsActivity$e");
                return;
            case 12:
                SettingsActivity.DefaultParameterValuesDialog defaultParameterValuesDialog = new SettingsActivity.DefaultParameterValuesDialog();
                defaultParameterValuesDialog.show(this.activity.getSupportFragmentManager(), "cz.aldetor.cpsk.activity.SettingsActivity$i");
                return;
            // Every type above 12, and any negative type, lands here.
            default:
                this.activity.settingsHolder.analyticsTracker.logAction("Settings", "Settings", "OnTap:Action", "PrefillingForm");
                SettingsActivity.PreloadFromDialog preloadFromDialog = new SettingsActivity.PreloadFromDialog();
                preloadFromDialog.show(this.activity.getSupportFragmentManager(), "cz.aldetor.cpsk.activity.SettingsActivity$h");
                return;
        }
    }

    /**
     * The type is fixed at creation, so each row needs its own listener; for example, type 6
     * always opens the theme dialog.
     */
    public SettingsItemClickListener(SettingsActivity settingsActivity, int i) {
        this.type = i;
        this.activity = settingsActivity;
    }
}
