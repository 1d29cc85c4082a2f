/*
 * Places the hint arrow once layout has run: an upward arrow passes -1 to updateHintPadding, while
 * a downward one passes the banner height plus the extra offset so the arrow sits below the
 * banner.
 */
package cz.aldetor.cpsk.activity.base;

import android.view.ViewTreeObserver;

public final class HintLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BaseActivityWithActionBar owner;
    public final boolean arrowUp;
    public final int offset;

    public HintLayoutListener(BaseActivityWithActionBar owner, boolean arrowUp, int offset) {
        this.owner = owner;
        this.arrowUp = arrowUp;
        this.offset = offset;
    }

    @Override
    public final void onGlobalLayout() {
        owner.updateHintPadding(arrowUp ? -1 : owner.hintLayout.getHeight() + offset);
    }
}
