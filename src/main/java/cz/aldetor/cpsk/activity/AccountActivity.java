/*
 * An edit-profile form prefilled from the session's stored user profile: email, old and new
 * password with confirmation, name, surname, and an optional remembered-card deletion. Each field
 * has a text watcher, a clear button and a focus listener, all built with this activity and a
 * small integer flag. updateSaveButtonState enables the save button and the menu item only when
 * the required fields are filled and something differs from the stored profile. submitChanges
 * checks that the passwords match, blocks touch and runs the "TASK_CHANGE_CUSTOMER_PROFILE" task.
 * onTaskCompleted lifts the block, shows a success or error dialog, and on success writes the new
 * name and surname back into the session settings. Profiles whose type is not 1 get a read-only
 * form without password rows.
 */
package cz.aldetor.cpsk.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;

import com.circlegate.roboto.RobotoCheckBox;
import com.circlegate.roboto.RobotoEditText;
import com.circlegate.roboto.RobotoTextView;

import app.container.BaseTaskHost;
import app.ui.ViewHelpers;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.dialog.ErrorFlagDialog2;
import cz.aldetor.cpsk.dialog.IntegerSelectionListener;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.view.ActionButton;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import java.util.regex.Pattern;

public class AccountActivity extends BaseActivityWithActionBar implements TaskCompletionListener, IntegerSelectionListener {


    public final static int DEFAULT_FLAG = 0;


    public SwipeRefreshLayout swipeRefreshLayout;

    public ScrollView scrollView;

    public AppSession session;
    public DialogsFragment dialogs;

    public RobotoEditText emailField;
    public RobotoEditText oldPasswordField;
    public RobotoEditText passwordField;
    public RobotoEditText passwordConfirmField;
    public RobotoEditText nameField;
    public RobotoEditText surnameField;
    public LinearLayout deleteCardLayout;
    public RobotoCheckBox deleteCardCheckBox;
    public ImageButton clearEmailButton;
    public ImageButton clearOldPasswordButton;
    public ImageButton clearPasswordButton;
    public ImageButton clearPasswordConfirmButton;
    public ImageButton clearNameButton;
    public ImageButton clearSurnameButton;
    public Button saveButton;
    public MenuItem saveMenuItem;


    /**
     * These flags are set to true in onCreate right before the fields are prefilled. This class
     * never reads them itself.
     */
    public boolean suppressEmailClear;
    public boolean suppressSurnameClear;
    public boolean suppressPasswordClear;
    public boolean suppressPasswordConfirmClear;
    public boolean suppressNameClear;

    public AccountActivity() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    }

    @Override
    public final String getScreenName() {
        return "EditAccount";
    }

    /**
     * Listener for the save button; flag 3 is used here, so the clear buttons below use 0-2 and
     * 4-6.
     */
    public final AccountClearClickListener saveClickListener = new AccountClearClickListener(this, 3);

    @Override
    public final void onSelected(int actionId)
    {
        // Maps the action ID to the field that should get the keyboard. For example, 4116 focuses
        // the old password field. IDs outside every group, including the 4999 used for the
        // password mismatch, leave the focus unchanged.
        final boolean emailFocused = actionId == 4114 || actionId == 4113 || actionId == 4112;
        final boolean passwordFocused = actionId == 4115 || actionId == 4121;
        final boolean nameFocused = actionId == 4101 || actionId == 4102;
        final boolean surnameFocused = actionId == 4103 || actionId == 4104;
        final boolean oldPasswordFocused = actionId == 4116;

        if (emailFocused)
            ViewHelpers.showKeyboard(emailField, this);
        else if (passwordFocused)
            ViewHelpers.showKeyboard(passwordField, this);
        else if (nameFocused)
            ViewHelpers.showKeyboard(nameField, this);
        else if (surnameFocused)
            ViewHelpers.showKeyboard(surnameField, this);
        else if (oldPasswordFocused)
            ViewHelpers.showKeyboard(oldPasswordField, this);
    }

    public final void submitChanges()
    {
        // Two empty password fields count as matching, so the profile can be saved without a
        // password change.
        if (!passwordField.getText().toString().equals(passwordConfirmField.getText().toString()))
        {
            showErrorDialog(null, getString(R.string.register_password_confirmation_not_valid), 4999);
        } else
        {
            swipeRefreshLayout.setRefreshing(true);
            // Cancelling any pending run first means only the newest submission can finish.
            getTaskFragment().cancelTask("TASK_CHANGE_CUSTOMER_PROFILE", null);

            EswsCustomer.EswsChangeCustomerProfileParam eswsChangeCustomerProfileParam =
                    new EswsCustomer.EswsChangeCustomerProfileParam
                            (
                                (session.getSettings().userProfile != null) ?
                                session.getSettings().userProfile.getId() :
                                "anonymous",
                                emailField.getText().toString(),
                                oldPasswordField.getText().toString(),
                                passwordField.getText().toString(),
                                nameField.getText().toString(),
                                surnameField.getText().toString(),
                                deleteCardCheckBox.isChecked()
                            );

            // block touch input during background task
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            getTaskFragment().executeTask("TASK_CHANGE_CUSTOMER_PROFILE", eswsChangeCustomerProfileParam, null, true, null);
            // Logged when the task is launched, before the outcome is known.
            session.analyticsTracker.logAction("EditAccount", "EditAccount", "OnTap:Action", "AccountChanges");
        }
    }

    public final void updateSaveButtonState()
    {
        // Assumes userProfile is non-null. Type 1 must also enter the old password; every type
        // needs email, name and surname non-empty.
        boolean enabledStateAllowed = ((session.getSettings().userProfile.getType() == 1 && oldPasswordField.getText().length() > 0) || session.getSettings().userProfile.getType() != 1)
                && emailField.getText().length() > 0
                && nameField.getText().length() > 0
                && surnameField.getText().length() > 0;

        // False only when email, name and surname equal the stored values, both password fields
        // are empty and the card box is unchecked. For example, a type-1 user who edits only the
        // name but leaves the old password empty gets allowed=false, so save stays disabled.
        boolean enabledStateWorthy = !(emailField.getText().toString().equals(session.getSettings().userProfile.getEmail()) && nameField.getText().toString().equals(session.getSettings().userProfile.getName()) && surnameField.getText().toString().equals(session.getSettings().userProfile.getSurname())
                && passwordField.getText().length() <= 0 && passwordConfirmField.getText().length() <= 0 && deleteCardCheckBox.isChecked() == false);

        if (enabledStateAllowed && enabledStateWorthy)
        {
            saveButton.setBackgroundResource(R.drawable.btn_raised_primary);
            saveButton.setEnabled(true);
            // The menu item exists only after onCreateOptionsMenu, so text changes before that
            // update just the button.
            if (saveMenuItem != null)
                saveMenuItem.setEnabled(true);
        } else
        {
            saveButton.setBackgroundResource(R.drawable.btn_disable);
            saveButton.setEnabled(false);
            if (saveMenuItem != null)
                saveMenuItem.setEnabled(false);
        }
    }

    public final void showErrorDialog(TaskResult workerResult, String errorMessage, int errorFlags)
    {
        ErrorFlagDialog2 myDiag = new ErrorFlagDialog2();
        Bundle diagInputs = new Bundle();
        // A task result takes priority: its error id and message replace errorFlags and
        // errorMessage. Callers pass null for the side they don't use.
        diagInputs.putInt(ErrorFlagDialog2.KEY_ERROR_FLAGS, (workerResult != null) ? workerResult.getError().getId() : errorFlags);
        diagInputs.putString(ErrorFlagDialog2.KEY_ERROR_MESSAGE, (workerResult != null) ? workerResult.getError().getMsg(session).toString() : errorMessage);
        myDiag.setArguments(diagInputs); // assign input variables
        myDiag.show(this.getSupportFragmentManager(), ErrorFlagDialog2.TAG_CLASS_DIALOG);
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, so leaving the screen also drops an unfinished
        // profile change.
        getTaskFragment().cancelTask("TASK_CHANGE_CUSTOMER_PROFILE", null);
    }

    // ----------------------------------------------------------------------------------------------------------
    //  Callback functions
    // ----------------------------------------------------------------------------------------------------------

    @Override
    public final boolean hasSideInsets()
    {
        return false;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);
        setTitle(getResources().getString(R.string.account_title));
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh stays off; the layout is used only as a progress spinner through
        // setRefreshing.
        swipeRefreshLayout.setEnabled(false);

        scrollView = findViewById(R.id.scroll_view);
        // Lets the scroll view take focus ahead of its children, so the first edit field is not
        // focused and the keyboard does not pop up on entry.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);

        applyPaddingInsets(scrollView);

        session = BaseTaskHost.instance;
        dialogs = getDialogsFragment();
        emailField = findViewById(R.id.et_user_email);
        oldPasswordField = findViewById(R.id.et_user_passw_old);
        passwordField = findViewById(R.id.et_user_passw);
        passwordConfirmField = findViewById(R.id.et_user_passw_2);
        nameField = findViewById(R.id.et_user_name);
        surnameField = findViewById(R.id.et_user_surname);
        deleteCardLayout = findViewById(R.id.ll_delete_remembered_card);
        deleteCardCheckBox = findViewById(R.id.chb_delete_remembered_card);
        clearEmailButton = findViewById(R.id.btn_clear_email);
        clearOldPasswordButton = findViewById(R.id.btn_clear_passw_old);
        clearPasswordButton = findViewById(R.id.btn_clear_passw);
        clearPasswordConfirmButton = findViewById(R.id.btn_clear_passw_2);
        clearNameButton = findViewById(R.id.btn_clear_name);
        clearSurnameButton = findViewById(R.id.btn_clear_surname);
        saveButton = findViewById(R.id.btn_save_changes);

        suppressEmailClear = true;
        suppressSurnameClear = true;
        suppressPasswordClear = true;
        suppressPasswordConfirmClear = true;
        suppressNameClear = true;

        // Prefilling happens after the suppress flags are set and before the listeners are
        // attached. Attaching the watchers first would fire them for this programmatic text.
        emailField.setText(session.getSettings().userProfile.getEmail());
        nameField.setText(session.getSettings().userProfile.getName());
        surnameField.setText(session.getSettings().userProfile.getSurname());

        saveButton.setOnClickListener(saveClickListener);

        // The deletion option appears only when the profile reports a remembered card.
        deleteCardLayout.setVisibility(session.getSettings().userProfile.isRememberedCard() ? View.VISIBLE : View.GONE);


        if (session.getSettings().userProfile.getType() != 1)
        {
            // change page texts and layout
            ((RobotoTextView)findViewById(R.id.tv_account_title)).setText(getString(R.string.account_update_others));

            findViewById(R.id.rl_passw_old).setVisibility(View.GONE);
            findViewById(R.id.divider_passw_old).setVisibility(View.GONE);
            findViewById(R.id.rl_passw).setVisibility(View.GONE);
            findViewById(R.id.divider_passw).setVisibility(View.GONE);
            findViewById(R.id.rl_passw_2).setVisibility(View.GONE);
            findViewById(R.id.divider_passw_2).setVisibility(View.GONE);

            // Disabling the fields plus turning off touch focus and clicks makes them fully
            // read-only for these profile types.
            emailField.setEnabled(false);
            emailField.setFocusableInTouchMode(false);
            emailField.setClickable(false);
            nameField.setEnabled(false);
            nameField.setFocusableInTouchMode(false);
            nameField.setClickable(false);
            surnameField.setEnabled(false);
            surnameField.setFocusableInTouchMode(false);
            surnameField.setClickable(false);

        }


        // Add structured directing when editText fields are focused and not empty and when buttons are clicks on them
        emailField.addTextChangedListener(new AccountTextWatcher(this, 3));
        // Every field's watcher and focus listener share one flag (email 3, old password 4,
        // password 5, confirmation 0, name 1, surname 2). The clear buttons use email 4, old
        // password 5, password 6, confirmation 0, name 1, surname 2.
        clearEmailButton.setOnClickListener(new AccountClearClickListener(this, 4));
        emailField.addOnFocusChangeListener(new AccountFocusListener(this, 3));

        oldPasswordField.addTextChangedListener(new AccountTextWatcher(this, 4));
        clearOldPasswordButton.setOnClickListener(new AccountClearClickListener(this, 5));
        oldPasswordField.addOnFocusChangeListener(new AccountFocusListener(this, 4));

        passwordField.addTextChangedListener(new AccountTextWatcher(this, 5));
        clearPasswordButton.setOnClickListener(new AccountClearClickListener(this, 6));
        passwordField.addOnFocusChangeListener(new AccountFocusListener(this, 5));

        passwordConfirmField.addTextChangedListener(new AccountTextWatcher(this, DEFAULT_FLAG));
        clearPasswordConfirmButton.setOnClickListener(new AccountClearClickListener(this, DEFAULT_FLAG));
        passwordConfirmField.addOnFocusChangeListener(new AccountFocusListener(this, DEFAULT_FLAG));

        nameField.addTextChangedListener(new AccountTextWatcher(this, 1));
        clearNameButton.setOnClickListener(new AccountClearClickListener(this, 1));
        nameField.addOnFocusChangeListener(new AccountFocusListener(this, 1));

        surnameField.addTextChangedListener(new AccountTextWatcher(this, 2));
        clearSurnameButton.setOnClickListener(new AccountClearClickListener(this, 2));
        surnameField.addOnFocusChangeListener(new AccountFocusListener(this, 2));
        // Surname is the last input, so its editor action has a separate listener.
        surnameField.setOnEditorActionListener(new EditorActionListener(this, DEFAULT_FLAG));

        deleteCardCheckBox.setOnCheckedChangeListener(new RadioCheckListener(this, DEFAULT_FLAG));

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.account_activity_menu, menu);

        ActionButton btnFavorites = (ActionButton) MenuItemCompat.getActionView(menu.findItem(R.id.vert_line));
        // Gives the action-view button the menu and item ID it is bound to.
        btnFavorites.setMenuData(menu, R.id.vert_line);

        // Change color of vertical line
        Drawable drawVertLine = DrawableCompat.wrap(getResources().getDrawable(R.drawable.actionbar_vert_line));
        DrawableCompat.setTint(drawVertLine, getResources().getColor(R.color.primary_normal_inactive));
        menu.findItem(R.id.vert_line).setIcon(drawVertLine);

        saveMenuItem = menu.findItem(R.id.save);

        // Called here because saveMenuItem has just become available, so it starts in the same
        // state as the button.
        updateSaveButtonState();
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // Home falls through to super after onBackPressed since the case ends with break; save is
        // consumed with true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.save:
            {
                submitChanges();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTaskCompleted(String tag, TaskResult workerResult, Bundle taskResultExtension) {
        // Only the profile-change task is handled. Other tags leave the touch block and the
        // spinner untouched.
        if (tag.equals("TASK_CHANGE_CUSTOMER_PROFILE"))
        {
            // Allow touch input again after background task completed
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            if (workerResult.isValidResult())
            {
                swipeRefreshLayout.setRefreshing(false);

                ViewHelpers.hideKeyboard(this, saveButton);
                dialogs.showFragment(DialogsFragment.AlertMsgDialog.newInstance(
                        getString(
                                (((EswsCustomer.EswsChangeCustomerProfileParam)((EswsCustomer.EswsChangeCustomerProfileResult)workerResult).getParam()).getEmail().toUpperCase().equals(session.getSettings().userProfile.getEmail().toUpperCase()))
                                        ? R.string.account_success : R.string.account_success_mail_changed)
                        , true,
                        CustomApplication.getTextPrimaryColor(),
                        CustomApplication.getDialogButtonColor(),
                        CustomApplication.getDialogBackgroundColor(),
                        CustomApplication.getSecondaryColor()));
                // Stores the submitted name and surname but keeps the stored email and other
                // fields. A changed email therefore does not reach the local profile here.
                session.getSettings().setUserProfile(
                        session.getSettings().userProfile.getId(),
                        session.getSettings().userProfile.getType(),
                        session.getSettings().userProfile.getEmail(),
                        ((EswsCustomer.EswsChangeCustomerProfileParam)((EswsCustomer.EswsChangeCustomerProfileResult)workerResult).getParam()).getName(),
                        ((EswsCustomer.EswsChangeCustomerProfileParam)((EswsCustomer.EswsChangeCustomerProfileResult)workerResult).getParam()).getSurname(),
                        session.getSettings().userProfile.getPhone(),
                        session.getSettings().userProfile.getLastLogin(),
                        session.getSettings().userProfile.getBirthdate(),
                        session.getSettings().userProfile.isRememberedCard());
            }
            else
            {
                swipeRefreshLayout.setRefreshing(false);
                // Passes the result so the dialog takes its id and message from the task error.
                showErrorDialog(workerResult, null, DEFAULT_FLAG);
            }
        }
    }
}
