package app.container;

import app.concurrent.TaskDispatcher;

import android.content.Context;
import android.content.pm.PackageManager;

import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.lib.task.TaskEnvironment;
import cz.aldetor.cpsk.lib.task.TaskCommon;

/** Holds the application context, task cache and task dispatcher. */
public abstract class BaseTaskHost implements TaskEnvironment {
    /**
     * Static and shared by every host. Nothing in this class assigns it.
     */
    public static AppSession instance;
    public TaskDispatcher runner;
    public TaskCommon.TaskCache cache;
    public final Context context;

    public BaseTaskHost(CustomApplication app) {
        // Keeps the application context rather than the app object passed in.
        context = app.getApplicationContext();
    }

    /** Lazily creates the task cache. */
    public final synchronized TaskCommon.TaskCache getCache() {
        // Being synchronized keeps concurrent first calls from creating two caches. getRunner
        // follows the same rule for the dispatcher.
        if (cache == null) cache = new TaskCommon.TaskCache();
        return cache;
    }

    /** Lazily creates the task dispatcher. */
    public final synchronized TaskDispatcher getRunner() {
        if (runner == null) runner = new TaskDispatcher(this);
        return runner;
    }

    @Override
    public final Context getContext() {
        return context;
    }

    /** The app's language code, as the session's settings give it. */
    public abstract String getLanguageCode();

    @Override
    public final String getLang() {
        return getLanguageCode();
    }

    /** The app's version name, as installed. */
    @Override
    public final String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
