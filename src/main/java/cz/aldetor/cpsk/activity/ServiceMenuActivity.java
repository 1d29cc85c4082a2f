/*
 * Service screen that shows and edits the server addresses and three switches kept in the session
 * settings. onCreate fills the fields from the addresses currently in use and the stored switch
 * values. The "use" menu action writes each address back, saving after each one, then calls
 * applyServerUrls and stores the switch states. A changed hide-banner setting restarts the app
 * through the splash screen and ends the process, a change in whether ads are active sends a local
 * event, and otherwise the screen just finishes.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.fragment.TripDetailFragment;
import cz.aldetor.cpsk.view.ActionButton;

import app.container.BaseTaskHost;
import app.container.LocalEventReceiver;
import app.favorites.ActionIntentHandler;
import app.favorites.SessionPrefs;

public class ServiceMenuActivity extends BaseActivityWithActionBar {

    public EditText eswsUrlField;
    public EditText crwsUrlField;
    public EditText crwsResourcesUrlField;
    public EditText trainOrderingUrlField;
    public EditText ticketServerUrlField;
    public SwitchCompat hideBannerSwitch;
    public SwitchCompat showAnalyticsMessageSwitch;
    public SwitchCompat hideAdsSwitch;

    public AppSession appSettings;

    @Override
    public final String getScreenName() {
        return "ServiceMenu";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // appSettings must be set first because the theme id comes from it, and setTheme has to
        // run before setContentView so the layout is inflated with that theme.
        appSettings = BaseTaskHost.instance;

        setTheme(appSettings.getThemeResId(false));
        setContentView(R.layout.activity_service_menu);

        setTitle(getResources().getString(R.string.service_menu_title));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        crwsUrlField = (EditText) findViewById(R.id.et_crws);
        crwsResourcesUrlField = (EditText) findViewById(R.id.et_crws_resources);
        eswsUrlField = (EditText) findViewById(R.id.et_esws);
        trainOrderingUrlField = (EditText) findViewById(R.id.et_train_ordering);
        ticketServerUrlField = (EditText) findViewById(R.id.et_ticket_server);
        ticketServerUrlField = (EditText) findViewById(R.id.et_ticket_server);
        hideBannerSwitch = (SwitchCompat) findViewById(R.id.sc_hide_banner);
        showAnalyticsMessageSwitch = (SwitchCompat) findViewById(R.id.sc_show_analytics_message);
        hideAdsSwitch = (SwitchCompat) findViewById(R.id.sc_hide_ads);

        applyPaddingInsets(findViewById(R.id.scroll_view));

        crwsUrlField.setText(CrwsBase.CrwsRequest.getServerUrlForChange());
        crwsResourcesUrlField.setText(CrwsBase.CrwsRequest.getServerUrlResourcesForChange());
        eswsUrlField.setText(EswsBase.BaseRequest.getServerUrlForChange());
        trainOrderingUrlField.setText(TripDetailFragment.OrderingParam.getBaseUrl());
        // The ticket server field is filled only when a non-null, non-empty value is stored;
        // otherwise it keeps whatever the layout gives it.
        if(appSettings.getSettings().ticketServer != null && !appSettings.getSettings().ticketServer.isEmpty()) {
            ticketServerUrlField.setText(appSettings.getSettings().ticketServer);
        }
        hideBannerSwitch.setChecked(appSettings.getSettings().hideBannerActive);
        showAnalyticsMessageSwitch.setChecked(appSettings.getSettings().analyticsMessageActive);
        // the hide ads switch starts from the stored value
        hideAdsSwitch.setChecked(appSettings.getSettings().hideAds);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.change_server_url_activity_menu, menu);

        ActionButton actionButton = (ActionButton) MenuItemCompat.getActionView(menu.findItem(R.id.vert_line));
        actionButton.setMenuData(menu, R.id.vert_line);
        Drawable icon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_vert_line));
        DrawableCompat.setTint(icon, getResources().getColor(R.color.primary_normal_inactive));
        menu.findItem(R.id.vert_line).setIcon(icon);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();

        } else if (id == R.id.use) {

            // Each address is written and saved on its own, and applyServerUrls runs only after
            // all five saves.
            SessionPrefs crwsSettings = appSettings.getSettings();
            crwsSettings.serverUrl = crwsUrlField.getText().toString();
            crwsSettings.save();
            SessionPrefs crwsResourcesSettings = appSettings.getSettings();
            crwsResourcesSettings.serverUrlResources = crwsResourcesUrlField.getText().toString();
            crwsResourcesSettings.save();
            SessionPrefs eswsSettings = appSettings.getSettings();
            eswsSettings.eswsServerUrl = eswsUrlField.getText().toString();
            eswsSettings.save();
            SessionPrefs trainOrderingSettings = appSettings.getSettings();
            trainOrderingSettings.orderingBaseUrl = trainOrderingUrlField.getText().toString();
            trainOrderingSettings.save();
            SessionPrefs ticketServerSettings = appSettings.getSettings();
            ticketServerSettings.ticketServer = ticketServerUrlField.getText().toString();
            ticketServerSettings.save();
            appSettings.getSettings().applyServerUrls();

            // check hide banner on/off
            boolean restart = (appSettings.getSettings().hideBannerActive && !hideBannerSwitch.isChecked()) || (!appSettings.getSettings().hideBannerActive && hideBannerSwitch.isChecked());
            // The restart flag above was computed from the stored value before this overwrite, so
            // it is true exactly when the switch differs from the old setting.
            SessionPrefs bannerSettings = appSettings.getSettings();
            bannerSettings.hideBannerActive = hideBannerSwitch.isChecked();
            bannerSettings.save();

            // check analytics message active
            SessionPrefs analyticsSettings = appSettings.getSettings();
            analyticsSettings.analyticsMessageActive = showAnalyticsMessageSwitch.isChecked();
            analyticsSettings.save();

            // check ads on/off
            SessionPrefs adsSettings = appSettings.getSettings();
            // Nothing is written when the switch matches the stored value.
            boolean hideAds = hideAdsSwitch.isChecked();
            if (adsSettings.hideAds != hideAds) {
                // isAdsActive() is read before and after the save, and the event is sent only when
                // the two results differ.
                boolean adsWereActive = adsSettings.isAdsActive();
                adsSettings.hideAds = hideAds;
                adsSettings.save();
                // announce a changed ads state
                if (adsWereActive != adsSettings.isAdsActive()) {
                    Context context = adsSettings.context;
                    LocalEventReceiver.send(context, new Intent(ActionIntentHandler.actionName));
                }
            }

            // With a changed banner setting, the splash activity is started in a new task, this
            // screen finishes, and the process exits, so the app comes back up in a fresh process;
            // without it, the screen simply closes.
            if (restart) {
                Intent intent = new Intent(this, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                Runtime.getRuntime().exit(0);
            } else {
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
