/*
 * Registration screen that collects an email, a password and its confirmation, a name and a
 * surname, and submits them as a customer registration task. The register button and menu item are
 * enabled only while every field is non-empty and the agreement box is checked. register() starts
 * the task under the tag "TASK_REGISTER_CUSTOMER" and blocks touches until onTaskCompleted, which
 * shows a thanks dialog or an error dialog for that tag. An error dialog carries a numeric id, and
 * onSelected maps that id back to the field that gets focus and the keyboard.
 */
package cz.aldetor.cpsk.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;

import com.circlegate.roboto.RobotoEditText;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.dialog.ErrorFlagDialog2;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.dialog.IntegerSelectionListener;
import cz.aldetor.cpsk.view.ActionButton;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import app.container.BaseTaskHost;
import app.ui.ViewHelpers;

import java.util.regex.Pattern;

public class RegistrationActivity extends BaseActivityWithActionBar implements TaskCompletionListener, IntegerSelectionListener {
    /**
     * Rebuilt in every onResume from the resources server URL and the current language, so it
     * follows a language change made while the screen was in the background.
     */
    public static String conditionsUrl;

    public RobotoEditText emailField;
    public RobotoEditText passwordField;
    public RobotoEditText passwordConfirmField;
    public RobotoEditText nameField;
    public RobotoEditText surnameField;
    public ImageButton clearEmailButton;
    public ImageButton clearPasswordButton;
    public ImageButton clearPasswordConfirmButton;
    public ImageButton clearNameButton;
    public ImageButton clearSurnameButton;
    public CheckBox agreementCheckBox;
    public TextView agreementText;
    public Button registerButton;

    public SwipeRefreshLayout swipeRefreshLayout;

    public MenuItem registerMenuItem;

    /**
     * All five flags are set to true in onCreate.
     */
    public boolean emailValid;
    public boolean passwordValid;
    public boolean passwordConfirmValid;
    public boolean nameValid;
    public boolean surnameValid;

    public AppSession appSettings;
    public DialogsFragment dialogManager;

    /**
     * Built once in the constructor, so it already exists when onCreate attaches it to the
     * register button.
     */
    public final RegistrationClickListener registerClickListener;

    public RegistrationActivity() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        registerClickListener = new RegistrationClickListener(this, 3);
    }

    @Override
    public final String getScreenName() {
        return "Registration";
    }

    @Override
    public final boolean hasSideInsets() {
        return false;
    }

    public final void register() {
        // A password mismatch is caught here, before any request, and shown with id 4999, which
        // onSelected maps back to the password field; the early return leaves touches and the
        // refresh indicator untouched.
        if (!passwordField.getText().toString().equals(passwordConfirmField.getText().toString())) {
            showErrorDialog(null, getString(R.string.register_password_confirmation_not_valid), 4999);
            return;
        }

        swipeRefreshLayout.setRefreshing(true);

        // Any registration still running under the same tag is cancelled first, so only one
        // request is pending at a time.
        getTaskFragment().cancelTask("TASK_REGISTER_CUSTOMER", null);

        EswsCustomer.EswsRegisterCustomerParam param = new EswsCustomer.EswsRegisterCustomerParam(
                "0", emailField.getText().toString(), passwordField.getText().toString(),
                nameField.getText().toString(), surnameField.getText().toString());

        // block touches while the registration request runs
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // The keyboard is hidden so the progress and the result dialog are not covered.
        ViewHelpers.hideKeyboard(this, registerButton);
        // The result comes back through onTaskCompleted, which also clears the touch-blocking flag
        // set just above.
        getTaskFragment().executeTask("TASK_REGISTER_CUSTOMER", param, null, true, null);

        appSettings.analyticsTracker.logAction("Registration", "Registration", "OnTap:Action", "Register");
    }

    /**
     * Returns early until onCreateOptionsMenu has set registerMenuItem, so calls made before the
     * menu exists change neither the button nor the item; onCreateOptionsMenu then calls this once
     * to sync both.
     */
    public final void updateRegisterButton() {
        if(registerMenuItem == null) {
            return;
        }

        // Example: all five fields filled but the agreement box unchecked gives the disabled
        // background and disables both the button and the menu item.
        if (emailField.getText().length() == 0 || passwordField.getText().length() == 0 ||
                passwordConfirmField.getText().length() == 0 || nameField.getText().length() == 0 ||
                surnameField.getText().length() == 0 || !agreementCheckBox.isChecked()) {
            registerButton.setBackgroundResource(R.drawable.btn_disable);
            registerButton.setEnabled(false);
            registerMenuItem.setEnabled(false);
        } else {
            registerButton.setBackgroundResource(R.drawable.btn_raised_primary);
            registerButton.setEnabled(true);
            registerMenuItem.setEnabled(true);
        }
    }

    /**
     * With a task, the dialog takes the id and message from the task's error and ignores msg and
     * requestCode; without one, it uses requestCode and msg as given. For example, register()
     * passes null, the mismatch text and 4999, so the dialog carries 4999.
     */
    public final void showErrorDialog(TaskResult task, String msg, int requestCode) {
        ErrorFlagDialog2 errorDialog = new ErrorFlagDialog2();
        Bundle args = new Bundle();
        args.putInt(ErrorFlagDialog2.KEY_ERROR_FLAGS, task != null ? task.getError().getId() : requestCode);
        args.putString(ErrorFlagDialog2.KEY_ERROR_MESSAGE, task != null ? task.getError().getMsg(appSettings).toString() : msg);
        errorDialog.setArguments(args);
        errorDialog.show(getSupportFragmentManager(), ErrorFlagDialog2.TAG_CLASS_DIALOG);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();

        // A pending registration is cancelled on leaving, so no result is delivered to a screen
        // the user has left.
        getTaskFragment().cancelTask("TASK_REGISTER_CUSTOMER", null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);

        setTitle(getResources().getString(R.string.registration_title));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setEnabled(false);
        applyPaddingInsets(swipeRefreshLayout);

        ScrollView scrollView = findViewById(R.id.scroll_view);
        scrollView.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);

        // appSettings is read from the shared host instance and used later for error messages and
        // analytics.
        appSettings = BaseTaskHost.instance;
        dialogManager = getDialogsFragment();

        emailField = findViewById(R.id.et_user_email);
        passwordField = findViewById(R.id.et_user_passw);
        passwordConfirmField = findViewById(R.id.et_user_passw_2);
        nameField = findViewById(R.id.et_user_name);
        surnameField = findViewById(R.id.et_user_surname);
        clearEmailButton = findViewById(R.id.btn_clear_email);
        clearPasswordButton = findViewById(R.id.btn_clear_passw);
        clearPasswordConfirmButton = findViewById(R.id.btn_clear_passw_2);
        clearNameButton = findViewById(R.id.btn_clear_name);
        clearSurnameButton = findViewById(R.id.btn_clear_surname);
        agreementCheckBox = findViewById(R.id.chb_agreement);
        agreementText = findViewById(R.id.tv_agreement);
        registerButton = findViewById(R.id.btn_register);

        emailValid = true;
        passwordValid = true;
        passwordConfirmValid = true;
        nameValid = true;
        surnameValid = true;

        TermsClickableSpan termsSpan = new TermsClickableSpan(this, 0);
        String tmpAgreementUnverifiedText = getString(R.string.agreement_text);
        String tmpAgreementLinkText = getString(R.string.agreement_text_link);
        int startsIndex = tmpAgreementUnverifiedText.indexOf("%s");
        String tmpAgreementText = tmpAgreementUnverifiedText.replace("%s", tmpAgreementLinkText);
        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(tmpAgreementText);
        if (startsIndex >= 0) {
            ssBuilder.setSpan(termsSpan, startsIndex, startsIndex + tmpAgreementLinkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        agreementText.setText(ssBuilder);
        // Without LinkMovementMethod, taps on the span would not reach it.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        agreementCheckBox.setOnClickListener(new RegistrationClickListener(this, 4));

        registerButton.setOnClickListener(registerClickListener);

        // Each of the five fields gets a text watcher, a clear button listener and a focus
        // listener, each built with its own index.
        emailField.addTextChangedListener(new RegistrationFieldWatcher(this, 2));
        clearEmailButton.setOnClickListener(new RegistrationClickListener(this, 0));
        emailField.addOnFocusChangeListener(new RegistrationFocusListener(this, 0));

        passwordField.addTextChangedListener(new RegistrationFieldWatcher(this, 3));
        clearPasswordButton.setOnClickListener(new RegistrationClickListener(this, 1));
        passwordField.addOnFocusChangeListener(new RegistrationFocusListener(this, 1));

        passwordConfirmField.addTextChangedListener(new RegistrationFieldWatcher(this, 4));
        clearPasswordConfirmButton.setOnClickListener(new RegistrationClickListener(this, 2));
        passwordConfirmField.addOnFocusChangeListener(new RegistrationFocusListener(this, 2));

        nameField.addTextChangedListener(new RegistrationFieldWatcher(this, 0));
        clearNameButton.setOnClickListener(new RegistrationClickListener(this, 5));
        nameField.addOnFocusChangeListener(new RegistrationFocusListener(this, 3));

        surnameField.addTextChangedListener(new RegistrationFieldWatcher(this, 1));
        clearSurnameButton.setOnClickListener(new RegistrationClickListener(this, 6));
        surnameField.addOnFocusChangeListener(new RegistrationFocusListener(this, 4));

        // Only the surname field, the last one in the form, gets an editor action listener.
        surnameField.setOnEditorActionListener(new EditorActionListener(this, 2));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.registration_activity_menu, menu);

        // The divider item's action view is cast to ActionButton, and its icon is tinted with the
        // inactive primary color.
        ActionButton actionButton = (ActionButton) MenuItemCompat.getActionView(menu.findItem(R.id.vert_line));
        actionButton.setMenuData(menu, R.id.vert_line);
        Drawable icon = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_vert_line));
        DrawableCompat.setTint(icon, getResources().getColor(R.color.primary_normal_inactive));
        menu.findItem(R.id.vert_line).setIcon(icon);

        // The menu item is stored before updateRegisterButton runs, because that method does
        // nothing while it is null.
        registerMenuItem = menu.findItem(R.id.registration);
        updateRegisterButton();

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home goes through onBackPressed, so it also cancels a pending registration, and then
        // falls through to the superclass.
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.registration) {
            register();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // "sk" selects 's' and every other language selects 'e'. Example: with Slovak the URL ends
        // in "content/conditions/spcp.s.html".
        char langCh = BaseTaskHost.instance.getLanguageCode().equals("sk") ? 's' : 'e';
        conditionsUrl = CrwsBase.CrwsRequest.getServerUrlResourcesForChange() + "content/conditions/spcp." + langCh + ".html";
    }

    @Override
    public final void onTaskCompleted(String tag, TaskResult task, Bundle extras) {
        // Results for any other tag are ignored, and the touch flag is left as it is for them.
        if (tag.equals("TASK_REGISTER_CUSTOMER")) {

            if (task.isValidResult()) {
                swipeRefreshLayout.setRefreshing(false);

                EswsCustomer.EswsRegisterCustomerResult result = (EswsCustomer.EswsRegisterCustomerResult) task;

                // The "^s^" placeholder in the dialog text is replaced with the email as currently
                // typed.
                dialogManager.showFragment(DialogsFragment.ThanksMsgDialog.newInstance(getString(R.string.register_dialog).replace("^s^", emailField.getText().toString()),
                        true,
                        CustomApplication.getTextPrimaryColor(),
                        CustomApplication.getDialogButtonColor(),
                        CustomApplication.getDialogBackgroundColor(),
                        CustomApplication.getSecondaryColor()));
            } else {
                swipeRefreshLayout.setRefreshing(false);
                // Passing the task makes the dialog use the server error's id, which later comes
                // back to onSelected.
                showErrorDialog(task, null, 0);
            }
            // Touches are restored after both a success and a failure.
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    @Override
    public final void onSelected(int id) {
        boolean pos = id == 4999;

        boolean email = id == 4114 ||
                id == 4105 ||
                id == 4113 ||
                id == 4112;

        boolean passw = id == 4115 ||
                id == 4121;

        boolean name = id == 4101 ||
                id == 4102;

        boolean surname = id == 4103 ||
                id == 4104;

        if (email) {
            ViewHelpers.showKeyboard(emailField, this);

        } else if (passw) {
            ViewHelpers.showKeyboard(passwordField, this);

        } else if (name) {
            ViewHelpers.showKeyboard(nameField, this);

        } else if (surname) {
            ViewHelpers.showKeyboard(surnameField, this);

        } else if (pos) {
            ViewHelpers.showKeyboard(passwordField, this);
        }
    }
}
