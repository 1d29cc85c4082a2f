/*
 * Base fragment that binds itself to the hosting MainActivity. onAttach caches the activity and
 * connection listener, and onViewCreated caches the context. The lifecycle callbacks keep this
 * fragment in the activity's listeners list only while it is visible. On the first resume after
 * attach, or when unhidden, restoreNavigation logs the screen, replays or clears the activity
 * hint, moves this fragment to the end of listeners and updates the toolbar. navigate records a
 * PendingNavigation and shows its hint at once; restoreNavigation can show it again later.
 */
package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.connection.CrwsConnectionListener;
import app.container.BaseTaskHost;

import basefragment.BackHandler;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.fragment.FdResultFragment;
import cz.aldetor.cpsk.fragment.TripDetailFragment;

import java.util.ArrayList;

public class MainFragment extends BackHandler {
    /**
     * Set in onViewCreated and used by showResMessage to resolve string resources.
     */
    public Context hostContext;
    /**
     * Set in onAttach only when the activity is a MainActivity; otherwise it stays null, and the
     * null checks below skip their work.
     */
    public MainActivity mainActivity;
    /**
     * The attaching context when it implements CrwsConnectionListener; refreshToolbar casts it to
     * MainActivity.
     */
    public CrwsConnectionListener connectionListener;

    /**
     * Last navigate request, kept so restoreNavigation can show its hint again when this fragment
     * becomes visible.
     */
    public PendingNavigation pendingNavigation;
    /**
     * True from onAttach until the next onResume, which then runs restoreNavigation instead of the
     * lighter re-registration path.
     */
    public boolean attached;
    /**
     * Guards logScreenView so the screen is logged once per visible period; onPause and hiding
     * clear it.
     */
    public boolean navigated;
    /**
     * The default hooks below return 0, "Main", null and null; subclasses can override them
     * because they are not final.
     */
    public int getOptionsMenuId(int index) {
        return 0;
    }

    public String getScreenTag() {
        return "Main";
    }

    public View.OnClickListener getFabListener() {
        return null;
    }

    public View getToolbarView() {
        return null;
    }

    /**
     * Requires that the fragment is not detached, that onViewCreated has set a context and that
     * onAttach has found a MainActivity.
     */
    public final boolean isReady() {
        return !isDetached() && hostContext != null && mainActivity != null;
    }

    /**
     * Called on pause and on hide; ArrayList.remove leaves the list unchanged when this fragment
     * is not in it.
     */
    public void unregister() {
        BaseActivity activity = this.mainActivity;
        if (activity != null) {
            activity.listeners.remove(this);
        }
    }

    public void restoreNavigation() {
        logScreenView();
        BaseActivity activity = this.mainActivity;
        if (activity != null) {
            // The foreground is made visible only for TripDetailFragment instances.
            activity.setForegroundVisible(this instanceof TripDetailFragment);
            MainActivity mainActivity = this.mainActivity;
            PendingNavigation pendingNavigation = this.pendingNavigation;
            // The hint is adjusted only when the navigator's current fragment is a MainFragment;
            // that fragment's FAB listener, not this one's, decides setFab.
            if (mainActivity.navigator.getCurrentFragment() instanceof MainFragment) {
                MainFragment mainFragment = (MainFragment) mainActivity.navigator.getCurrentFragment();
                // A request from navigate that is still pending is shown again; otherwise any
                // visible hint is hidden and its id, text and arrow state are reset.
                if (pendingNavigation != null && pendingNavigation.pending) {
                    boolean setFab = mainFragment.getFabListener() != null;
                    mainActivity.showHint(pendingNavigation.index, pendingNavigation.tag, pendingNavigation.replace, pendingNavigation.addToBackStack, setFab, true);
                } else {
                    // 0 is View.VISIBLE and 8 is View.GONE.
                    if (mainActivity.hintLayout != null && mainActivity.hintLayout.getVisibility() == 0) {
                        mainActivity.hintLayout.setVisibility(8);
                        mainActivity.hintArrow.setVisibility(8);
                    }
                    mainActivity.hintId = 0;
                    mainActivity.hintText = null;
                    mainActivity.hintArrowVisible = false;
                }
            }
            // Remove then add moves this fragment to the end without duplicating it, so [A, this,
            // B] becomes [A, B, this]; the toolbar is updated afterwards.
            ArrayList arrayList = this.mainActivity.listeners;
            arrayList.remove(this);
            arrayList.add(this);
            this.mainActivity.updateToolbar();
        }
    }

    /**
     * Calls popFragment on the connection listener; the cast throws ClassCastException if that
     * listener is not a MainActivity.
     */
    public final void refreshToolbar() {
        CrwsConnectionListener host = this.connectionListener;
        if (host != null) {
            ((MainActivity) host).popFragment();
        }
    }

    public boolean isFdResult() {
        return this instanceof FdResultFragment;
    }

    /**
     * Stores the request as pending and asks the activity to show the hint, returning true only if
     * showHint accepts it. On refusal the request is marked not pending, so restoreNavigation will
     * not replay it; with no activity it stays pending and false is returned.
     */
    public final boolean navigate(int index, String tag, boolean replace, boolean addToBackStack) {
        PendingNavigation pendingNavigation = new PendingNavigation();
        pendingNavigation.pending = true;
        pendingNavigation.index = index;
        pendingNavigation.tag = tag;
        pendingNavigation.replace = replace;
        pendingNavigation.addToBackStack = addToBackStack;
        this.pendingNavigation = pendingNavigation;
        BaseActivityWithActionBar activity = this.mainActivity;
        if (activity != null) {
            boolean setFab = getFabListener() != null;
            if (activity.showHint(index, tag, replace, addToBackStack, setFab, true)) {
                return true;
            }
            PendingNavigation nav = this.pendingNavigation;
            if (nav != null) {
                nav.pending = false;
            }
        }
        return false;
    }

    /**
     * Resolves the resource through hostContext, so onViewCreated must already have run.
     */
    public final void showResMessage(int message, int duration) {
        showMessage(duration, hostContext.getString(message));
    }

    public final void showMessage(int duration, String message) {
        this.mainActivity.showTextToast(message, duration);
    }

    /**
     * Same as showMessage, but the CharSequence is passed on without conversion to String.
     */
    public final void showCharMessage(CharSequence message, int duration) {
        this.mainActivity.showTextToast(message,  duration);
    }

    // Logs the screen once while this fragment, or one of its parents, is the current fragment
    public final void logScreenView() {
        // Returns early when the screen is already logged, when there is no MainActivity, or when
        // the fragment is hidden.
        if (!this.navigated && this.mainActivity != null && !isHidden()) {
            Fragment topFragment = this.mainActivity.navigator.getCurrentFragment();
            if (topFragment == null) {
                return;
            }
            // If no ancestor equals topFragment, the method returns without setting navigated, so
            // a later call can still log.
            if (topFragment != this) {
                Fragment parentFragment = getParentFragment();
                while (true) {
                    if (parentFragment == null) {
                        return;
                    }
                    if (parentFragment == topFragment) {
                        break;
                    }
                    parentFragment = parentFragment.getParentFragment();
                }
            }
            int sdkDependentMode = AppSession.OFFLINE_FEATURES_MODE;
            BaseTaskHost.instance.analyticsTracker.logScreenView(this.mainActivity, this.getScreenTag());
            // Set only after logging, so later calls do nothing until a pause or a hide clears it.
            this.navigated = true;
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CrwsConnectionListener) {
            this.connectionListener = (CrwsConnectionListener) context;
        }
        if (getActivity() instanceof MainActivity) {
            this.mainActivity = (MainActivity) getActivity();
        }
        this.attached = true;
    }

    @Override
    public final void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment runs the full restore; hiding it clears navigated and removes it
        // from listeners.
        if (!hidden) {
            restoreNavigation();
            return;
        }
        this.navigated = false;
        unregister();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.navigated = false;
        unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after attach does the full restore and consumes the flag. Later resumes
        // only log and, while visible, move this fragment to the end of listeners, leaving the
        // hint alone.
        if (this.attached) {
            this.attached = false;
            restoreNavigation();
        } else {
            logScreenView();
            if (this.mainActivity != null && !isHidden()) {
                this.mainActivity.listeners.remove(this);
                this.mainActivity.listeners.add(this);
                this.mainActivity.updateToolbar();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cached here rather than in onAttach, so hostContext stays null until the view is
        // created.
        this.hostContext = getContext();
    }

    public int getTitleRes() {
        return R.string.title_journeys;
    }
}
