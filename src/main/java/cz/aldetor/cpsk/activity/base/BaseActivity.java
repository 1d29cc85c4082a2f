/*
 * Base for the app's activities. Before the window is created, it applies the user's chosen
 * language and theme. It then sets up edge-to-edge drawing, with bar icon colors picked from the
 * theme. Every layout is wrapped in a shared base layout whose content frame gets system-bar
 * padding. The class finds or adds the headless task, dialog and location fragments on demand by
 * tag, so they can be reused after recreation. It routes back presses through registered handlers
 * before the default behaviour, and it shows custom toasts that replace the previous one.
 */
package cz.aldetor.cpsk.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.container.BaseTaskHost;

import app.location.LocationService;
import app.location.LocationService2;
import app.location.LocationTracker2;
import app.location.PlayServicesCallback;



import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.AboutActivity;
import cz.aldetor.cpsk.activity.AgenciesActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.activity.HelpActivity;
import cz.aldetor.cpsk.activity.InsetsPaddingListener;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.common.AppContextWrapper;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.dialog.DialogResultHost;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.dialog.UserDeletedDialog;
import cz.aldetor.cpsk.lib.task.TaskCallbacks;
import cz.aldetor.cpsk.lib.task.TaskFragment;

import handlers.ActivityListener;
import basefragment.BackHandler;
import base.PlayServicesHandler;

import util.LanguageCodeUtil;

import java.util.ArrayList;
import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity implements ActivityListener, DialogResultHost, PlayServicesCallback , TaskCallbacks {

    /**
     * Assigned by setupContent. It stays null until one of the setContentView overloads has run.
     */
    public FrameLayout contentFrame;

    public AppSession appState;
    /**
     * Cached lookup that getTaskFragment refreshes when it is null or destroyed.
     */
    public TaskFragment taskFragment;
    public DialogsFragment dialogsFragment;

    /**
     * Chosen once per activity instance by getPlayServicesFragment, then reused.
     */
    public PlayServicesHandler playServicesFragment;

    public SharedPreferences prefs;

    // Last shown toast.
    public Toast toast;

    /**
     * Back handlers, walked from the newest entry to the oldest in onBackPressed. The list is
     * emptied in both onCreate and onDestroy.
     */
    public final ArrayList listeners = new ArrayList();
    public ActivityBackCallback backPressedCallback;

    /**
     * The theme applied in onCreate. onResume compares it against the current setting to detect a
     * change made elsewhere.
     */
    public int themeId;
    /**
     * Ensures setupContent installs the content-frame insets listener only once, even across
     * repeated setContentView calls.
     */
    public boolean insetsApplied = false;


    /**
     * The view's current padding is captured as the base, so each insets pass adds to the original
     * padding instead of adding again to the previous result. The requestApplyInsets call makes
     * the new listener run without waiting for the next window change.
     */
    public void applyPaddingInsets(View rootView) {
        if (rootView == null) return;

        int paddingLeft = rootView.getPaddingLeft();
        int paddingTop = rootView.getPaddingTop();
        int paddingRight = rootView.getPaddingRight();
        int paddingBottom = rootView.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(rootView, new InsetsPaddingListener(paddingLeft, paddingTop, paddingRight, paddingBottom, 2));

        ViewCompat.requestApplyInsets(rootView);
    }

    @Override
    public final void attachBaseContext(Context base) {
        // Only above API 25 is the context rebuilt with the app's language. Older versions keep
        // the base context unchanged.
        if (Build.VERSION.SDK_INT > 25)
        {
            String lang = LanguageCodeUtil.getLanguageCode(BaseTaskHost.instance.getSettings().mode);
            Configuration config = base.getResources().getConfiguration();
            Locale locCurrent = null;

            if (Build.VERSION.SDK_INT >= 24) {
                locCurrent = config.getLocales().get(0);
            } else {
                //Account for deprecation of getLocale()
                locCurrent = config.locale;
            }

            // An empty code keeps the system language. The locale is replaced only when it
            // differs. Locale.setDefault also changes the default locale for formatting across the
            // process.
            if (!lang.equals("") && !locCurrent.getLanguage().equals(lang)) {
                Locale locale = new Locale(lang);
                Locale.setDefault(locale);

                if (Build.VERSION.SDK_INT >= 24) {
                    config.setLocale(locale);
                } else {
                    //Account for deprecation of setLocale()
                    config.locale = locale;
                }
            }

            // The configuration context is created and wrapped even when the locale was left
            // unchanged.
            base = base.createConfigurationContext(config);
            super.attachBaseContext(new AppContextWrapper(base));
        }
        else {
            super.attachBaseContext(base);
        }
    }

    /**
     * Reads IAB TCF consent strings from the default preferences, so onCreate must have assigned
     * prefs first. Consent counts as missing if any purpose digit is 0, if fewer than six purposes
     * are stored (for example an empty string), or if vendor consents are exactly "0".
     */
    public final boolean isConsentMissing(){
        return prefs.getString("IABTCF_PurposeConsents", "").contains("0")||
                prefs.getString("IABTCF_PurposeConsents", "").length()<6||
                prefs.getString("IABTCF_VendorConsents", "").equals("0");

    }

    // Make customized toast with resource id.
    public final Toast makeToastWithResId(Activity context, int resId, int duration) {
        // Any failure while building the custom toast_layout view falls back to a plain system
        // toast. The toast is returned but not shown.
        try {
            Toast toast = new Toast(context);
            LayoutInflater inflater = this.getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) context.findViewById(R.id.layout_toast));
            TextView text = (TextView) layout.findViewById(R.id.tv_toast_message);
            text.setText(context.getString(resId));
            toast.setView(layout);
            toast.setDuration(duration);
            return toast;
        } catch (Exception e) {
            return Toast.makeText(context, resId, duration);
        }
    }

    /**
     * Opens the splash screen in a new task, finishes this activity, and ends the process with
     * System.exit(0). The app therefore starts again from fresh state.
     */
    public final void restartApp() {
        Intent mStartActivity = new Intent(this, SplashActivity.class);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mStartActivity);
        finish();
        System.exit(0);
    }

    // Make customized toast with string.
    public final Toast makeToastWithText(Activity context, String staticText, int duration) {
        // Same fallback rule as makeToastWithResId, but it takes literal text.
        try {
            Toast toast = new Toast(context);
            LayoutInflater inflater = this.getLayoutInflater();
            View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) context.findViewById(R.id.layout_toast));
            TextView text = (TextView) layout.findViewById(R.id.tv_toast_message);
            text.setText(staticText);
            toast.setView(layout);
            toast.setDuration(duration);
            return toast;
        } catch (Exception e) {
            return Toast.makeText(context, staticText, duration);
        }
    }

    /**
     * The flag travels to the dialog in its arguments under UserDeletedDialog.userDeletedKey. The
     * dialog cannot be cancelled. commitAllowingStateLoss lets this run after state is saved, but
     * the dialog may then be dropped on recreation.
     */
    public final void showDeletePrefsDialog(boolean deleteAppPreferences) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(UserDeletedDialog.userDeletedKey, deleteAppPreferences);
        UserDeletedDialog dialog = new UserDeletedDialog();
        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        String str = "DeletePrefsAfterLogoutDialog";
        ft.add(dialog, str);
        ft.commitAllowingStateLoss();
    }

    /**
     * Subclasses return true to stop the default back action after no registered handler has
     * consumed the event.
     */
    public boolean hasCustomBackHandling() { return false;}

    @Override
    public void onBackPressed() {
        // The most recently added handler is asked first. For example, with [A, B], B runs before
        // A, and the first one returning true ends handling.
        for (int i = this.listeners.size() - 1; i >= 0; --i) {
            if (((BackHandler)this.listeners.get(i)).onBackPressed()) {
                return;
            }
        }
        if (!this.hasCustomBackHandling()) {
            if (this.backPressedCallback == null) {
                super.onBackPressed();
            }
            else {
                // This activity's own callback is switched off while the dispatcher runs again.
                // Otherwise the dispatcher would call back into this method without end. The event
                // then reaches other callbacks or the default finish. The finally block re-enables
                // the callback even if dispatch throws.
                this.backPressedCallback.setEnabled(false);
                try {
                    this.getOnBackPressedDispatcher().onBackPressed();
                } finally {
                    this.backPressedCallback.setEnabled(true);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The locale and theme are applied before super.onCreate, so any views and resources
        // created there already use them.
        appState = BaseTaskHost.instance;

        String lang = LanguageCodeUtil.getLanguageCode(appState.getSettings().mode);
        Locale locale = new Locale(lang);
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.locale = locale;

        // An empty language code leaves the resource configuration untouched.
        if (!lang.equals("")) {
            getResources().updateConfiguration(configuration, this.getResources().getDisplayMetrics());
        }
        int theme = appState.getThemeResId(false);
        themeId = theme;
        setTheme(theme);
        super.onCreate(savedInstanceState);

        this.listeners.clear();
        this.backPressedCallback = new ActivityBackCallback(this);
        this.getOnBackPressedDispatcher().addCallback(this, this.backPressedCallback);

        // Called for its effect of finding or attaching the task fragment early in the lifecycle.
        TaskFragment taskFragment = this.getTaskFragment();

        prefs = PreferenceManager.getDefaultSharedPreferences(appState.context);

        TypedValue barsColorValue = new TypedValue();
        TypedValue navBarColorValue = new TypedValue();
        this.getTheme().resolveAttribute(R.attr.bars_color, barsColorValue, true);
        this.getTheme().resolveAttribute(R.attr.nav_bar_color, navBarColorValue, true);

        Window window = this.getWindow();
        // Content is laid out behind the system bars, which is why the padding and margin
        // listeners add inset sizes themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int statusBarColor = ContextCompat.getColor(this, barsColorValue.resourceId);
        int navBarColor = ContextCompat.getColor(this, navBarColorValue.resourceId);

        WindowInsetsControllerCompat controllerCompat = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controllerCompat != null) {
            // Each value is true when the bar color is bright, with luminance above 0.5 (white is
            // 1.0). That requests dark icons on that bar.
            boolean statusBarDark = ColorUtils.calculateLuminance(statusBarColor) > 0.5;
            boolean navBarDark = ColorUtils.calculateLuminance(navBarColor) > 0.5;
            // isAppearanceLightStatusBars = true means dark icons (usually on light background)
            controllerCompat.setAppearanceLightStatusBars(statusBarDark);
            controllerCompat.setAppearanceLightNavigationBars(navBarDark);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.listeners.clear();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111:
                if (((grantResults.length <= 0) || (grantResults[0] != 0))) {
                    return;
                }
                this.getPlayServicesFragment().onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume logs the subclass's screen name to analytics.
        appState.analyticsTracker.logScreenView(this, this.getScreenName());

        // Refresh activity when theme setting changed in another activity.
        if (!(this instanceof PassengersActivity) && appState.getThemeResId(false) != themeId) {
            // PassengersActivity is excluded from the theme check, so it keeps its current theme
            // until it is created again.
            this.recreate();
        }

        // Updates a static flag from the daytime check each time any of these activities resumes.
        CustomApplication.darkTheme = !CustomApplication.component.isDaytime();
    }

    public final DialogsFragment getDialogsFragment() {
        // The fragment is looked up by tag so that one kept by the FragmentManager after
        // recreation is reused. Because commitAllowingStateLoss runs later, caching it in the
        // field stops a second call from adding a duplicate before the commit runs.
        if (dialogsFragment == null) {
            FragmentManager fm = this.getSupportFragmentManager();
            DialogsFragment dialogsFragment = (DialogsFragment)fm.findFragmentByTag("cz.aldetor.cpsk.lib.dialog.DialogsFragment");
            boolean create = dialogsFragment == null;
            if (create) {
                dialogsFragment = new DialogsFragment();
                fm.beginTransaction().add(dialogsFragment, "cz.aldetor.cpsk.lib.dialog.DialogsFragment").commitAllowingStateLoss();
            }
            this.dialogsFragment = dialogsFragment;
        }
        return this.dialogsFragment;
    }

    public abstract String getScreenName();

    /**
     * Google Play Services availability selects the location fragment. SUCCESS gives a
     * LocationService, while any other code or a thrown exception (result stays -1) gives a
     * LocationTracker2. Each uses its own tag, and the choice is fixed for the life of the field.
     */
    public final LocationService2 getPlayServicesFragment() {
        if (playServicesFragment == null) {
            PlayServicesHandler handler;
            int result = -1;

            // check Google Play Services available
            try {
                GoogleApiAvailability api = GoogleApiAvailability.getInstance();
                result = api.isGooglePlayServicesAvailable(this);
            } catch (Exception e) {
                // Do nothing
            }

            if (result == ConnectionResult.SUCCESS) {
                FragmentManager fm = this.getSupportFragmentManager();
                LocationService checkGooglePlayServices = (LocationService) fm.findFragmentByTag("f8.e");
                boolean create = checkGooglePlayServices == null;
                if (create) {
                    checkGooglePlayServices = new LocationService();

                    fm.beginTransaction().add(checkGooglePlayServices, "f8.e").commitAllowingStateLoss();
                }
                handler = checkGooglePlayServices;
            } else {
                FragmentManager fm = this.getSupportFragmentManager();
                LocationTracker2 dtLocationTracker = (LocationTracker2) fm.findFragmentByTag("f8.i");
                boolean create = dtLocationTracker == null;
                if (create) {
                    dtLocationTracker = new LocationTracker2();

                    fm.beginTransaction().add(dtLocationTracker, "f8.i").commitAllowingStateLoss();
                }
                handler = dtLocationTracker;
            }

            playServicesFragment = handler;
        }
        return (LocationService2)this.playServicesFragment;
    }

    public final TaskFragment getTaskFragment() {
        // A fragment marked destroyed is discarded, and the manager is asked again. A newly
        // created fragment gets its runner from the application host before it is added.
        if (taskFragment == null || taskFragment.destroyed) {
            FragmentManager fm = this.getSupportFragmentManager();
            TaskFragment taskFragment = (TaskFragment)fm.findFragmentByTag("TaskFragment");
            boolean create = taskFragment == null;
            if (create) {
                taskFragment = new TaskFragment();
                taskFragment.runner = BaseTaskHost.instance.getRunner();
                fm.beginTransaction().add(taskFragment, "TaskFragment").commitAllowingStateLoss();
            }
            this.taskFragment = taskFragment;
        }
        return this.taskFragment;
    }

    public TaskFragment getTaskFragment2() {
        return this.getTaskFragment();
    }

    /**
     * Inflated without a parent, so the root gets no layout params. Subclasses may override this
     * to supply a different wrapper layout.
     */
    public View inflateBaseLayout() {
        return this.getLayoutInflater().inflate(R.layout.base_activity, null, false);
    }

    public final void openMainActivity() {
        Intent i = MainActivity.navigationIntent(this);
        this.startActivity(i);
    }

    /**
     * Needs contentFrame, so setContentView must have been called earlier.
     */
    public final void setForegroundVisible(boolean b) {
        if (b) {
            this.contentFrame.setForeground(this.getResources().getDrawable(2131165332));
        }
        else {
            this.contentFrame.setForeground(null);
        }
    }

    @Override
    public final void setContentView(int layoutResID) {
        View root = inflateBaseLayout();
        ViewGroup content = (ViewGroup)root.findViewById(R.id.base_activity_content_frame);
        // The layout is inflated against the content frame without attaching. Its XML layout
        // attributes resolve against the frame, and setupContent then adds the view.
        View child = this.getLayoutInflater().inflate(layoutResID, content, false);
        super.setContentView(this.setupContent(root, child, null));
    }

    @Override
    public void setContentView(View view) {
        View v = inflateBaseLayout();
        super.setContentView(this.setupContent(v, view, null));
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams lp) {
        View v = inflateBaseLayout();
        super.setContentView(this.setupContent(v, view, lp));
    }

    /**
     * These defaults apply insets to the top for all activities except AgenciesActivity, to the
     * bottom only for HelpActivity, and to the sides for all except AboutActivity. The insets
     * listeners read them at every pass.
     */
    public boolean hasTopInset() { return !(this instanceof AgenciesActivity); }
    public boolean hasBottomInset() { return this instanceof HelpActivity; }
    public boolean hasSideInsets() { return !(this instanceof AboutActivity); }

    /**
     * Replaces whatever the content frame held with the new view, using the given params if there
     * are any, and returns the wrapper root for the real setContentView.
     */
    public View setupContent(View root, View contentView, ViewGroup.LayoutParams params) {
        contentFrame = (FrameLayout) root.findViewById(R.id.base_activity_content_frame);
        contentFrame.removeAllViews();
        if (contentView != null) {
            if (params != null) {
                contentFrame.addView(contentView, params);
            } else {
                contentFrame.addView(contentView);
            }
        }

        // If all three inset flags are false, insetsApplied stays false, so the check runs again
        // on the next call. The frame's XML padding becomes the fixed base for
        // WindowInsetsPaddingListener.
        if (!insetsApplied && contentFrame != null) {
            // Skip if all insets are disabled.
            if (hasTopInset() || hasBottomInset() || hasSideInsets()) {
                insetsApplied = true;
                int l = contentFrame.getPaddingLeft();
                int t = contentFrame.getPaddingTop();
                int r = contentFrame.getPaddingRight();
                int b = contentFrame.getPaddingBottom();

                ViewCompat.setOnApplyWindowInsetsListener(contentFrame, new WindowInsetsPaddingListener(this, l, t, r, b));
                ViewCompat.requestApplyInsets(contentFrame);
            }
        }
        return root;
    }

    /**
     * Installs a listener on the spacer and requests an insets pass at once. A null view is
     * ignored.
     */
    public void applyTopInsetToSpacer(View spacerView) {
        if (spacerView == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(spacerView, new com.google.gson.internal.MiscCallbacks(4));

        ViewCompat.requestApplyInsets(spacerView);
    }

    /**
     * Works like applyPaddingInsets, capturing the current padding as the base, but passes 1
     * instead of 2 to InsetsPaddingListener.
     */
    public void applyTopInsetToView(View rootView) {
        if (rootView == null) return;

        int paddingLeft = rootView.getPaddingLeft();
        int paddingTop = rootView.getPaddingTop();
        int paddingRight = rootView.getPaddingRight();
        int paddingBottom = rootView.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(rootView, new InsetsPaddingListener(paddingLeft, paddingTop, paddingRight, paddingBottom, 1));

        ViewCompat.requestApplyInsets(rootView);
    }

    // Cancels the previous toast so outdated toasts do not stay.
    public final void showToast2(Toast toast) {
        // The argument must be non-null, because show() is called on it after it is stored.
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = toast;
        toast.show();
    }

    // Shows toast with given text.
    public final void showTextToast(CharSequence text, int duration) {
        // Builds the same custom layout as makeToastWithText, but for this activity. It shows the
        // toast through showToast2 so that any earlier toast is cancelled. If building fails, a
        // plain toast is shown the same way.
        try {
            Toast toast = new Toast(this);
            View layout = this.getLayoutInflater().inflate(R.layout.toast_layout, (ViewGroup) this.findViewById(R.id.layout_toast));
            TextView textView = (TextView) layout.findViewById(R.id.tv_toast_message);
            textView.setText(text);
            toast.setView(layout);
            toast.setDuration(duration);
            this.showToast2(toast);
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, text, duration);
            this.showToast2(toast);
        }
    }

}
