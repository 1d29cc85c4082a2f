/*
 * An Android screen for viewing and editing five service addresses and a banner-hiding switch.
 * onCreate fills the fields from the values currently in use. Choosing the "use" menu item writes
 * the field text into the shared settings, applies and saves it, and then either restarts the app
 * or closes the screen. All state is shared through the AppSession settings taken from
 * BaseTaskHost.instance.
 */
package cz.aldetor.cpsk.activity;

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
import app.container.BaseTaskHost;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.fragment.TripDetailFragment;
import cz.aldetor.cpsk.view.ActionButton;

/**
 * Shows edit fields with the API server url addresses.
 */
public class ChangeServerUrlActivity extends BaseActivityWithActionBar {
  public EditText serverUrlInput;
  public EditText resourcesUrlInput;
  public EditText eswsUrlInput;
  public EditText orderingUrlInput;
  public EditText ticketServerInput;
  public SwitchCompat hideBannerSwitch;
  /**
   * Set in onCreate from BaseTaskHost.instance, so the menu handlers that read settings through it
   * depend on onCreate having run first.
   */
  public AppSession appManager;

  @Override
  public String getScreenName() {
    return "ChangeServerUrl";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appManager = BaseTaskHost.instance;

    // The theme is set before setContentView so that the inflated layout uses it.
    setTheme(appManager.getThemeResId(false));
    setContentView(R.layout.activity_change_server_url);

    setTitle(getResources().getString(R.string.change_server_url_title));
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
    }

    serverUrlInput = findViewById(R.id.et_crws);
    resourcesUrlInput = findViewById(R.id.et_crws_resources);
    eswsUrlInput = findViewById(R.id.et_esws);
    orderingUrlInput = findViewById(R.id.et_train_ordering);
    ticketServerInput = findViewById(R.id.et_ticket_server);
    ticketServerInput = findViewById(R.id.et_ticket_server);
    hideBannerSwitch = findViewById(R.id.sc_hide_banner);

    applyPaddingInsets(findViewById(R.id.scroll_view));

    // Most fields are filled from the request classes' current addresses, but the ticket server
    // comes from settings.
    serverUrlInput.setText(CrwsBase.CrwsRequest.getServerUrlForChange());
    resourcesUrlInput.setText(CrwsBase.CrwsRequest.getServerUrlResourcesForChange());
    eswsUrlInput.setText(EswsBase.BaseRequest.getServerUrlForChange());
    orderingUrlInput.setText(TripDetailFragment.OrderingParam.getBaseUrl());
    // A null or empty ticket server leaves the field as the layout defines it. Saving still writes
    // whatever the field holds, which may be an empty string.
    if (appManager.getSettings().ticketServer != null && !appManager.getSettings().ticketServer.isEmpty()) {
      ticketServerInput.setText(appManager.getSettings().ticketServer);
    }
    hideBannerSwitch.setChecked(appManager.getSettings().hideBannerActive);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.change_server_url_activity_menu, menu);
    // The cast requires the vert_line item's action view in the menu layout to be an ActionButton.
    ActionButton vertLineBtn = (ActionButton) MenuItemCompat.getActionView(menu.findItem(R.id.vert_line));
    vertLineBtn.setMenuData(menu, R.id.vert_line);

    // Wrapping lets DrawableCompat tint the icon with the inactive color.
    Drawable vertLineDrawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_vert_line));
    DrawableCompat.setTint(vertLineDrawable, getResources().getColor(R.color.primary_normal_inactive));
    menu.findItem(R.id.vert_line).setIcon(vertLineDrawable);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      // Going back closes the screen without writing any field into settings.
      case android.R.id.home:
        onBackPressed();
        return super.onOptionsItemSelected(item);
      case R.id.use:
        appManager.getSettings().serverUrl = serverUrlInput.getText().toString();
        appManager.getSettings().serverUrlResources = resourcesUrlInput.getText().toString();
        appManager.getSettings().eswsServerUrl = eswsUrlInput.getText().toString();
        appManager.getSettings().orderingBaseUrl = orderingUrlInput.getText().toString();
        appManager.getSettings().ticketServer = ticketServerInput.getText().toString();
        // Runs after all five fields are set, so it sees every new value. An empty address field
        // leaves the address in use as it is.
        appManager.getSettings().applyServerUrls();
        appManager.getSettings().save();
        // Changing banner visibility requires an app restart
        boolean restartNeeded = (appManager.getSettings().hideBannerActive && !hideBannerSwitch.isChecked() || !appManager.getSettings().hideBannerActive && hideBannerSwitch.isChecked());
        appManager.getSettings().hideBannerActive = hideBannerSwitch.isChecked();
        // A second save is needed because the first one ran before the banner flag was updated.
        appManager.getSettings().save();
        if (restartNeeded) {
          restartApp();
        } else {
          // With no restart needed, the screen just closes.
          finish();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
