/*
 * One-shot global layout listener. Modes 0, 1 and 2 scroll the scroll view of a
 * PassengerTypeDialog, ReservationTypeDialog or VehicleClassDialog, so the given view sits at
 * mid-height, clamped at the top, then unregister. The second constructor sets mode 3, which
 * unregisters first and then forwards the call once to a wrapped listener. The mode must match the
 * target's type, or the cast throws.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;
import android.view.ViewTreeObserver;

public final class ScrollToViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Typed as Object because it holds either a dialog or a wrapped listener, depending on mode.
     */
    public final Object target;
    public final View view;
    public final int mode;

    public ScrollToViewLayoutListener(eu.inmite.android.lib.dialogs.b dialog,
                               View view,
                               int mode) {
        this.mode = mode;
        this.target = dialog;
        this.view = view;
    }

    public ScrollToViewLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        this.mode = 3;

        this.view = v;
        this.target = listener;
    }

    @Override
    public final void onGlobalLayout() {
        switch (mode) {
            case 0: {
                float y = view.getY();
                float newPos = 0.0f;
                PassengerTypeDialog dialog = (PassengerTypeDialog) target;
                // The offset is the view's y minus half the scroll view height: with height 400,
                // y=120 gives -80 and clamps to 0, while y=500 scrolls to 300.
                if (y - (dialog.scrollView.getHeight() / 2) < 0.0f) {
                    newPos = 0.0f;
                } else {
                    newPos = view.getY() - (dialog.scrollView.getHeight() / 2);
                }
                dialog.scrollView.smoothScrollTo(0, (int) newPos);
                // Removing the listener after the first scroll keeps later layouts from scrolling
                // again.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                break;
            }

            case 1: {
                float y = view.getY();
                float newPos = 0.0f;
                ReservationTypeDialog dialog = (ReservationTypeDialog) target;
                if (y - (dialog.scrollView.getHeight() / 2) < 0.0f) {
                    newPos = 0.0f;
                } else {
                    newPos = view.getY() - (dialog.scrollView.getHeight() / 2);
                }
                dialog.scrollView.smoothScrollTo(0, (int) newPos);
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                break;
            }

            case 2: {
                float y = view.getY();
                float newPos = 0.0f;
                VehicleClassDialog dialog = (VehicleClassDialog) target;
                if (y - (dialog.svRoot.getHeight() / 2) < 0.0f) {
                    newPos = 0.0f;
                } else {
                    newPos = view.getY() - (dialog.svRoot.getHeight() / 2);
                }
                dialog.svRoot.smoothScrollTo(0, (int) newPos);
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                break;
            }
            default: {
                // A dead observer throws on removal, so removal is skipped then; the wrapped
                // listener is still called.
                ViewTreeObserver observer = view.getViewTreeObserver();
                if (observer != null && observer.isAlive()) {
                    observer.removeOnGlobalLayoutListener(this);
                }
                ((ViewTreeObserver.OnGlobalLayoutListener) target).onGlobalLayout();
            }

        }
    }
}
