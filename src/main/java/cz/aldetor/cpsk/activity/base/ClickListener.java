/*
 * Closes the current hint on click. Unless the hint id is 1024, it first records the hint as seen.
 * Kind 0 then reports the hint through onHintHidden, and any other kind reports it through
 * onHintShown.
 */
package cz.aldetor.cpsk.activity.base;

import android.view.View;

public final class ClickListener implements View.OnClickListener {
    public final BaseActivityWithActionBar activity;
    public final int kind;

    public ClickListener(BaseActivityWithActionBar activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // View.OnClickListener
    @Override
    public final void onClick(View v) {
        switch (this.kind) {
            case 0:
                // Id 1024 is never stored as seen, so it can appear again.
                if (this.activity.hintId != 1024) {
                    this.activity.hintRegistry.getSettings().markHintSeen(this.activity.hintId);
                }
                this.activity.onHintHidden(this.activity.hintId);
                this.activity.hideHint();
                break;
            default:
                if (this.activity.hintId != 1024) {
                    this.activity.hintRegistry.getSettings().markHintSeen(this.activity.hintId);
                }
                this.activity.onHintShown(this.activity.hintId);
                this.activity.hideHint();
                break;
        }
    }
}
