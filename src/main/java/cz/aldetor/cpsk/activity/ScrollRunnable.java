/*
 * Runs one of two deferred scroll actions, picked by kind. Kind 0 restores an SmsTicketActivity's
 * scroll position from its saved state. Any other kind scrolls a PassengersActivity so that the
 * passengers-container row holding the given view comes to the top.
 */
package cz.aldetor.cpsk.activity;

import android.graphics.Rect;
import android.view.View;

import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;

public final class ScrollRunnable implements Runnable {

    /**
     * The argument's type depends on kind: an SmsTicketActivity.SavedState for kind 0, otherwise a
     * View inside the passengers container.
     */
    public final Object argument;
    public final int kind;
    public final BaseActivityWithActionBar activity;

    public ScrollRunnable(BaseActivityWithActionBar baseActivityWithActionBar, Object obj, int i) {
        this.kind = i;
        this.activity = baseActivityWithActionBar;
        this.argument = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        Object obj = this.argument;
        BaseActivityWithActionBar baseActivityWithActionBar = this.activity;
        switch (i) {
            case 0:
                SmsTicketActivity smsTicketActivity = (SmsTicketActivity) baseActivityWithActionBar;
                SmsTicketActivity.SavedState savedState = (SmsTicketActivity.SavedState) obj;
                smsTicketActivity.scrollView.setScrollY(savedState.scrollPosition);
                return;
            default:
                PassengersActivity passengersActivity = (PassengersActivity) baseActivityWithActionBar;
                View view = (View) obj;
                String str2 = PassengersActivity.titleExtraKey;
                View view2 = view;
                // Find the direct child of the passengers container that holds the view
                while (true) {
                    // Climbing stops when the parent is not a View, which means the root was
                    // reached without meeting the container; the view itself is then used as the
                    // scroll target.
                    if (!(view2.getParent() instanceof View)) {
                        view2 = null;
                        break;
                    }
                    View view3 = (View) view2.getParent();
                    if (view3 != passengersActivity.passengersContainer) {
                        view2 = view3;
                    } else {
                        break;
                    }
                }
                if (view2 != null) {
                    view = view2;
                }
                // The drawing rect is mapped into container coordinates, and its top, clamped at
                // 0, becomes the vertical smooth-scroll target.
                Rect rect = new Rect();
                view.getDrawingRect(rect);
                passengersActivity.passengersContainer.offsetDescendantRectToMyCoords(view, rect);
                passengersActivity.scrollView.smoothScrollTo(0, Math.max(0, rect.top));
                return;
        }
    }
}
