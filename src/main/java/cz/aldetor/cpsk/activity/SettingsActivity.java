/*
 * Drives the settings screen: it finds each setting row, gives it a SettingsItemClickListener with
 * its own numeric code, and on every resume rewrites the row labels from the shared SessionPrefs
 * reached through BaseTaskHost.instance. Most preferences are held either as small integer modes
 * (state, refreshLevel, level, mode, netMode) or as bits in one flags int, and each label method
 * reads the same field or bit that its nested dialog edits. The dialogs seed their radio buttons
 * or checkboxes from those prefs, keep the pending choice in selectedMode or a checkbox list, and
 * save it across recreation under ARG_MODE or ARG_SAVED_STATE_FLAGS. A data-update check reports
 * back through onTaskCompleted, which may show a download prompt whose answer arrives in
 * handleDownloadPromptResult.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.circlegate.roboto.RobotoRadioButton;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.billing.BillingFragment;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.crws.CrwsResources.CrwsCheckOfflineDataUpdateResult;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.service.UpdateService;
import cz.aldetor.cpsk.view.SeatIconsRow;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;
import display.DisplayUtils;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import util.LanguageCodeUtil;
import app.ranges2.ProducerUtils;
import prompts.PromptDialogCallback;
import prompts.PromptDialogFragment;
import app.favorites.SessionPrefs;
import app.ui.ViewHelpers;
import app.util3.AppUtils;

import java.util.ArrayList;

/**
 * Settings activity
 */
public class SettingsActivity extends BaseActivityWithActionBar implements TaskCompletionListener, PromptDialogCallback {

    // Key for accessing to arguments inside intent
    public static final String EXTRA_SHOW_EXT_PARAMS = "showExtParams";
    public static final String EXTRA_SHOW_PRELOAD_FROM = "showPreloadFrom";
    public static final String EXTRA_SCROLL_TO_IDOS_WITHOUT_ADS = "scrollToIdosWithoutAds";

    /**
     * Used both as the prompt fragment's tag and as its command string; handleDownloadPromptResult
     * acts only when the returned command equals this value.
     */
    private static final String DIALOG_PROMPT_DOWNLOAD_NOW = "DIALOG_PROMPT_DOWNLOAD_NOW";
    /**
     * Tag of the data-update check task. onTaskCompleted throws for any other tag, and
     * updateRefreshingState asks the task fragment whether a task with this tag is still present.
     */
    private static final String TASK_CHECK_UPDATES = "TASK_CHECK_UPDATES";
    /**
     * Bundle key that carries the new data hash from the out-of-date prompt back to
     * handleDownloadPromptResult.
     */
    private static final String ARG_HASH = "hash";
    /**
     * Key under which the radio-based dialogs save selectedMode; build reads it back only when a
     * saved state exists, and the saved value then overrides the value seeded from prefs.
     */
    private static final String ARG_MODE = "mode";
    /**
     * Key for a dialog's checkbox state packed as flag bits. build uses -1 to mean no saved state,
     * and a packed value never equals -1 because it is an OR of a few positive single bits.
     */
    private static final String ARG_SAVED_STATE_FLAGS = "savedStateFlags";

    /**
     * Bit in SessionPrefs.flags: when set, updatePresetParametersLabel shows the by-user label,
     * otherwise the by-IDOS label.
     */
    private static final int FLAG_PRESET_PARAMETERS = 0x400000;
    /**
     * Bit in SessionPrefs.flags for the prefill source: clear gives the my-location label and a
     * checked box in PreloadFromDialog, set gives the nearest-station label and an unchecked box.
     */
    private static final int FLAG_PRELOAD_FROM = 0x40000;
    /**
     * Bit in SessionPrefs.flags for the gym emissions option, stored inverted: a clear bit shows
     * the option as on and its checkbox as checked.
     */
    private static final int FLAG_GYM_EMISSIONS = 0x100000;

    /**
     * Starting value for the OR loops that pack checkbox tags into flags.
     */
    private static final int DEFAULT_FLAG = 0;
    public static final int DEFAULT_STATE = 0;

    public SwipeRefreshLayout swipeRefresh;
    public ScrollView scrollView;
    public View rootAutoUpdates;
    public TextView txtAutoUpdates;
    public View rootCheckUpdates;
    public TextView txtCheckUpdates;
    public View rootIdosWithoutAds;
    public View rootCmp;
    public View rootIdosWithoutAdsDivider;
    public TextView txtIdosWithoutAds;
    public View rootDeparturesAtFavorites;
    public TextView txtDeparturesAtFavorites;
    public View rootFjext;
    public TextView txtFjext;
    public TextView tvPresetParametersValue;
    public View rootPreloadFrom;
    public TextView txtPreloadFrom;
    public View rootAutomaticRefresh;
    public TextView txtAutomaticRefresh;
    public View rootSyncUserPrefs;
    public TextView txtSyncUserPrefs;
    public View rootWarnings;
    public TextView txtWarnings;
    public View rootShortcuts;
    public TextView txtShortcuts;
    public View rootTheme;
    public TextView txtTheme;
    public View rootLanguage;
    public TextView txtLanguage;
    public View rootGymEmissions;
    public TextView txtGymEmissions;

    /**
     * Shared session taken from BaseTaskHost.instance in onCreate; every label method reads its
     * prefs through getSettings() on this object.
     */
    public AppSession settingsHolder;

    /**
     * Headless billing fragment, looked up by tag before being added; its state is fed to
     * updateListener in onResume and its handled field decides the preset in AdsOffDialog.
     */
    public BillingFragment billingFragment;
    /**
     * Last prompt instance. It is passed back into PromptDialogFragment.createAndShow and replaced
     * by its return value; onCreate restores it by tag so a prompt that survived recreation is
     * known.
     */
    public PromptDialogFragment downloadPromptFragment;

    /**
     * Registered in onResume and unregistered in onPause, so registration follows the foreground
     * period of the screen.
     */
    public final SettingsActivityTask dataListener = new SettingsActivityTask(this);
    public final SettingsBillingListener updateListener = new SettingsBillingListener(this);
    public LinearLayout rootPresetParameters;
    public final SettingsPurchaseClickListener prefsListener = new SettingsPurchaseClickListener(this);

    /**
     * Restarts the app from its launcher entry. The package's launch intent gets
     * FLAG_ACTIVITY_NEW_TASK together with FLAG_ACTIVITY_CLEAR_TASK, which finish every activity
     * of the existing task before the launcher activity starts. ViewHelpers.resumeAds is called
     * first with a newly created WebView.
     */
    public static void restartApplication(SettingsActivity cont) {
        ViewHelpers.resumeAds(new WebView(cont), cont);

        final Intent i = cont.getApplication().getPackageManager().getLaunchIntentForPackage(cont.getApplication().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cont.startActivity(i);
    }

    /**
     * Builds the intent that opens this screen. onCreate honours at most one of the three
     * booleans, in the order showExtParams, showPreloadFrom, scrollToIdosWithoutAds; for example
     * (true, true, false) only triggers the advanced-parameters row.
     */
    public static Intent createIntent(Context context, boolean showExtParams, boolean showPreloadFrom, boolean scrollToIdosWithoutAds) {
        return new Intent(context, SettingsActivity.class)
                .putExtra(EXTRA_SHOW_EXT_PARAMS, showExtParams)
                .putExtra(EXTRA_SHOW_PRELOAD_FROM, showPreloadFrom)
                .putExtra(EXTRA_SCROLL_TO_IDOS_WITHOUT_ADS, scrollToIdosWithoutAds);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or every lookup would return
        // null.
        setContentView(R.layout.settings_activity);

        setTitle(getResources().getString(R.string.title_settings));
        // show back button arrow in action bar if applicable
        if (getSupportActionBar() != null) {
            //noinspection ConstantConditions
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        new Handler();
        // Must be assigned before the visibility checks below, which read userProfile and
        // fetchCountE through it.
        settingsHolder = BaseTaskHost.instance;

        // All view fields are bound here once; the label methods called from onResume rely on
        // these lookups having found their views.
        swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        scrollView = findViewById(R.id.scroll_view);
        rootAutoUpdates = findViewById(R.id.root_auto_updates);
        txtAutoUpdates = findViewById(R.id.txt_auto_updates);
        rootCheckUpdates = findViewById(R.id.root_check_updates);
        txtCheckUpdates = findViewById(R.id.txt_check_updates);
        rootIdosWithoutAds = findViewById(R.id.root_idos_without_ads);
        rootCmp = findViewById(R.id.root_cmp);
        rootIdosWithoutAdsDivider = findViewById(R.id.root_idos_without_ads_divider);
        txtIdosWithoutAds = findViewById(R.id.txt_idos_without_ads);
        rootDeparturesAtFavorites = findViewById(R.id.root_departures_at_favorites);
        txtDeparturesAtFavorites = findViewById(R.id.txt_departures_at_favorites);
        rootFjext = findViewById(R.id.root_fjext);
        txtFjext = findViewById(R.id.txt_fjext);
        rootPresetParameters = findViewById(R.id.root_preset_parameters);
        tvPresetParametersValue = findViewById(R.id.tv_preset_parameters_value);
        rootPreloadFrom = findViewById(R.id.root_preload_from);
        txtPreloadFrom = findViewById(R.id.txt_preload_from);
        rootAutomaticRefresh = findViewById(R.id.root_automatic_refresh);
        txtAutomaticRefresh = findViewById(R.id.txt_automatic_refresh);
        rootSyncUserPrefs = findViewById(R.id.root_sync_user_prefs);
        txtSyncUserPrefs = findViewById(R.id.txt_sync_user_prefs);
        rootWarnings = findViewById(R.id.root_warnings);
        txtWarnings = findViewById(R.id.txt_warnings);
        rootShortcuts = findViewById(R.id.root_shortcuts);
        txtShortcuts = findViewById(R.id.txt_shortcuts);
        rootTheme = findViewById(R.id.root_theme);
        txtTheme = findViewById(R.id.txt_theme);
        rootLanguage = findViewById(R.id.root_language);
        txtLanguage = findViewById(R.id.txt_language);
        rootGymEmissions = findViewById(R.id.root_gym_emissions);
        txtGymEmissions = findViewById(R.id.txt_gym_emissions);

        {
            // The ad-free row and its divider are always made visible, whatever the layout
            // declares.
            rootIdosWithoutAds.setVisibility(View.VISIBLE);
            rootIdosWithoutAdsDivider.setVisibility(View.VISIBLE);
        }

        {
            // The sync row and its divider are shown only when a user profile is stored.
            final int visible = settingsHolder.getSettings().userProfile != null ? View.VISIBLE : View.GONE;
            rootSyncUserPrefs.setVisibility(visible);
            findViewById(R.id.divider_sync_user_prefs).setVisibility(visible);
        }

        // Missing extras read as false, so a plain launch without createIntent triggers none of
        // the automatic actions below.
        final boolean showExtParams = getIntent().getBooleanExtra(EXTRA_SHOW_EXT_PARAMS, false);
        final boolean showPreloadFrom = getIntent().getBooleanExtra(EXTRA_SHOW_PRELOAD_FROM, false);
        final boolean scrollToIdosWithoutAds = getIntent().getBooleanExtra(EXTRA_SCROLL_TO_IDOS_WITHOUT_ADS, false);

        // After a configuration change the fragment manager restores the earlier BillingFragment,
        // so it is looked up by tag first and only added when absent; adding it unconditionally
        // would leave two instances.
        billingFragment = (BillingFragment) getSupportFragmentManager().findFragmentByTag(BillingFragment.CLASS_NAME);
        if (billingFragment == null) {
            billingFragment = new BillingFragment();
            getSupportFragmentManager().beginTransaction().add(billingFragment, BillingFragment.CLASS_NAME).commit();
        }

        // The swipe gesture is turned off, but the layout still shows the refreshing indicator set
        // by updateRefreshingState.
        swipeRefresh.setEnabled(false);

        // Null on a fresh start; non-null when a download prompt was restored with the activity.
        downloadPromptFragment = (PromptDialogFragment) getSupportFragmentManager().findFragmentByTag(DIALOG_PROMPT_DOWNLOAD_NOW);

        // Each row gets its own SettingsItemClickListener whose integer code identifies the tapped
        // setting; across the rows here the codes 0 to 13 are each used once.
        rootAutoUpdates.setOnClickListener(new SettingsItemClickListener(this, 0));
        rootCheckUpdates.setOnClickListener(new SettingsItemClickListener(this, 8));
        rootCmp.setOnClickListener(new SettingsItemClickListener(this, 9));
        rootDeparturesAtFavorites.setOnClickListener(new SettingsItemClickListener(this, 10));
        rootFjext.setOnClickListener(new SettingsItemClickListener(this, 11));

        // The preset-parameters row is shown only when fetchCountE is 0.
        rootPresetParameters.setVisibility(settingsHolder.getSettings().fetchCountE != 0 ? View.GONE : View.VISIBLE);
        // The listener is attached even when the row is hidden; a GONE row cannot receive taps.
        rootPresetParameters.setOnClickListener(new SettingsItemClickListener(this, 12));

        rootPreloadFrom.setOnClickListener(new SettingsItemClickListener(this, 13));
        rootAutomaticRefresh.setOnClickListener(new SettingsItemClickListener(this, 1));
        rootSyncUserPrefs.setOnClickListener(new SettingsItemClickListener(this, 2));
        rootWarnings.setOnClickListener(new SettingsItemClickListener(this, 3));

        // Launcher app shortcuts exist only from API 25 (N_MR1); on older releases the row is
        // hidden and gets no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            rootShortcuts.setOnClickListener(new SettingsItemClickListener(this, 5));
        } else {
            rootShortcuts.setVisibility(View.GONE);
        }

        rootTheme.setOnClickListener(new SettingsItemClickListener(this, 6));
        rootLanguage.setOnClickListener(new SettingsItemClickListener(this, 7));

        // performClick runs the same listener a tap would, so the intent extras can trigger a
        // row's action directly. The else-if chain gives ext params priority over preload, and
        // both over the scroll request.
        if (showExtParams) {
            rootFjext.performClick();
        } else if (showPreloadFrom) {
            rootPreloadFrom.performClick();
        } else if (scrollToIdosWithoutAds) {
            // The scroll request is handed to DisplayUtils.runOnPreDraw on the scroll view with an
            // ActivityActionRunnable of code 4, rather than being run here.
            DisplayUtils.runOnPreDraw(scrollView, new ActivityActionRunnable(this, 4));
        }

        // Both conditions must hold: the CPSK package and a language setting whose code is "en".
        // Otherwise the row and its divider are hidden and no listener is attached.
        if (ProducerUtils.isCpskPackage(this) && "en".equals(LanguageCodeUtil.getLanguageCode(settingsHolder.getSettings().mode))) {
            rootGymEmissions.setVisibility(View.VISIBLE);
            findViewById(R.id.divider_gym_emissions).setVisibility(View.VISIBLE);
            rootGymEmissions.setOnClickListener(new SettingsItemClickListener(this, 4));
        } else {
            rootGymEmissions.setVisibility(View.GONE);
            findViewById(R.id.divider_gym_emissions).setVisibility(View.GONE);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Pairs with the register calls in onResume, so each pause/resume cycle registers and
        // unregisters each listener exactly once.
        dataListener.unregister(this);
        updateListener.unregister(this);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // labels for each setting
        updateAutoUpdatesLabel();
        // Labels are recomputed on every resume, so a change made in a dialog or elsewhere appears
        // when the screen comes back to the foreground.
        updateDataVersionLabel();
        updateDeparturesAtFavoritesLabel();
        updateFjextLabel();
        updatePresetParametersLabel();
        updatePreloadFromLabel();
        updateAutomaticRefreshLabel();

        // The sync label follows hasActiveProfile(), the same test SyncUserPrefsDialog uses to
        // preselect on or off.
        txtSyncUserPrefs.setText(settingsHolder.getSettings().hasActiveProfile() ? R.string.settings_sync_user_prefs_on : R.string.settings_sync_user_prefs_off);

        updateWarningsLabel();
        // getShortcutLabelRes maps the stored combination key; an unknown key falls back to the
        // sshj label.
        txtShortcuts.setText(getShortcutLabelRes(settingsHolder.getSettings().syncKey));
        updateThemeLabel();
        updateLanguageLabel();
        updateGymEmissionsLabel();

        // Registration comes only after every label has been filled in.
        dataListener.register(this);
        updateListener.register(this);

        // The fragment's current billing state is pushed once right after registering, so
        // updateListener processes the present state at once and not only states reported later.
        updateListener.onBillingState(billingFragment.state);
    }

    @Override
    public final void onTaskCompleted(String tag, TaskResult result, Bundle data) {
        // Only TASK_CHECK_UPDATES is handled; any other tag throws NotImplementedException.
        switch (tag) {
            case TASK_CHECK_UPDATES:
                // The refreshing indicator is updated first, whatever the outcome of the check.
                updateRefreshingState();

                if (result.isValidResult()) {
                    CrwsCheckOfflineDataUpdateResult res = (CrwsCheckOfflineDataUpdateResult) result;

                    String msg = res.getMessage();

                    // A non-empty exception text means the check reported a failure: an error
                    // dialog shows the message, or the exception text itself when the message is
                    // empty.
                    if (!TextUtils.isEmpty(res.getException())) {
                        if (TextUtils.isEmpty(msg)) {
                            msg = res.getException();
                        }

                        getDialogsFragment().showErrorMsg(msg, CustomApplication.getDialogTitleColor(), CustomApplication.getDialogDividerColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor());
                    } else {
                        // An empty new hash means no newer data. lastInput is cleared, so
                        // updateDataVersionLabel drops the out-of-date suffix, and the up-to-date
                        // info is shown.
                        if (TextUtils.isEmpty(res.getNewHash())) {
                            settingsHolder.getSettings().setLastInput(null, true);

                            updateDataVersionLabel();

                            getDialogsFragment().showInfo(getString(R.string.settings_data_is_up_to_date), CustomApplication.getDialogTitleColor(), CustomApplication.getDialogDividerColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor());
                        } else {
                            // A new hash is stored as lastInput. Because it differs from the
                            // current data file hash, the refreshed label gains the out-of-date
                            // suffix unless hasFlag8() is true. The hash then travels in the
                            // prompt's Bundle under ARG_HASH.
                            settingsHolder.getSettings().setLastInput(res.getNewHash(), false);

                            updateDataVersionLabel();

                            Bundle hash = new Bundle();
                            hash.putString(ARG_HASH, res.getNewHash());

                            // Tag and command are both DIALOG_PROMPT_DOWNLOAD_NOW, which
                            // handleDownloadPromptResult checks; the returned instance replaces
                            // downloadPromptFragment.
                            downloadPromptFragment = PromptDialogFragment.createAndShow(getSupportFragmentManager(), downloadPromptFragment, DIALOG_PROMPT_DOWNLOAD_NOW, DIALOG_PROMPT_DOWNLOAD_NOW, "", getString(R.string.settings_data_is_out_of_date), true, true, true, hash, getString(R.string.yes), getString(R.string.no), CustomApplication.getDialogTitleColor(), CustomApplication.getDialogDividerColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor());
                        }
                    }
                } else {
                    // An invalid result shows its error message as a short toast rather than a
                    // dialog.
                    showTextToast(result.getError().getMsg(settingsHolder), Toast.LENGTH_SHORT);
                }
                break;
            default:
                throw new Exceptions.NotImplementedException();
        }
    }

    /**
     * Shows the refreshing indicator while either an UpdateService download is active or a task
     * tagged TASK_CHECK_UPDATES is still held by the task fragment; for example, a null
     * downloadState and no pending task turn it off.
     */
    public final void updateRefreshingState() {
        UpdateService.DownloadAcState downloadAcState;
        // downloadState is read while holding the lock of the interned "UpdateService" string
        // literal; every synchronized block on that same literal in the process shares this one
        // lock.
        synchronized ("UpdateService") {
            downloadAcState = UpdateService.downloadState;
        }
        swipeRefresh.setRefreshing((downloadAcState != null && downloadAcState.active)
                || getTaskFragment().containsTask(TASK_CHECK_UPDATES, null));
    }

    @Override
    public final String getScreenName() {
        return "Settings";
    }

    @Override
    public final boolean hasBottomInset() {
        return true;
    }

    /**
     * Call this method when autoupdate preferences have changed so gui labels can be refreshed
     */
    public final void updateAutoUpdatesLabel() {
        // state is read under the SessionPrefs object's own lock, the same lock
        // AutomaticUpdatesDialog takes when it reads state.
        SessionPrefs settings = settingsHolder.getSettings();
        int state;
        synchronized (settings) {
            state = settings.state;
        }

        int id;
        // Valid states are 0 to 3, mapped to the on-Wi-Fi, off, notify-only and always labels; any
        // other value throws, so a new state needs a case here and in AutomaticUpdatesDialog.
        switch (state) {
            case 0:
                id = R.string.settings_auto_updates_on_wifi;
                break;
            case 1:
                id = R.string.settings_auto_updates_off;
                break;
            case 2:
                id = R.string.settings_auto_updates_notify_only;
                break;
            case 3:
                id = R.string.settings_auto_updates_always;
                break;
            default:
                throw new Exceptions.NotImplementedException();
        }

        txtAutoUpdates.setText(id);
    }

    public final void updateAutomaticRefreshLabel() {
        int id;
        // refreshLevel 0 to 3 maps to the off, 1-minute, 2-minute and 5-minute labels, so level 3
        // means five minutes, not three. AutomaticRefreshDialog uses the same numbering; other
        // values throw.
        switch (settingsHolder.getSettings().refreshLevel) {
            case 0:
                id = R.string.settings_automatic_refresh_off;
                break;
            case 1:
                id = R.string.settings_automatic_refresh_1_minute;
                break;
            case 2:
                id = R.string.settings_automatic_refresh_2_minutes;
                break;
            case 3:
                id = R.string.settings_automatic_refresh_5_minutes;
                break;
            default:
                throw new Exceptions.NotImplementedException();
        }

        txtAutomaticRefresh.setText(id);
    }

    /**
     * Returns the label resource for the given shortcuts combination
     */
    public static int getShortcutLabelRes(String syncKey) {
        // Switching on a null String throws NullPointerException, so syncKey must be non-null.
        // Seven keys have their own label; every other string, "sshj" included, gets the sshj
        // label.
        switch (syncKey) {
            case "ssho":
                return R.string.settings_shortcuts_ssho;
            case "ssoj":
                return R.string.settings_shortcuts_ssoj;
            case "ssss":
                return R.string.settings_shortcuts_ssss;
            case "ssso":
                return R.string.settings_shortcuts_ssso;
            case "oooj":
                return R.string.settings_shortcuts_oooj;
            case "sssj":
                return R.string.settings_shortcuts_sssj;
            case "sssh":
                return R.string.settings_shortcuts_sssh;
            default:
                return R.string.settings_shortcuts_sshj;
        }
    }

    /**
     * Call this method when theme preference have changed so GUI labels can be refreshed
     */
    public final void updateThemeLabel() {
        int id;
        // level 0 to 3 maps to light, dark, automatic and system; ThemeSettingsDialog uses the
        // same numbering, and any other value throws.
        switch (settingsHolder.getSettings().level) {
            case 0:
                id = R.string.settings_theme_light;
                break;
            case 1:
                id = R.string.settings_theme_dark;
                break;
            case 2:
                id = R.string.settings_theme_automatic;
                break;
            case 3:
                id = R.string.settings_theme_system;
                break;
            default:
                throw new Exceptions.NotImplementedException();
        }

        txtTheme.setText(id);
    }

    /**
     * Call this method when language preference have changed so GUI labels can be refreshed
     */
    public final void updateLanguageLabel() {
        int id;
        // mode 0 to 2 maps to default, Czech and English; LanguageSettingsDialog uses the same
        // numbering, and any other value throws.
        switch (settingsHolder.getSettings().mode) {
            case 0:
                id = R.string.settings_language_default;
                break;
            case 1:
                id = R.string.settings_language_czech;
                break;
            case 2:
                id = R.string.settings_language_english;
                break;
            default:
                throw new Exceptions.NotImplementedException();
        }

        txtLanguage.setText(id);
    }

    /**
     * Lets the user pick one of eight shortcut combinations, each shown as a SeatIconsRow with a
     * radio button; the pending choice is kept in chosenShortcut and saved in onSaveInstanceState.
     */
    public static class AppShortcutsSettingsDialog extends b {
        private static final String ARG_CHOSEN_SHORTCUTS_COMBINATION = "chosenShortcutsCombination";
        // view id of the radio button inside each shortcut row
        private static final int RADIO_BUTTON_ID = 3001;
        public String chosenShortcut;

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            AppSession mSettingsHolder = BaseTaskHost.instance;

            mSettingsHolder.analyticsTracker.logScreenView(getActivity(), "AppShortcutsSettings");


            builder.c(R.string.settings_shortcuts);

            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();

            builder.a(android.R.string.cancel, new DismissClickListener2(this));
            builder.b(android.R.string.ok, new SettingsApplyClickListener2(this, mSettingsHolder));

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View root = inflater.inflate(R.layout.settings_shortcuts_dialog, null, false);

            builder.d(root);

            LinearLayout radioGroup = root.findViewById(R.id.root_shortcuts);
            TextView tvDescription = root.findViewById(R.id.tv_description);

            // List order is the display order of the rows; it holds the same eight keys that
            // getShortcutLabelRes knows, with sshj first.
            ArrayList<String> combinationsList = new ArrayList<>();

            combinationsList.add("sshj");
            combinationsList.add("sssh");
            combinationsList.add("sssj");
            combinationsList.add("ssss");
            combinationsList.add("ssso");
            combinationsList.add("ssho");
            combinationsList.add("ssoj");
            combinationsList.add("oooj");

            // Restores the pending choice written by onSaveInstanceState; getString gives null
            // when nothing was saved.
            if (savedInstanceState != null) {
                chosenShortcut = savedInstanceState.getString(ARG_CHOSEN_SHORTCUTS_COMBINATION);
            }

            // One listener instance is shared by every row and is given the row container and the
            // description view.
            ShortcutRadioClickListener radioClickListener = new ShortcutRadioClickListener(this, radioGroup, tvDescription);

            for (String combination : combinationsList) {
                SeatIconsRow viewShortcutRow = new SeatIconsRow(radioGroup.getContext());

                viewShortcutRow.setParam(combination, RADIO_BUTTON_ID);

                viewShortcutRow.setOnClickListener(radioClickListener);

                // The row's tag holds its combination key.
                viewShortcutRow.setTag(combination);

                // Only the row whose key equals the stored syncKey starts checked; if syncKey
                // matches none of the eight, no row is checked.
                if (combination.equals(mSettingsHolder.getSettings().syncKey)) {
                    ((RobotoRadioButton) viewShortcutRow.findViewById(RADIO_BUTTON_ID)).setChecked(true);
                }

                radioGroup.addView(viewShortcutRow);
            }

            // The ^s^ placeholder in the description is replaced by the label of the stored
            // combination; for example a stored "ssoj" inserts the settings_shortcuts_ssoj text.
            tvDescription.setText(
                    getString(R.string.settings_shortcuts_description).replace(
                            "^s^",
                            getString(getShortcutLabelRes(
                                    mSettingsHolder.getSettings().syncKey))));

            return builder;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            // The superclass call comes first, then the pending key is added; a null
            // chosenShortcut is stored as null.
            super.onSaveInstanceState(outState);

            outState.putString(ARG_CHOSEN_SHORTCUTS_COMBINATION, chosenShortcut);
        }
    }

    /**
     * Builds the data-version text plus ": ", the data file version formatted with pattern
     * "y.M.d." and the version suffix. A null data file shows the unknown-error text instead.
     */
    public final void updateDataVersionLabel() {
        CppDataFile db = settingsHolder.getCppManager().getDataFile();

        if (db != null) {
            String s = getString(R.string.settings_data_version) + ": " + db.getVersion().format(
                    "y.M.d.") + db.getVersion().getSuffix();

            // Only when hasFlag8() is false: the out-of-date suffix is appended if lastInput is
            // non-empty and differs from the data file's hash string. A null lastInput, as written
            // after an up-to-date check, never adds it.
            if (!settingsHolder.getSettings().hasFlag8()) {
                SessionPrefs settings = settingsHolder.getSettings();
                String lastInput;
                synchronized (settings) {
                    lastInput = settings.lastInput;
                }
                if (!TextUtils.isEmpty(lastInput) &&
                        !AppUtils.objectsEqual(db.getHash().toString(), lastInput)) {
                    s = s + " " + getString(R.string.settings_out_of_date);
                }
            }

            txtCheckUpdates.setText(s);
        } else {
            txtCheckUpdates.setText(R.string.err_unknown_error);
        }
    }

    /**
     * Refreshes the label with the number of departures shown at favorites
     */
    public final void updateDeparturesAtFavoritesLabel() {
        int id;
        // netMode 0 is off and 1 to 4 pick the matching count label; DeparturesAtFavoritesDialog
        // uses the same values, and any other value throws.
        switch (settingsHolder.getSettings().netMode) {
            case 0:
                id = R.string.settings_departures_at_favorites_off;
                break;
            case 1:
                id = R.string.settings_departures_at_favorites_1;
                break;
            case 2:
                id = R.string.settings_departures_at_favorites_2;
                break;
            case 3:
                id = R.string.settings_departures_at_favorites_3;
                break;
            case 4:
                id = R.string.settings_departures_at_favorites_4;
                break;
            default:
                throw new Exceptions.NotImplementedException();
        }

        txtDeparturesAtFavorites.setText(id);
    }

    public final void updateFjextLabel() {
        // 0x2A7FE0 is exactly the OR of the thirteen bits offered in
        // AdvancedSearchParametersDialog (0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x1000,
        // 0x2000, 0x4000, 0x20000, 0x80000, 0x200000). No bit set gives the no-params label, all
        // thirteen the all-params label, anything else some-params; for example only 0x20 set
        // gives some-params. Adding a checkbox bit to that dialog requires widening this mask.
        SessionPrefs settings = settingsHolder.getSettings();
        int flags;
        synchronized (settings) {
            flags = settings.flags & 0x2A7FE0;
        }
        switch (flags) {
            case 0:
                txtFjext.setText(R.string.settings_fjext_no_params);
                break;
            case 0x2A7FE0:
                txtFjext.setText(R.string.settings_fjext_all_params);
                break;
            default:
                txtFjext.setText(R.string.settings_fjext_some_params);
        }
    }

    /**
     * A clear FLAG_PRELOAD_FROM selects the my-location label and a set one the nearest-station
     * label; the flag is read under the prefs lock.
     */
    public final void updatePreloadFromLabel() {
        SessionPrefs settings = settingsHolder.getSettings();
        int id;
        synchronized (settings) {
            id = (settings.flags & FLAG_PRELOAD_FROM) == 0 ? R.string.settings_preload_my_location : R.string.settings_preload_nearest_station;
        }
        txtPreloadFrom.setText(id);
    }

    /**
     * A clear FLAG_GYM_EMISSIONS reads as on and a set one as off, matching the inverted checkbox
     * in GymEmissionsDialog.
     */
    public final void updateGymEmissionsLabel() {
        SessionPrefs settings = settingsHolder.getSettings();
        int id;
        synchronized (settings) {
            id = (settings.flags & FLAG_GYM_EMISSIONS) == 0 ? R.string.settings_gym_emissions_on : R.string.settings_gym_emissions_off;
        }
        txtGymEmissions.setText(id);
    }

    /**
     * Shows whether the preset parameter values were set by the user
     */
    public final void updatePresetParametersLabel() {
        SessionPrefs settings = settingsHolder.getSettings();
        int flags;
        synchronized (settings) {
            flags = settings.flags & FLAG_PRESET_PARAMETERS;
        }
        // Masking keeps only the preset bit, so the comparison is true exactly when that bit is
        // set.
        if (flags == FLAG_PRESET_PARAMETERS) {
            tvPresetParametersValue.setText(R.string.settings_preset_by_user);
        } else {
            tvPresetParametersValue.setText(R.string.settings_preset_by_idos);
        }
    }

    /**
     * Refreshes the label of the questions and warnings setting
     */
    public final void updateWarningsLabel() {
        SessionPrefs settings = settingsHolder.getSettings();
        int flags;
        synchronized (settings) {
            // Only bit 4 is examined: clear gives the no-params label, set gives the all-params
            // label. WarningsSettingsDialog edits this bit and shows its checkbox checked when it
            // is clear.
            flags = settings.flags & 4;
        }
        switch (flags) {
            case 0:
                txtWarnings.setText(R.string.settings_warnings_no_params);
                break;
            case 4:
                txtWarnings.setText(R.string.settings_warnings_all_params);
                break;
            default:
                txtWarnings.setText(R.string.settings_warnings_some_params);
        }
    }

    @Override
    public final void handleDownloadPromptResult(Bundle arg, String command, boolean canceled) {
        // Runs only for the download prompt and only when it was not canceled; the hash stored
        // under ARG_HASH at prompt time is handed to UpdateService together with false as the
        // second parameter.
        if (command.equals(DIALOG_PROMPT_DOWNLOAD_NOW) && !canceled) {
            startService(UpdateService.createIntent(this, new UpdateService.UpdateServiceParam(arg.getString(ARG_HASH), false)));
        }
    }

    /**
     * Offers two ad-removal options as radio buttons. build casts getActivity() to
     * SettingsActivity, so the dialog must be shown from this activity or a ClassCastException
     * follows.
     */
    public static class AdsOffDialog extends b {
        public boolean adsDisabledByBilling;

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            View res = getActivity().getLayoutInflater().inflate(R.layout.settings_ads_off, null, false);
            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();
            builder.d(res);

            RadioGroup radioGroup = res.findViewById(R.id.root_ads_off);

            // Both option buttons share one listener made with code 0; the cancel button gets the
            // same class with code 1.
            final AdsOptionClickListener optionClickListener = new AdsOptionClickListener(this, 0);

            RadioButton btnOneYear = radioGroup.findViewById(R.id.btn_ads_off_for_year);
            btnOneYear.setOnClickListener(optionClickListener);

            SettingsActivity activity = (SettingsActivity) getActivity();

            RadioButton btnForever = radioGroup.findViewById(R.id.btn_ads_off_forever);
            btnForever.setOnClickListener(optionClickListener);

            // When billingFragment.handled is true, the one-year option is disabled and forever is
            // preselected, recorded as adsDisabledByBilling true; otherwise one year is
            // preselected.
            if (activity.billingFragment.handled) {
                btnOneYear.setEnabled(false);
                btnForever.setChecked(true);
                adsDisabledByBilling = true;
            } else {
                btnOneYear.setChecked(true);
                adsDisabledByBilling = false;
            }

            builder.d = activity.getString(R.string.billing_ads_off);

            builder.a(android.R.string.cancel, new AdsOptionClickListener(this, 1));
            // The OK listener is given both option buttons and code 0.
            builder.b(android.R.string.ok, new ButtonClickListener(this, btnOneYear, btnForever, 0));

            return builder;
        }
    }

    /**
     * Picks one of four update modes with radio buttons. selectedMode is seeded from the stored
     * state on every build, and this class has no onSaveInstanceState override, so no pending
     * choice is read back from saved state.
     */
    public static class AutomaticUpdatesDialog extends b {
        public int selectedMode;

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            AppSession mSettingsHolder = BaseTaskHost.instance;

            mSettingsHolder.analyticsTracker.logScreenView(getActivity(), "AutomaticUpdatesSettings");

            builder.c(R.string.settings_auto_updates);

            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();

            builder.a(android.R.string.cancel, new DismissClickListener3(this));
            builder.b(android.R.string.ok, new ApplyAutoUpdatesClickListener(this, mSettingsHolder));

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View res = inflater.inflate(R.layout.settings_auto_updates_dialog, null, false);

            builder.d(res);

            RadioGroup radioGroup = res.findViewById(R.id.root_auto_updates);

            SessionPrefs settings = mSettingsHolder.getSettings();
            int state;
            // state is read under the prefs lock, as updateAutoUpdatesLabel does.
            synchronized (settings) {
                state = settings.state;
            }

            // Each case checks the matching button and sets selectedMode to the same number as the
            // stored state; an unknown state throws before any listener is attached.
            switch (state) {
                case 0:
                    radioGroup.check(R.id.btn_auto_updates_on_wifi);
                    selectedMode = 0;
                    break;
                case 1:
                    radioGroup.check(R.id.btn_auto_updates_off);
                    selectedMode = 1;
                    break;
                case 2:
                    radioGroup.check(R.id.btn_auto_updates_notify_only);
                    selectedMode = 2;
                    break;
                case 3:
                    radioGroup.check(R.id.btn_auto_updates_always);
                    selectedMode = 3;
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }

            // One listener instance serves all four buttons.
            final AutoUpdatesOptionClickListener optionClickListener = new AutoUpdatesOptionClickListener(this);
            radioGroup.findViewById(R.id.btn_auto_updates_off).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_auto_updates_notify_only).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_auto_updates_on_wifi).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_auto_updates_always).setOnClickListener(optionClickListener);

            return builder;
        }
    }

    /**
     * Picks refreshLevel 0 to 3. The radio check comes from prefs, and selectedMode is then
     * replaced by the saved ARG_MODE value when rebuilding, so the pending choice survives
     * recreation.
     */
    public static class AutomaticRefreshDialog extends b {
        public int selectedMode;

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            AppSession mSettingsHolder = BaseTaskHost.instance;

            mSettingsHolder.analyticsTracker.logScreenView(getActivity(), "ResultsAutorefreshSettings");

            builder.c(R.string.settings_automatic_refresh);

            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();

            builder.a(android.R.string.cancel, new DismissClickListener4(this));
            builder.b(android.R.string.ok, new SettingsConfirmClickListener(this, mSettingsHolder));

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View res = inflater.inflate(R.layout.settings_automatic_refresh_dialog, null, false);

            builder.d(res);

            RadioGroup radioGroup = res.findViewById(R.id.root_automatic_refresh_radio_group);

            switch (mSettingsHolder.getSettings().refreshLevel) {
                case 0:
                    radioGroup.check(R.id.btn_off);
                    selectedMode = 0;
                    break;
                case 1:
                    radioGroup.check(R.id.btn_one_minute);
                    selectedMode = 1;
                    break;
                case 2:
                    radioGroup.check(R.id.btn_two_minutes);
                    selectedMode = 2;
                    break;
                case 3:
                    radioGroup.check(R.id.btn_five_minutes);
                    selectedMode = 3;
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }

            // The saved value is applied after the switch, so it wins over the stored level; the
            // switch still throws first if the stored level is unknown.
            if (savedInstanceState != null) {
                selectedMode = savedInstanceState.getInt(ARG_MODE);
            }

            final ReminderTimeClickListener optionClickListener = new ReminderTimeClickListener(this);
            radioGroup.findViewById(R.id.btn_off).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_one_minute).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_two_minutes).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_five_minutes).setOnClickListener(optionClickListener);

            return builder;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt(ARG_MODE, selectedMode);
        }
    }

    /**
     * Shows one checkbox per search-parameter bit, checked when the bit is set in prefs;
     * getSelectedFlags ORs the tags of the checked boxes. build needs an arguments Bundle, because
     * it calls getString on getArguments().
     */
    public static class AdvancedSearchParametersDialog extends b {
        public final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

        /**
         * Inflates a checkbox, tags it with its flag and checks it from the saved packed flags
         * when savedStateFlags is not -1, else from hasFlagMask on the stored prefs; for example
         * saved 0x60 checks only the 0x20 and 0x40 boxes.
         */
        public final void addFlagCheckbox(ViewGroup root, LayoutInflater inflater, AppSession mSettingsHolder, int res, int flag, int savedStateFlags) {
            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.settings_checkbox, root, false);

            checkBox.setText(getString(res));
            checkBox.setTag(flag);
            if (savedStateFlags != -1) {
                checkBox.setChecked((savedStateFlags & flag) != 0);
            } else {
                checkBox.setChecked(mSettingsHolder.getSettings().hasFlagMask(flag));
            }
            root.addView(checkBox);
            checkBoxes.add(checkBox);
        }

        /**
         * Example: with the via (0x20) and max-changes (0x40) boxes checked the result is 0x60;
         * with none checked it is 0.
         */
        public final int getSelectedFlags() {
            int flags = DEFAULT_FLAG;
            for (CheckBox cb : checkBoxes) {
                int pom = DEFAULT_FLAG;
                if (cb.isChecked()) {
                    // The tag is the Integer set in addFlagCheckbox; the cast unboxes it.
                    pom = (int) cb.getTag();
                }
                flags |= pom;
            }

            return flags;
        }

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            AppSession mSettingsHolder = BaseTaskHost.instance;

            mSettingsHolder.analyticsTracker.logScreenView(getActivity(), "AdvancedSearchParametersSettings");

            // The default is returned when the "source" key is absent from the arguments.
            final String source = getArguments().getString("source", "");


            builder.c(R.string.settings_fjext_short);

            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();



            LayoutInflater inflater = getActivity().getLayoutInflater();
            View res = inflater.inflate(R.layout.settings_dialog, null);

            ViewGroup root = (ViewGroup) res.findViewById(R.id.root_content);

            int savedStateFlags =
                    savedInstanceState != null
                            ? savedInstanceState.getInt(ARG_SAVED_STATE_FLAGS)
                            : -1;

            // The list is emptied first so it holds only the boxes created in this build, which
            // getSelectedFlags iterates.
            checkBoxes.clear();

            // The call order is the on-screen order; every flag passed is a distinct single bit,
            // so ORing never mixes two options.
            addFlagCheckbox(root, inflater, mSettingsHolder, R.string.fj_param_via, 0x20, savedStateFlags);

            addFlagCheckbox(root, inflater, mSettingsHolder, R.string.vehicles_title, 0x02000, savedStateFlags);

            addFlagCheckbox(root, inflater, mSettingsHolder, R.string.agencies_title, 0x20000, savedStateFlags);

            addFlagCheckbox(root, inflater, mSettingsHolder, R.string.fj_param_direct_journeys_only, 0x4000, savedStateFlags);

            // The walking checkbox is left out when fetchCountE is 2. Its bit is then neither shown
            // nor included in getSelectedFlags.
            if (mSettingsHolder.getSettings().fetchCountE != 2) {
                addFlagCheckbox(root, inflater, mSettingsHolder, R.string.fj_param_walking_beginning_end, 0x200000, savedStateFlags);
            }

            addFlagCheckbox(root, inflater, mSettingsHolder, R.string.fj_param_max_changes, 0x40, savedStateFlags);

            addFlagCheckbox(root, inflater, mSettingsHolder, R.string.fj_param_min_interchange_time, 0x80, savedStateFlags);

            addFlagCheckbox(root, inflater, mSettingsHolder, R.string.fj_param_no_reservation_required, 0x80000, savedStateFlags);
            addFlagCheckbox(root, inflater, mSettingsHolder, R.string.fj_param_barrierless_journeys, 0x100, savedStateFlags);
            addFlagCheckbox(root, inflater, mSettingsHolder, R.string.fj_param_low_floor_vehicles_city, 0x200, savedStateFlags);
            addFlagCheckbox(root, inflater, mSettingsHolder, R.string.fj_param_low_floor_vehicles_train_bus, 0x400, savedStateFlags);
            addFlagCheckbox(root, inflater, mSettingsHolder, R.string.fj_param_bikes, 0x800, savedStateFlags);
            addFlagCheckbox(root, inflater, mSettingsHolder, R.string.fj_param_children, 0x1000, savedStateFlags);

            builder.a(android.R.string.cancel, new DismissClickListener6(this));
            // The apply listener also receives the source value read from the arguments.
            builder.b(android.R.string.ok, new AdvancedSearchApplyListener(this, mSettingsHolder, source));

            builder.d(res);
            return builder;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Saves the checked boxes as packed bits for the next build to restore through
            // addFlagCheckbox.
            outState.putInt(ARG_SAVED_STATE_FLAGS, getSelectedFlags());
        }
    }

    /**
     * Picks netMode 0 to 4 with a radio group; selectedMode starts from prefs and is replaced by
     * the saved ARG_MODE value on rebuild.
     */
    public static class DeparturesAtFavoritesDialog extends b {
        public int selectedMode;

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            AppSession mSettingsHolder = BaseTaskHost.instance;

            mSettingsHolder.analyticsTracker.logScreenView(getActivity(), "DeparturesAtFavoritesSettings");

            builder.c(R.string.settings_departures_at_favorites);

            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();

            builder.a(android.R.string.cancel, new DismissClickListener5(this));
            builder.b(android.R.string.ok, new SettingsApplyClickListener3(this, mSettingsHolder));

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View res = inflater.inflate(R.layout.settings_departures_at_favorites_dialog, null);

            builder.d(res);

            RadioGroup radioGroup = res.findViewById(R.id.root_departures_at_favorites_radio_group);

            switch (mSettingsHolder.getSettings().netMode) {
                case 0:
                    radioGroup.check(R.id.btn_off);
                    selectedMode = 0;
                    break;
                case 1:
                    radioGroup.check(R.id.btn_one);
                    selectedMode = 1;
                    break;
                case 2:
                    radioGroup.check(R.id.btn_two);
                    selectedMode = 2;
                    break;
                case 3:
                    radioGroup.check(R.id.btn_three);
                    selectedMode = 3;
                    break;
                case 4:
                    radioGroup.check(R.id.btn_four);
                    selectedMode = 4;
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }

            if (savedInstanceState != null) {
                selectedMode = savedInstanceState.getInt(ARG_MODE);
            }

            // One listener instance serves all five buttons.
            final SettingsClickListener optionClickListener = new SettingsClickListener(this);
            radioGroup.findViewById(R.id.btn_off).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_one).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_two).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_three).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_four).setOnClickListener(optionClickListener);

            return builder;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt(ARG_MODE, selectedMode);
        }
    }

    /**
     * Single inverted checkbox for FLAG_PRELOAD_FROM: checked means the bit is clear
     * (isMaskUnset), which updatePreloadFromLabel shows as my location.
     */
    public static class PreloadFromDialog extends b {
        public final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            AppSession mSettingsHolder = BaseTaskHost.instance;

            mSettingsHolder.analyticsTracker.logScreenView(getActivity(), "PrefillingFromSettings");

            builder.c(R.string.settings_preload_from);

            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View res = inflater.inflate(R.layout.settings_preload_from_dialog, null);

            ViewGroup root = res.findViewById(R.id.root_content);

            int savedStateFlags = savedInstanceState != null ? savedInstanceState.getInt(ARG_SAVED_STATE_FLAGS) : -1;

            checkBoxes.clear();


            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.settings_checkbox, root, false);

            checkBox.setText(getString(R.string.settings_preload_checkbox_my_location));
            // The tag holds the flag so onSaveInstanceState can pack it.
            checkBox.setTag(FLAG_PRELOAD_FROM);
            if (savedStateFlags != -1) {
                // Saved bits record the unchecked state, so a clear bit restores a checked box;
                // saved 0x40000 restores it unchecked and saved 0 restores it checked.
                checkBox.setChecked((savedStateFlags & FLAG_PRELOAD_FROM) == 0);
            } else {
                checkBox.setChecked(mSettingsHolder.getSettings().isMaskUnset(FLAG_PRELOAD_FROM));
            }
            root.addView(checkBox);
            checkBoxes.add(checkBox);


            builder.a(android.R.string.cancel, new SettingsDismissClickListener(this));
            builder.b(android.R.string.ok, new SettingsCheckBoxClickListener(this, mSettingsHolder));

            builder.d(res);

            return builder;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Packs the inverse of the checkbox: an unchecked box contributes its tag, matching
            // how a set bit in SessionPrefs.flags means unchecked.
            int flags = DEFAULT_FLAG;
            for (CheckBox cb : checkBoxes) {
                int pom = DEFAULT_FLAG;
                if (!cb.isChecked()) {
                    pom = (int) cb.getTag();
                }
                flags |= pom;
            }

            outState.putInt(ARG_SAVED_STATE_FLAGS, flags);
        }
    }

    /**
     * Preset checkbox dialog, inverted like PreloadFromDialog: getSelectedFlags returns
     * FLAG_PRESET_PARAMETERS only when the box exists and is unchecked.
     */
    public static class DefaultParameterValuesDialog extends b {
        public final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

        public final int getSelectedFlags() {
            int flags = DEFAULT_FLAG;
            for (CheckBox cb : checkBoxes) {
                int pom = DEFAULT_FLAG;
                if (!cb.isChecked()) {
                    pom = (int) cb.getTag();
                }
                flags |= pom;
            }

            return flags;
        }

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            AppSession mSettingsHolder = BaseTaskHost.instance;

            mSettingsHolder.analyticsTracker.logScreenView(getActivity(), "DefaultParameterValuesSettings");

            builder.c(R.string.settings_preset_dialog_title);

            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View res = inflater.inflate(R.layout.settings_dialog, null);

            ViewGroup root = (ViewGroup) res.findViewById(R.id.root_content);

            int savedStateFlags =
                    savedInstanceState != null
                            ? savedInstanceState.getInt(ARG_SAVED_STATE_FLAGS)
                            : -1;

            checkBoxes.clear();

            // The walking checkbox exists only when fetchCountE is 0, the same condition under
            // which onCreate shows the preset row. Otherwise the dialog has no checkboxes and
            // getSelectedFlags returns 0.
            if (mSettingsHolder.getSettings().fetchCountE == 0) {
                CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.settings_checkbox, root, false);

                checkBox.setText(getString(R.string.settings_preset_dialog_walking));
                checkBox.setTag(FLAG_PRESET_PARAMETERS);
                if (savedStateFlags != -1) {
                    // A clear saved bit restores the box checked; saved 0x400000 restores it
                    // unchecked.
                    checkBox.setChecked((savedStateFlags & FLAG_PRESET_PARAMETERS) == 0);
                } else {
                    // Without saved state the box follows flagNotSet() on the stored prefs.
                    checkBox.setChecked(mSettingsHolder.getSettings().flagNotSet());
                }
                root.addView(checkBox);
                checkBoxes.add(checkBox);
            }

            // OK is wired to ModeClickListener with code 1, and the reset-labelled button to
            // TargetClickListener with code 3; no cancel button is set here.
            builder.b(android.R.string.ok, new ModeClickListener(1, this, mSettingsHolder));
            builder.a(R.string.settings_preset_dialog_reset, new com.google.android.material.textfield.TargetClickListener(this, 3));

            builder.d(res);

            return builder;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt(ARG_SAVED_STATE_FLAGS, getSelectedFlags());
        }
    }

    /**
     * Two-option radio dialog: selectedMode is 1 when hasActiveProfile() is true and 0 otherwise,
     * then replaced by the saved ARG_MODE value when rebuilding. OK uses ModeClickListener with
     * code 2.
     */
    public static class SyncUserPrefsDialog extends b {
        public int selectedMode;

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            AppSession mSettingsHolder = BaseTaskHost.instance;

            mSettingsHolder.analyticsTracker.logScreenView(getActivity(), "SyncAcrossDevicesSettings");

            builder.c(R.string.settings_sync_user_prefs);

            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();

            builder.a(android.R.string.cancel, new com.google.android.material.textfield.TargetClickListener(this, 4));
            builder.b(android.R.string.ok, new ModeClickListener(2, this, mSettingsHolder));

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View res = inflater.inflate(R.layout.settings_user_preferences_dialog, null);

            builder.d(res);

            RadioGroup radioGroup = res.findViewById(R.id.root_sync_user_prefs_radio_group);

            if (mSettingsHolder.getSettings().hasActiveProfile()) {
                radioGroup.check(R.id.btn_on);
                selectedMode = 1;
            } else {
                radioGroup.check(R.id.btn_off);
                selectedMode = 0;
            }

            if (savedInstanceState != null) {
                selectedMode = savedInstanceState.getInt(ARG_MODE);
            }

            // Both buttons share one ToggleClickListener instance.
            final ToggleClickListener optionClickListener = new ToggleClickListener(this);
            radioGroup.findViewById(R.id.btn_off).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_on).setOnClickListener(optionClickListener);

            return builder;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt(ARG_MODE, selectedMode);
        }
    }

    /**
     * One inverted checkbox for bit 4, checked when isMaskUnset(4) is true; getSelectedFlags
     * returns 4 only when it is unchecked, and OK goes to ModeClickListener with code 4.
     */
    public static class WarningsSettingsDialog extends b {
        public final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

        public final int getSelectedFlags() {
            int flags = DEFAULT_FLAG;
            for (CheckBox cb : checkBoxes) {
                int pom = DEFAULT_FLAG;
                if (!cb.isChecked()) {
                    pom = (int) cb.getTag();
                }
                flags |= pom;
            }

            return flags;
        }

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            AppSession mSettingsHolder = BaseTaskHost.instance;

            mSettingsHolder.analyticsTracker.logScreenView(getActivity(), "QuestionsAndWarningsSettings");

            builder.c(R.string.settings_warnings);

            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View res = inflater.inflate(R.layout.settings_dialog, null);

            ViewGroup root = (ViewGroup) res.findViewById(R.id.root_content);

            int savedStateFlags =
                    savedInstanceState != null
                            ? savedInstanceState.getInt(ARG_SAVED_STATE_FLAGS)
                            : -1;

            checkBoxes.clear();

            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.settings_checkbox, root, false);

            checkBox.setText(getString(R.string.settings_warnings_route_without_ticket));
            checkBox.setTag(4);
            if (savedStateFlags != -1) {
                // A clear saved bit restores the box checked; saved 4 restores it unchecked.
                checkBox.setChecked((savedStateFlags & 4) == 0);
            } else {
                checkBox.setChecked(mSettingsHolder.getSettings().isMaskUnset(4));
            }
            root.addView(checkBox);
            checkBoxes.add(checkBox);


            builder.a(android.R.string.cancel, new com.google.android.material.textfield.TargetClickListener(this, 5));
            builder.b(android.R.string.ok, new ModeClickListener(4, this, mSettingsHolder));

            builder.d(res);

            return builder;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt(ARG_SAVED_STATE_FLAGS, getSelectedFlags());
        }
    }

    /**
     * Radio choice of theme level 0 to 3. themeName and originalMode record the stored level at
     * build time and are not touched by saved state, while selectedMode may come from ARG_MODE;
     * for example stored level 1 with saved mode 3 leaves originalMode 1, themeName "dark" and
     * selectedMode 3.
     */
    public static class ThemeSettingsDialog extends b {
        public String themeName;
        public int originalMode;
        public int selectedMode;

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            AppSession mSettingsHolder = BaseTaskHost.instance;

            mSettingsHolder.analyticsTracker.logScreenView(getActivity(), "ApplicationAppearanceSettings");

            builder.c(R.string.settings_theme);

            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();

            // Cancel and the radio buttons use the same ThemeOptionClickListener class, told apart
            // by codes 0 and 1; OK uses ModeClickListener with code 3.
            builder.a(android.R.string.cancel, new ThemeOptionClickListener(this, 0));
            builder.b(android.R.string.ok, new ModeClickListener(3, this, mSettingsHolder));

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View res = inflater.inflate(R.layout.settings_theme_dialog, null, false);

            builder.d(res);

            RadioGroup radioGroup = res.findViewById(R.id.root_theme_radio_group);

            switch (mSettingsHolder.getSettings().level) {
                case 0:
                    radioGroup.check(R.id.btn_light);
                    selectedMode = 0;
                    themeName = "light";
                    originalMode = 0;
                    break;
                case 1:
                    radioGroup.check(R.id.btn_dark);
                    selectedMode = 1;
                    themeName = "dark";
                    originalMode = 1;
                    break;
                case 2:
                    radioGroup.check(R.id.btn_automatic);
                    selectedMode = 2;
                    themeName = "automatic";
                    originalMode = 2;
                    break;
                case 3:
                    radioGroup.check(R.id.btn_system);
                    selectedMode = 3;
                    themeName = "system";
                    originalMode = 3;
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }

            if (savedInstanceState != null) {
                selectedMode = savedInstanceState.getInt(ARG_MODE);
            }

            final ThemeOptionClickListener optionClickListener = new ThemeOptionClickListener(this, 1);

            radioGroup.findViewById(R.id.btn_system).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_light).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_dark).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_automatic).setOnClickListener(optionClickListener);

            return builder;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt(ARG_MODE, selectedMode);
        }
    }

    /**
     * Radio choice of language mode 0 to 2. originalMode keeps the stored mode while selectedMode
     * may be replaced from saved state; for example stored 1 with saved 2 gives originalMode 1 and
     * selectedMode 2.
     */
    public static class LanguageSettingsDialog extends b {
        public int originalMode;
        public int selectedMode;

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            AppSession mSettingsHolder = BaseTaskHost.instance;

            mSettingsHolder.analyticsTracker.logScreenView(getActivity(), "LanguageSettings");

            builder.c(R.string.settings_language);

            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();

            builder.a(android.R.string.cancel, new DismissClickListener(this));
            builder.b(android.R.string.ok, new SettingsApplyClickListener(this, mSettingsHolder));

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View res = inflater.inflate(R.layout.setting_language_dialog, null, false);

            builder.d(res);

            RadioGroup radioGroup = res.findViewById(R.id.root_language_radio_group);

            switch (mSettingsHolder.getSettings().mode) {
                case 0:
                    radioGroup.check(R.id.btn_default);
                    selectedMode = 0;
                    originalMode = 0;
                    break;
                case 1:
                    radioGroup.check(R.id.btn_czech);
                    selectedMode = 1;
                    originalMode = 1;
                    break;
                case 2:
                    radioGroup.check(R.id.btn_english);
                    selectedMode = 2;
                    originalMode = 2;
                    break;
                default:
                    throw new Exceptions.NotImplementedException();
            }

            if (savedInstanceState != null) {
                selectedMode = savedInstanceState.getInt(ARG_MODE);
            }

            // One SettingsLanguageClickListener instance serves all three buttons.
            final SettingsLanguageClickListener optionClickListener = new SettingsLanguageClickListener(this);

            radioGroup.findViewById(R.id.btn_default).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_czech).setOnClickListener(optionClickListener);
            radioGroup.findViewById(R.id.btn_english).setOnClickListener(optionClickListener);

            return builder;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            outState.putInt(ARG_MODE, selectedMode);
        }
    }

    /**
     * Inverted checkbox for FLAG_GYM_EMISSIONS, checked when the bit is clear, which
     * updateGymEmissionsLabel shows as on.
     */
    public static class GymEmissionsDialog extends b {
        public final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

        @Override
        public final a_2 build(a_2 builder, Bundle savedInstanceState) {
            AppSession mSettingsHolder = BaseTaskHost.instance;

            mSettingsHolder.analyticsTracker.logScreenView(getActivity(), "GymEmissions");

            builder.c(R.string.settings_gym_emissions_title);

            builder.t = CustomApplication.getDialogTitleColor();
            builder.r = CustomApplication.getDialogButtonColor();
            builder.s = CustomApplication.getDialogDividerColor();

            LayoutInflater inflater = getActivity().getLayoutInflater();

            View res = inflater.inflate(R.layout.gym_emissions_settings_dialog, null);

            ViewGroup root = res.findViewById(R.id.root_content);

            int savedStateFlags = savedInstanceState != null ? savedInstanceState.getInt(ARG_SAVED_STATE_FLAGS) : -1;

            checkBoxes.clear();


            CheckBox checkBox = (CheckBox) inflater.inflate(R.layout.settings_checkbox, root, false);

            checkBox.setText(getString(R.string.settings_gym_emissions_dialog_text));
            checkBox.setTag(FLAG_GYM_EMISSIONS);
            if (savedStateFlags != -1) {
                // A clear saved bit restores the box checked; saved 0x100000 restores it
                // unchecked.
                checkBox.setChecked((savedStateFlags & FLAG_GYM_EMISSIONS) == 0);
            } else {
                checkBox.setChecked(mSettingsHolder.getSettings().isMaskUnset(FLAG_GYM_EMISSIONS));
            }
            root.addView(checkBox);
            checkBoxes.add(checkBox);


            builder.a(android.R.string.cancel, new DismissDialogClickListener(this));
            builder.b(android.R.string.ok, new SettingsCheckClickListener(this, mSettingsHolder));

            builder.d(res);

            return builder;
        }

        @Override
        public final void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Same inverse packing as PreloadFromDialog: an unchecked box stores 0x100000 and a
            // checked one stores 0.
            int flags = DEFAULT_FLAG;
            for (CheckBox cb : checkBoxes) {
                int pom = DEFAULT_FLAG;
                if (!cb.isChecked()) {
                    pom = (int) cb.getTag();
                }
                flags |= pom;
            }

            outState.putInt(ARG_SAVED_STATE_FLAGS, flags);
        }
    }

}
