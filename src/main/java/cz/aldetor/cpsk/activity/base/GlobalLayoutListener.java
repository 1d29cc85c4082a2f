/*
 * After each global layout it passes the hint's padding value to the activity. The value is -1
 * when the hint arrow points up; otherwise it is the hint layout's current height. Kind 0 and
 * every other kind compute the value the same way.
 */
package cz.aldetor.cpsk.activity.base;

import android.view.ViewTreeObserver;

public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BaseActivityWithActionBar activity;
    public final int kind;

    public GlobalLayoutListener(BaseActivityWithActionBar activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // ViewTreeObserver.OnGlobalLayoutListener
    @Override
    public final void onGlobalLayout() {
        switch (this.kind) {
            case 0:
                int h = this.activity.hintArrowUp ? -1 : this.activity.hintLayout.getHeight();
                this.activity.updateHintPadding(h);
                break;
            default:
                int h2 = this.activity.hintArrowUp ? -1 : this.activity.hintLayout.getHeight();
                this.activity.updateHintPadding(h2);
                break;
        }
    }
}
