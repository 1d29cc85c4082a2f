/*
 * Runs the login screen and reacts to the results of the login and password-reset background
 * tasks, each identified by a string tag. Google sign-in comes back through onActivityResult. It
 * writes a provisional profile, cancels every earlier login task, makes the window non-touchable
 * and starts an external login task. onTaskCompleted clears that touch block first and then
 * branches on the tag. On success it stores the profile, clears billing history, shows a toast and
 * the merge dialog. On failure it stops the spinner and shows an error. Whether the plain or the
 * basket variant runs depends on session.pendingMessage being non-null.
 */
package cz.aldetor.cpsk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.circlegate.roboto.RobotoEditText;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.common.GoogleSignInHolder;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.dialog.ErrorFlagDialog2;
import cz.aldetor.cpsk.dialog.IntegerSelectionListener;
import cz.aldetor.cpsk.dialog.LoginDialogHost;
import cz.aldetor.cpsk.dialog.LoginMergeDialog;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.esws.EswsCustomer.EswsLoginExtParam;
import cz.aldetor.cpsk.esws.EswsCustomer.EswsLoginExtResult;
import cz.aldetor.cpsk.esws.EswsCustomer.EswsLoginExtWithBasketParam;
import cz.aldetor.cpsk.esws.EswsCustomer.EswsLoginExtWithBasketResult;
import cz.aldetor.cpsk.esws.EswsCustomer.EswsLoginResult;
import cz.aldetor.cpsk.esws.EswsCustomer.EswsLoginWithBasketResult;
import cz.aldetor.cpsk.esws.EswsCustomer.EswsResetPwdParam;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.favorites.SessionPrefs;
import login.ExternalLoginCallback;
import app.log.TimeConstants;
import app.ui.ViewHelpers;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Task results come in through onTaskCompleted (TaskCompletionListener), and dialog selections
 * come in through onSelected (IntegerSelectionListener).
 */
public class LoginActivity extends BaseActivityWithActionBar implements TaskCompletionListener, IntegerSelectionListener, LoginDialogHost {
  public static final int DEFAULT_FLAG = 0;
  /**
   * Read from the launching intent's "shouldRestartAfterCrash" extra. onResume uses it together
   * with session.retryCount to decide whether to call restartApp.
   */
  public boolean restartAfterCrash;

  public SwipeRefreshLayout swipeRefreshLayout;
  public ScrollView scrollView;

  public RobotoEditText etEmail;
  public RobotoEditText etPassword;
  public ImageButton btnClearEmail;
  public ImageButton btnClearPassword;
  public Button btnLoginNormal;
  public Button btnLoginFacebook;
  public Button btnLoginGoogle;
  public TextView noAccountView;

  public AppSession session;
  public GoogleSignInHolder signInManager;
  public TypedValue typedValue;
  /**
   * Starts true and is carried across recreation by SavedState. On restore it picks the email text
   * colour: the secondary light colour when true, otherwise the theme's text_primary_color
   * resource.
   */
  public boolean fromAutoFill = true;
  public GoogleSignInClient googleSignInClient;
  public CallbackManager callbackManager;

  public boolean initialized;
  public boolean ready;
  public DialogsFragment dialogFragment;

  @Override
  public boolean hasSideInsets() {
    return false;
  }

  @Override
  public void onSelected(int id) {
    // Put the keyboard back on the field the closed dialog refers to
    if (id == 4114 || id == 4113 || id == 4112 || id == 4111) {
      ViewHelpers.showKeyboard(etEmail, this);
    } else if (id == 4116 || id == 4115) {
      ViewHelpers.showKeyboard(etPassword, this);
    }
  }

  /**
   * Builds a group holding only this one passenger, stamped with TimeConstants.EPOCH and an empty
   * last field, and hands it to the settings setter. It is called both from the Google path before
   * the server answers and from the email login success branches.
   */
  public void savePassengerName(String name, String surname, String email){
    ArrayList<CommonDb.PassengerName> passengersList = new ArrayList<>();
    passengersList.add(new CommonDb.PassengerName(name, surname, TimeConstants.EPOCH,email, ""));
    SessionPrefs persistence = session.getSettings();

    CommonDb.PassengerNameGroup passengerNameGroup = new CommonDb.PassengerNameGroup(ImmutableList.copyOf(passengersList));
    persistence.setPassengerNameGroup(passengerNameGroup);
  }
  /**
   * The dialog cannot be cancelled, so it must be closed through its own buttons.
   * commitAllowingStateLoss lets the dialog be added even when a task result arrives after
   * onSaveInstanceState, where a plain commit would throw.
   */
  public void showMergePrefsDialog(){
    LoginMergeDialog dialog = new LoginMergeDialog();
    dialog.setCancelable(false);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.add(dialog, "MergePrefsAfterLoginDialog");
    ft.commitAllowingStateLoss();
  }

  /**
   * Cancels all four login tags so that a late result from an earlier attempt cannot reach
   * onTaskCompleted alongside the current one. It is called before a Google login starts and when
   * leaving via back.
   */
  public void cancelLoginTasks() {
    getTaskFragment().cancelTask("TASK_LOGIN", null);
    getTaskFragment().cancelTask("TASK_LOGIN_EXT", null);
    getTaskFragment().cancelTask("TASK_LOGIN_WITH_BASKET", null);
    getTaskFragment().cancelTask("TASK_LOGIN_EXT_WITH_BASKET", null);
  }

  /**
   * Passes the error's id and its message, resolved against the session, to the dialog as
   * arguments, so the dialog can rebuild itself after recreation.
   */
  public void showErrorDialog(TaskResult taskResult) {
    ErrorFlagDialog2 dialog = new ErrorFlagDialog2();
    Bundle bndl = new Bundle();
    bndl.putInt(ErrorFlagDialog2.KEY_ERROR_FLAGS, taskResult.getError().getId());
    bndl.putString(ErrorFlagDialog2.KEY_ERROR_MESSAGE, taskResult.getError().getMsg(session).toString());
    dialog.setArguments(bndl);
    dialog.show(getSupportFragmentManager(), ErrorFlagDialog2.TAG_CLASS_DIALOG);
  }

  @Override
  public String getScreenName() {
    return "Login";
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    ViewHelpers.postponeAdsRefresh(new WebView(this), this);

    // Forward the result to the Facebook callback manager
    callbackManager.onActivityResult(requestCode, resultCode, data);

    // Only request code 9001 with non-null data is handled here. Other codes are left to the
    // Facebook manager above.
    if (requestCode == 9001 && data != null) {
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      // statusCode stays -1 unless getResult throws. The check at the end can therefore tell a
      // user cancel apart from every other failure.
      int statusCode = -1;
      boolean validAccount = false;
      try {
        GoogleSignInAccount signInAccount = task.getResult(ApiException.class);
        String id = signInAccount.getId();
        String email = signInAccount.getEmail();
        String name = signInAccount.getDisplayName();
        String givenName = "";
        String familyName = name;
        // All three of id, email and display name must be non-empty. Otherwise nothing is stored,
        // no task starts, and the failure dialog is shown below.
        validAccount = (id != null && id.length() > 0 && email != null && email.length() > 0 && name != null && name.length() > 0);

        if (validAccount) {
          // The Google account id is sent as the token, under the same type value 2 that is
          // written into the profile below.
          String accessToken = id;

          // Splits at the last space. "A B C" gives given name "A B" and family name "C". A name
          // with no space keeps given name "" and the whole name as the family name.
          int posSpace = name.lastIndexOf(" ");
          if (posSpace >= 0) {
            givenName = name.substring(0, posSpace);
            familyName = name.substring(posSpace + 1);
          }

          // The profile is written before the server confirms. The TASK_LOGIN_EXT failure branches
          // clear it again.
          session.getSettings().setUserProfile("", 2, email, givenName, familyName, "", "", TimeConstants.EPOCH, false);
          session.getSettings().setTag(email);
          savePassengerName(givenName, familyName, email);
          swipeRefreshLayout.setRefreshing(true);
          // Block touches while the login request runs
          getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
          cancelLoginTasks();

          // A pending message switches to the basket variant, which carries that message along
          // with the token.
          if (session.pendingMessage == null) {
            EswsCustomer.EswsLoginExtParam param = new EswsCustomer.EswsLoginExtParam(2, accessToken);
            getTaskFragment().executeTask("TASK_LOGIN_EXT", param, null, true, null);
          } else {
            EswsCustomer.EswsLoginExtWithBasketParam param = new EswsCustomer.EswsLoginExtWithBasketParam(2, accessToken, session.pendingMessage);
            getTaskFragment().executeTask("TASK_LOGIN_EXT_WITH_BASKET", param, null, true, null);
          }

          session.analyticsTracker.logAction("Login", "Login", "OnTap:Action", "GoogleLogin");
        }
      } catch (ApiException e) {
        statusCode = e.getStatusCode();
      }

      // Shown for an invalid account or for any ApiException except SIGN_IN_CANCELLED, so a user
      // who backs out of the Google picker sees no error.
      if (!validAccount && statusCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED)
        dialogFragment.showInfo(getString(R.string.login_ext_failed), CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
    }
  }

  @Override
  public void onBackPressed() {
    // Cancelling after super means tasks still running are dropped once the screen closes, and
    // their results do not touch its views.
    super.onBackPressed();
    cancelLoginTasks();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_login);

    setTitle(getResources().getString(R.string.login_title));
    restartAfterCrash = getIntent().getBooleanExtra("shouldRestartAfterCrash", false);

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
    }

    swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
    // Disabled so the user cannot pull to refresh. The layout serves only as a progress spinner
    // through setRefreshing.
    swipeRefreshLayout.setEnabled(false);
    scrollView = findViewById(R.id.scroll_view);
    // With the ScrollView focusable ahead of its children, it takes initial focus instead of the
    // email field.
    scrollView.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
    scrollView.setFocusable(true);
    scrollView.setFocusableInTouchMode(true);
    applyPaddingInsets(scrollView);

    session = BaseTaskHost.instance;
    dialogFragment = getDialogsFragment();
    initialized = true;
    ready = true;
    typedValue = new TypedValue();
    // The resolved resourceId is used as the email colour when restoring with fromAutoFill false.
    getTheme().resolveAttribute(R.attr.text_primary_color, typedValue, true);

    etEmail = findViewById(R.id.et_user_email);
    etPassword = findViewById(R.id.et_user_passw);
    btnClearEmail = findViewById(R.id.btn_clear_email);
    btnClearPassword = findViewById(R.id.btn_clear_passw);
    btnLoginNormal = findViewById(R.id.btn_login_normal);
    btnLoginFacebook = findViewById(R.id.btn_login_facebook);
    btnLoginGoogle = findViewById(R.id.btn_login_google);
    noAccountView = findViewById(R.id.tv_no_account);
    noAccountView.setOnClickListener(noAccountClickListener);
    btnClearEmail.setOnClickListener(new LoginClickListener(this, 3));

    // On a fresh start, the email field is prefilled from serverLabel, which an email login
    // success saves. The prefilled text is drawn in the secondary colour.
    if (savedInstanceState == null) {
      if (session.getSettings().serverLabel != null) {
        String link = session.getSettings().serverLabel;
        etEmail.setTextColor(getResources().getColor(R.color.text_secondary_light));
        etEmail.setText(link);
      }
    } else {
      // Reads the parcel under the same key that onSaveInstanceState writes.
      SavedState savedState = savedInstanceState.getParcelable("cz.aldetor.cpsk.activity.LoginActivity");
      fromAutoFill = savedState.isFromAutoFill;
      etEmail.setTextColor(getResources().getColor(fromAutoFill ? R.color.text_secondary_light : typedValue.resourceId));
    }

    btnClearPassword.setOnClickListener(new LoginClickListener(this, 4));
    etEmail.addOnFocusChangeListener(new FieldFocusChangeListener(this, 0));
    etEmail.addTextChangedListener(new LoginTextWatcher(this, 0));
    etPassword.addOnFocusChangeListener(new FieldFocusChangeListener(this, 1));
    etPassword.addTextChangedListener(new LoginTextWatcher(this, 1));
    etPassword.setOnEditorActionListener(new EditorActionListener(this, 1));
    // The manager must exist before onActivityResult, which forwards every result to it.
    callbackManager = CallbackManager.Factory.create();
    LoginManager.getInstance().registerCallback(callbackManager, new ExternalLoginCallback(this, 6));
    btnLoginNormal.setOnClickListener(new LoginClickListener(this, 5));
    btnLoginFacebook.setOnClickListener(new LoginClickListener(this, 0));

    // requestEmail is needed because the Google result is rejected when the account's email is
    // empty.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
    googleSignInClient = GoogleSignIn.getClient(this, gso);
    btnLoginGoogle.setOnClickListener(new LoginClickListener(this, 1));
  }

  /**
   * This field initializer runs before onCreate, so the listener is already built when onCreate
   * attaches it to noAccountView.
   */
  public final LoginClickListener noAccountClickListener = new LoginClickListener(this, 2);

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.login_activity_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        break;
      case R.id.reset_password:
        ViewHelpers.hideKeyboard(this, noAccountView);
        String email = etEmail.getText().toString();
        boolean emailLooksValid = Pattern.compile(".+@.+\\.[a-z]+").matcher(email).matches();

        if (emailLooksValid) {
          swipeRefreshLayout.setRefreshing(true);
          EswsCustomer.EswsResetPwdParam param = new EswsCustomer.EswsResetPwdParam(etEmail.getText().toString());
          // Any reset still running is cancelled before a new one starts, so only the latest
          // request reports back.
          getTaskFragment().cancelTask("TASK_RESET_PASSWORD", null);
          getTaskFragment().executeTask("TASK_RESET_PASSWORD", param, null, true, null);
          return true;
        } else {
          dialogFragment.showFragment(DialogsFragment.ErrorMsgDialog.newInstance(getString(R.string.account_password_reset_incorrect_email), false, CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor()));
          return true;
        }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Triggers a restart only when the intent asked for it and the session's retryCount is 0.
    if (restartAfterCrash && session.retryCount == 0) {
      restartApp();
    }
  }

  /**
   * Holds only fromAutoFill. save and the ParcelReader constructor must write and read the single
   * boolean in the same order.
   */
  public static class SavedState extends ApiBase.ApiParcelable {
    public static final ApiCreator CREATOR = new LoginSavedStateCreator();

    public final boolean isFromAutoFill;

    public SavedState(boolean isFromAutoFill) {
      this.isFromAutoFill = isFromAutoFill;
    }

    public SavedState(ParcelReader in) {
      isFromAutoFill = in.readBoolean();
    }

    @Override
    public void save(ApiDataOutput out, int flags) {
      out.write(isFromAutoFill);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("cz.aldetor.cpsk.activity.LoginActivity", new SavedState(fromAutoFill));
  }

  @Override
  public void onStart() {
    super.onStart();
    // Picks up the shared Google sign-in holder on each start. The TASK_LOGIN_EXT failure branches
    // use it to sign out.
    signInManager = GoogleSignInHolder.getInstance();
    signInManager.getSignInClient();
  }

  @Override
  public void onTaskCompleted(String tag, TaskResult tr, Bundle bundle) {
    // Cleared for every tag, including password reset, which never set it. This is how the block
    // set in the Google path gets released.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

    if (tag.equals("TASK_LOGIN")) {
      if (tr.isValidResult()) {
        EswsCustomer.EswsLoginResult er = (EswsCustomer.EswsLoginResult) tr;
        session.getSettings().setUserProfile(er.getInfo().getId(), er.getInfo().getType(), er.getInfo().getMail(), er.getInfo().getName(), er.getInfo().getSurname(),
            er.getInfo().getPhone(), er.getInfo().getLastLogin(), TimeConstants.EPOCH, er.getInfo().isRememberedCard());
        session.getSettings().setTag(er.getInfo().getMail());

        savePassengerName(er.getInfo().getName(),er.getInfo().getSurname(), er.getInfo().getMail());
        session.getBilling().clearHistory();
        // The typed email is saved as serverLabel only when non-empty. That value then prefills
        // the field on the next fresh start.
        if (etEmail.getText().toString().length() != 0) {
          SessionPrefs persistence = session.getSettings();
          persistence.serverLabel = etEmail.getText().toString();
          persistence.save();
        }
        makeToastWithText(this, getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();
        ViewHelpers.hideKeyboard(this, btnLoginNormal);
        showMergePrefsDialog();

      } else {
        swipeRefreshLayout.setRefreshing(false);
        showErrorDialog(tr);
      }
    } else if (tag.equals("TASK_LOGIN_WITH_BASKET")) {
      // Same handling as TASK_LOGIN, but the result is cast to the with-basket result type.
      if (tr.isValidResult()) {
        EswsCustomer.EswsLoginWithBasketResult er = (EswsCustomer.EswsLoginWithBasketResult) tr;
        session.getSettings().setUserProfile(er.getInfo().getId(), er.getInfo().getType(), er.getInfo().getMail(), er.getInfo().getName(), er.getInfo().getSurname(),
            er.getInfo().getPhone(), er.getInfo().getLastLogin(), TimeConstants.EPOCH, er.getInfo().isRememberedCard());
        session.getSettings().setTag(er.getInfo().getMail());
        savePassengerName(er.getInfo().getName(),er.getInfo().getSurname(), er.getInfo().getMail());
        session.getBilling().clearHistory();
        if (etEmail.getText().toString().length() != 0) {
          SessionPrefs persistence = session.getSettings();
          persistence.serverLabel = etEmail.getText().toString();
          persistence.save();
        }
        makeToastWithText(this, getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();
        ViewHelpers.hideKeyboard(this, btnLoginNormal);
        showMergePrefsDialog();

      } else {
        swipeRefreshLayout.setRefreshing(false);
        showErrorDialog(tr);
      }
    } else if (tag.equals("TASK_LOGIN_EXT")) {
      if (tr.isValidResult()) {
        EswsCustomer.EswsLoginExtResult lefr = (EswsCustomer.EswsLoginExtResult) tr;
        SessionPrefs persistence = session.getSettings();
        // The external result's data string is stored through setEmail. The name and passenger
        // entry were already written in onActivityResult.
        String profileData = lefr.getInfo().getData();
        persistence.setEmail(profileData);
        session.getBilling().clearHistory();
        makeToastWithText(this, getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();
        showMergePrefsDialog();
      } else {
        swipeRefreshLayout.setRefreshing(false);
        // Undoes the provisional profile written before the request and signs the Google client
        // out, so the next attempt starts from a clean account choice.
        session.getSettings().clearProfile();
        signInManager.getSignInClient().signOut();
        dialogFragment.showTaskError(session, tr, false, CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
      }
    } else if (tag.equals("TASK_LOGIN_EXT_WITH_BASKET")) {
      if (tr.isValidResult()) {
        EswsCustomer.EswsLoginExtWithBasketResult rlefr = (EswsCustomer.EswsLoginExtWithBasketResult) tr;
        session.getSettings().setEmail(rlefr.getInfo().getData());
        session.getBilling().clearHistory();
        makeToastWithText(this, getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();
        showMergePrefsDialog();
      } else {
        swipeRefreshLayout.setRefreshing(false);
        session.getSettings().clearProfile();
        signInManager.getSignInClient().signOut();
        dialogFragment.showTaskError(session, tr, false, CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
      }
    } else if (tag.equals("TASK_RESET_PASSWORD")) {
      // The spinner stops for both outcomes. Success shows an alert, and failure goes through the
      // same error dialog used by email login.
      swipeRefreshLayout.setRefreshing(false);
      if (tr.isValidResult())
        dialogFragment.showFragment(DialogsFragment.AlertMsgDialog.newInstance(getString(R.string.account_password_reset_success), false, CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor()));
      else
        showErrorDialog(tr);
    }
  }
}
