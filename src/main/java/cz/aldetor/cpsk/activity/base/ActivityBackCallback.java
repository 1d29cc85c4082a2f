/*
 * Back-press callback that sends the dispatcher's event to BaseActivity.onBackPressed.
 */
package cz.aldetor.cpsk.activity.base;

import androidx.activity.OnBackPressedCallback;

public final class ActivityBackCallback extends OnBackPressedCallback {
    public final BaseActivity activity;

    public ActivityBackCallback(BaseActivity activity) {
        // Passing true registers the callback as enabled from the start.
        super(true);
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        activity.onBackPressed();
    }
}
