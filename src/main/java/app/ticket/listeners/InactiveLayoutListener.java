/*
 * Caps the width of the from and to zone texts on each global layout pass, so that both texts and
 * the arrow fit in the root layout's width. Both texts get the same cap: half of the width left
 * after all four horizontal margins, less half of the arrow's minimum width.
 */
package app.ticket.listeners;

import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.ids.duk.view.DukTicketInactiveView;

/**
 * Limits the width of the from and to zone texts so that both fit beside the arrow.
 */
public final class InactiveLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  public final int kind;
  public final DukTicketInactiveView view;

  public InactiveLayoutListener(DukTicketInactiveView view, int kind) {
    this.kind = kind;
    this.view = view;
  }

  @Override
  public final void onGlobalLayout() {
    switch (kind) {
      case 0: {
        int containerWidth = view.rootLayout.getWidth();
        int iconWidth = view.context.getResources().getDimensionPixelSize(R.dimen.arrow_min_width);

        // The casts expect both zone texts to sit in a RelativeLayout; a parent of any other type
        // would make them throw.
        RelativeLayout.LayoutParams fromParams = (RelativeLayout.LayoutParams) view.fromZoneText.getLayoutParams();
        RelativeLayout.LayoutParams toParams = (RelativeLayout.LayoutParams) view.toZoneText.getLayoutParams();

        // Counts both from margins and both to margins.
        int horizontalMargins = (fromParams.getMarginEnd() + toParams.getMarginStart())
            + toParams.getMarginEnd() + fromParams.getMarginStart();

        // Example: a 1000 px root, 40 px of margins and a 100 px arrow give (1000 - 40) / 2 - 100
        // / 2 = 480 - 50 = 430 px per text.
        int maxWidth = (containerWidth - horizontalMargins) / 2 - iconWidth / 2;
        view.fromZoneText.setMaxWidth(maxWidth);
        view.toZoneText.setMaxWidth(maxWidth);
        break;
      }
      // Any other kind applies the identical width limit.
      default: {
        int containerWidth = view.rootLayout.getWidth();
        int iconWidth = view.context.getResources().getDimensionPixelSize(R.dimen.arrow_min_width);

        RelativeLayout.LayoutParams fromParams = (RelativeLayout.LayoutParams) view.fromZoneText.getLayoutParams();
        RelativeLayout.LayoutParams toParams = (RelativeLayout.LayoutParams) view.toZoneText.getLayoutParams();

        int horizontalMargins = (fromParams.getMarginEnd() + toParams.getMarginStart())
            + toParams.getMarginEnd() + fromParams.getMarginStart();

        int maxWidth = (containerWidth - horizontalMargins) / 2 - iconWidth / 2;
        view.fromZoneText.setMaxWidth(maxWidth);
        view.toZoneText.setMaxWidth(maxWidth);
      }
    }
  }
}
