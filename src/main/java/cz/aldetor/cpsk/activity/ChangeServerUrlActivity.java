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
import cz.aldetor.cpsk.common.AppServices;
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
  public AppServices appManager;

  @Override
  public String getScreenName() {
    return "ChangeServerUrl";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appManager = AppServices.getInstance();

    // Called before setContentView so the layout inflates with this theme.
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

    setupInsets(findViewById(R.id.scroll_view));

    serverUrlInput.setText(CrwsBase.CrwsRequest.getServerUrlForChange());
    resourcesUrlInput.setText(CrwsBase.CrwsRequest.getServerUrlResourcesForChange());
    eswsUrlInput.setText(EswsBase.BaseRequest.getServerUrlForChange());
    orderingUrlInput.setText(TripDetailFragment.OrderingParam.getBaseUrl());
    // Only a non-null, non-empty stored ticket URL replaces the field's text. Otherwise the field
    // keeps the text it had from the layout.
    if (appManager.getSettings().getTicketServerUrl() != null && !appManager.getSettings().getTicketServerUrl().isEmpty()) {
      ticketServerInput.setText(appManager.getSettings().getTicketServerUrl());
    }
    hideBannerSwitch.setChecked(appManager.getSettings().isBannerHidden());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.change_server_url_activity_menu, menu);
    // The cast assumes the menu declares an ActionButton as the action view of vert_line.
    ActionButton vertLineBtn = (ActionButton) MenuItemCompat.getActionView(menu.findItem(R.id.vert_line));
    vertLineBtn.setMenuData(menu, R.id.vert_line);

    // wrap() lets setTint recolour the icon on every API level the library supports.
    Drawable vertLineDrawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_vert_line));
    DrawableCompat.setTint(vertLineDrawable, getResources().getColor(R.color.primary_normal_inactive));
    menu.findItem(R.id.vert_line).setIcon(vertLineDrawable);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return super.onOptionsItemSelected(item);
      case R.id.use:
        appManager.getSettings().setCrwsServerUrl(serverUrlInput.getText().toString());
        appManager.getSettings().setCrwsResourcesServerUrl(resourcesUrlInput.getText().toString());
        appManager.getSettings().setEswsServerUrl(eswsUrlInput.getText().toString());
        appManager.getSettings().setTrainOrderingUrl(orderingUrlInput.getText().toString());
        appManager.getSettings().setTicketServerUrl(ticketServerInput.getText().toString());
        // Runs after all five setters, so it sees every new value. An empty field is passed on as
        // an empty string, not skipped.
        appManager.getSettings().saveServerUrls();
        // Changing banner visibility requires an app restart
        boolean restartNeeded = (appManager.getSettings().isBannerHidden() && !hideBannerSwitch.isChecked() || !appManager.getSettings().isBannerHidden() && hideBannerSwitch.isChecked());
        // Must run after restartNeeded is computed. The comparison reads the old stored flag, and
        // once this line overwrites it, restartNeeded would always be false.
        appManager.getSettings().setBannerHidden(hideBannerSwitch.isChecked());
        if (restartNeeded) {
          restartApp();
        } else {
          finish();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Starts the splash screen in a new task, then ends this process with System.exit(0). All static
   * state, including the AppServices instance, is rebuilt from scratch on the next start. That
   * rebuild is what makes a banner change take effect.
   */
  public final void restartApp() {
    Intent mStartActivity = new Intent(this, SplashActivity.class);
    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(mStartActivity);
    finish();
    System.exit(0);
  }
}
