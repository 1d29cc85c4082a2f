/*
 * Handles clicks for several screens; mode decides both the action and the runtime types of host
 * and payload. Mode 0 copies an install id, 1 applies the default-parameters flag and syncs it
 * into the stored extended parameters, 2 switches user preference sync, 3 applies a theme change
 * and restarts, 4 applies the warnings flag, and any other value opens payload as a web address.
 * Most settings modes follow one pattern: read the dialog's selected flags, merge a single mask
 * under the settings lock, save only on change, then refresh a label on the settings activity if
 * one is attached.
 */
package cz.aldetor.cpsk.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import app.favorites.SessionPrefs;
import app.log.CommonUtils;
import app.log.DebugFlags;
import app.ui.TicketHtmlBuilder;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.common.AnalyticsLogger;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.db.FjParamsDb;

public final class ModeClickListener implements View.OnClickListener {
    public final int mode;
    /**
     * host and payload are untyped and each mode casts them, so a mismatch between mode and
     * argument types fails with ClassCastException on click.
     */
    public final Object host;
    public final Object payload;

    public ModeClickListener(int mode, Object host, Object payload) {
        this.mode = mode;
        this.host = host;
        this.payload = payload;
    }

    /**
     * Copies only bit 0x4 from the warnings dialog. For example, old 0x1 and selected 0x7 give
     * (0x1 & ~4) | 4 = 0x5.
     */
    private void applySettings(View view) {
        SettingsActivity.WarningsSettingsDialog dialog = (SettingsActivity.WarningsSettingsDialog) host;
        AppSession session = (AppSession) payload;
        dialog.dismiss();
        SessionPrefs settings = session.getSettings();
        int settingsChangeFlags = dialog.getSelectedFlags();
        synchronized (settings) {
            int oldFlags = settings.flags;
            settings.flags = (oldFlags & ~4) | (settingsChangeFlags & 4);
            if (oldFlags != settings.flags) {
                settings.save();
            }
        }

        if (dialog.getActivity() != null) {
            SettingsActivity act = (SettingsActivity) dialog.getActivity();
            int state = SettingsActivity.DEFAULT_STATE;
            act.updateWarningsLabel();
        }
    }

    @Override
    public final void onClick(View v) {
        int mode = this.mode;
        switch (mode) {
            case 0: {
                AboutActivity act0 = (AboutActivity) host;
                String installId = (String) payload;
                int flag = AboutActivity.DEFAULT_FLAG;
                ClipboardManager clipboard = (ClipboardManager) act0.getSystemService(Context.CLIPBOARD_SERVICE);
                // A null clipboard service skips the copy without any message.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(ClipData.newPlainText(act0.getString(R.string.about_install_id_label), installId));
                    // The confirmation toast is shown only while DebugFlags.enabled is set;
                    // otherwise the copy is silent.
                    if (DebugFlags.enabled) {
                        act0.makeToastWithResId(act0, R.string.about_install_id_copied, Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            case 1: {
                SettingsActivity.DefaultParameterValuesDialog dialog0 = (SettingsActivity.DefaultParameterValuesDialog) host;
                AppSession session0 = (AppSession) payload;
                SessionPrefs settings0 = session0.getSettings();
                int settingsChangeFlags0 = dialog0.getSelectedFlags();
                synchronized (settings0) {
                    int oldFlags = settings0.flags;
                    // Only bit 0x400000 changes here, so flags owned by the other dialogs stay as
                    // they were.
                    settings0.flags = ((oldFlags & ~0x400000) | (settingsChangeFlags0 & 0x400000));
                    if (oldFlags != settings0.flags) {
                        settings0.save();
                    }
                }

                if (dialog0.getActivity() != null && dialog0.getActivity() instanceof SettingsActivity) {
                    SettingsActivity act0 = (SettingsActivity) dialog0.getActivity();
                    int state = SettingsActivity.DEFAULT_STATE;
                    act0.updatePresetParametersLabel();
                }
                // Unlike the other modes, this one dismisses the dialog only after the label
                // refresh, while getActivity is still used.
                dialog0.dismiss();
                String combId = session0.getSettings().getCombId();
                // When a combination is selected, its stored extended parameters get the walking
                // flag from flagNotSet, are written back, and listeners are notified. getExtParam
                // must return an object for that id.
                if (combId != null) { // update the params in database
                    FjParamsDb.FjExtParam param = session0.getSyncManager().getExtParam(combId);
                    param.setWalkingBeginningEnd(session0.getSettings().flagNotSet());
                    session0.getSyncManager().putExtParam(combId, param);
                    session0.getSyncManager().notifyChanged();
                }
                return;
            }
            case 2: {
                SettingsActivity.SyncUserPrefsDialog dialog = (SettingsActivity.SyncUserPrefsDialog) host;
                AppSession session = (AppSession) payload;
                dialog.dismiss();
                // Sync is turned on only when selectedMode is 1; any other value turns it off.
                boolean newActiveStatus = dialog.selectedMode == 1;

                session.getSettings().setActive(newActiveStatus);

                // Update UI
                if (dialog.getActivity() != null) {
                    SettingsActivity act = (SettingsActivity) dialog.getActivity();
                    int state = SettingsActivity.DEFAULT_STATE;
                    int sync = R.string.settings_sync_user_prefs_off;
                    // The label follows hasActiveProfile, so it shows what the settings report
                    // after setActive rather than the requested value.
                    if (act.settingsHolder.getSettings().hasActiveProfile()) {
                        sync = R.string.settings_sync_user_prefs_on;
                    }
                    act.txtSyncUserPrefs.setText(sync);

                    // Turning sync off also opens the delete-preferences dialog with false as its
                    // argument.
                    if (dialog.selectedMode == 0) {
                        ((BaseActivity) dialog.getActivity()).showDeletePrefsDialog(false);
                    }
                }
                return;
            }
            case 3: {
                SettingsActivity.ThemeSettingsDialog dialog1 = (SettingsActivity.ThemeSettingsDialog) host;
                AppSession session1 = (AppSession) payload;
                dialog1.dismiss();
                // If the selection is unchanged, the only effect is the dismissal above.
                if (dialog1.originalMode != dialog1.selectedMode) {
                    session1.getSettings().setHeaderLevel(dialog1.selectedMode);
                    if (dialog1.getActivity() != null) {
                        SettingsActivity act0 = (SettingsActivity) dialog1.getActivity();
                        int state = SettingsActivity.DEFAULT_STATE;
                        act0.updateThemeLabel();
                    }
                    CustomApplication app = (CustomApplication) dialog1.getActivity().getApplication();
                    // The static darkTheme flag is recomputed as the opposite of isDaytime before
                    // the restart.
                    CustomApplication.darkTheme = !CustomApplication.component.isDaytime();

                    AnalyticsLogger tracker = session1.analyticsTracker;
                    // Logs the theme change with value -1 and the chosen theme's name.
                    tracker.logActionWithValue("Settings", "Settings", "OnTap:UpdateSettings", "ThemeChange", -1L, dialog1.themeName);
                    SettingsActivity.restartApplication((SettingsActivity) dialog1.getActivity());
                }
                return;
            }
            case 4:
                applySettings(v);
                return;
            default: {
                WebLocalActivity act0 = (WebLocalActivity) host;
                String url = (String) payload;
                int state = WebLocalActivity.INITIAL_STATE;
                String TAG = TicketHtmlBuilder.TAG;
                // An empty address skips the launch and goes straight to the error toast at the
                // end.
                if (!url.isEmpty()) {
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                    } else {
                        url = "http://" + url;
                    }

                    try {
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The intent is started whichever way resolveActivity answers; if the
                        // launch throws, the catch below reports the error.
                        if (launchBrowser.resolveActivity(act0.getPackageManager()) != null) { // the device has a web browser
                            act0.startActivity(launchBrowser);
                        } else {
                            act0.startActivity(launchBrowser);
                        }
                        // Returning after a successful launch is the only way to skip the error
                        // toast.
                        return;
                    } catch (Exception e) {
                        CommonUtils.reportErrorWithCause(TAG, "Error opening URL in browser", e);
                    }
                }
                // Reached when the address is empty or when launching the browser threw.
                act0.showTextToast(act0.getString(R.string.err_unknown_error), Toast.LENGTH_LONG);
            }
        }

    }
}
