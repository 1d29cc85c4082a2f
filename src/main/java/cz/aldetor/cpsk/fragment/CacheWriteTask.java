/*
 * Serves as a callback object for FjDetailFragment, where kind picks which activity result it
 * handles; isReady and onRefresh behave the same for every kind. Kind 0 takes an ActivityResult
 * and refreshes the options menu. On RESULT_OK with the settings flag cleared, it sets bit 0x10000
 * and opens BatteryOptimizationDialog2. Other kinds take a Boolean and trigger the watched-journey
 * action when it is true. A refresh reloads the connection.
 */
package cz.aldetor.cpsk.fragment;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import cz.aldetor.cpsk.dialog.BatteryOptimizationDialog2;
import cz.aldetor.cpsk.view.RefreshListener;
import cz.aldetor.cpsk.view.ScrollChildCheck;
import app.favorites.SessionPrefs;

public final class CacheWriteTask implements ActivityResultCallback, RefreshListener, ScrollChildCheck {
    public final int kind;
    public final FjDetailFragment fragment;

    public CacheWriteTask(FjDetailFragment fjDetailFragment, int i) {
        this.kind = i;
        this.fragment = fjDetailFragment;
    }

    @Override // cz.aldetor.cpsk.view.ScrollChildCheck
    public final boolean isReady() {
        // Ready is the inverse of ticketsReady, so scroll checks pass only while tickets are not
        // ready.
        return !this.fragment.ticketsReady;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        FjDetailFragment fjDetailFragment = this.fragment;
        switch (this.kind) {
            case 0:
                ActivityResult activityResult = (ActivityResult) obj;
                // The menu is invalidated before the result code is checked, so it is refreshed
                // even on cancel.
                fjDetailFragment.mainActivity.supportInvalidateOptionsMenu();
                // -1 is Activity.RESULT_OK; any other code ends the callback after the menu
                // refresh.
                if (activityResult.getResultCode() == -1) {
                    SessionPrefs settings = fjDetailFragment.globalContext.getSettings();
                    if (settings.isFlagCleared()) {
                        // Set flag bit 0x10000 and persist only when it actually changed
                        synchronized (settings) {
                            int flags = settings.flags;
                            if (flags != (settings.flags = ~0x10000 & flags | 0x10000)) {
                                // save runs inside the lock, so the persisted value is the one
                                // just written.
                                settings.save();
                            }
                        }
                        // Shown on each pass through this branch, whether or not save ran.
                        new BatteryOptimizationDialog2().show(fjDetailFragment.mainActivity.getSupportFragmentManager(), "BatteryOptimizationDialog");
                        return;
                    }
                    return;
                }
                return;
            default:
                // Other kinds cast the result to Boolean; a false value does nothing.
                Boolean bool = (Boolean) obj;
                if (bool.booleanValue()) {
                    fjDetailFragment.onWatchedJourneyAction();
                    return;
                }
                return;
        }
    }

    @Override // cz.aldetor.cpsk.view.RefreshListener
    public final void onRefresh() {
        // Arguments true and false are passed unchanged to refreshConnection.
        this.fragment.refreshConnection(true, false);
    }
}
