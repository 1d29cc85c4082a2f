/*
 * Runs one of three layout-time adjustments chosen by kind, and casts the target to the type that
 * kind expects. Kind 0 re-anchors the bottom frame of a ticket detail view. Kind 1 builds and
 * starts an endless back-and-forth trains animation and hooks up image flipping. Any other kind
 * smoothly scrolls a places screen.
 */
package app.ticket.listeners;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.PlacesBgViews;
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView;

import display.DisplayUtils;

/**
 * Global layout listener: kind 0 moves the bottom frame of a ticket detail view when the space
 * for the bottom text is too small, kind 1 starts the trains animation, any other kind scrolls
 * the places screen to its target view.
 */
public final class TicketDetailLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  public final int kind;
  public final Object target;

  public TicketDetailLayoutListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onGlobalLayout() {
    switch (kind) {
      case 0: {
        DukTicketDetailView view = (DukTicketDetailView) target;
        // The needed height is the text size in pixels plus the top and bottom padding; a bottom
        // layout shorter than that counts as too small.
        int textHeight = (int) (view.bottomTicketText.getTextSize() + view.bottomTicketText.getPaddingTop()
            + view.bottomTicketText.getPaddingBottom());
        if (view.bottomLayout.getHeight() < textHeight) {
          // Fresh params replace the old ones, so any rules or margins set before are dropped; the
          // frame is pinned to the parent's bottom and the ticket content is placed above the
          // frame with id fl_bottom.
          RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
          bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          contentParams.addRule(RelativeLayout.ABOVE, R.id.fl_bottom);
          view.bottomFrame.setLayoutParams(bottomParams);
          view.ticketView.setLayoutParams(contentParams);
        }
        break;
      }
      case 1: {
        DukTicketDetailView view = (DukTicketDetailView) target;
        Rect timeRect = new Rect();
        Rect trainsRect = new Rect();
        view.timeText.getDrawingRect(timeRect);
        view.firstTrainsImage.getDrawingRect(trainsRect);
        view.timeScrollView.offsetDescendantRectToMyCoords(view.timeText, timeRect);
        view.timeScrollView.offsetDescendantRectToMyCoords(view.firstTrainsImage, trainsRect);
        int trainsImageWidth = view.firstTrainsImage.getWidth();
        // The offset is half of the width left beside the trains image; for example, a 1000 px
        // ticket and a 400 px image give 300. Landscape takes another 24 dp off.
        int offset = (view.ticketView.getWidth() - trainsImageWidth) / 2;
        DisplayMetrics displayMetrics = view.getResources().getDisplayMetrics();
        if (displayMetrics != null && displayMetrics.widthPixels > displayMetrics.heightPixels) {
          offset -= DisplayUtils.dpToPx(view.getContext(), 24.0F);
        }
        // The animation is skipped until the image has a nonzero rect and there is room to move.
        if (offset > 0 && trainsRect.width() != 0) {
          boolean landscape = displayMetrics != null && displayMetrics.widthPixels > displayMetrics.heightPixels;
          View child = view.timeScrollView.getChildAt(0);
          ObjectAnimator animator;
          if (landscape && child != null) {
            // Landscape moves the scroll view's child itself, so an offset of 300 swings
            // translationX from -45 to 300; otherwise scrollX runs from 540 to trainsRect.right -
            // 300.
            animator = ObjectAnimator.ofFloat(child, "translationX", -offset * 0.15F, offset);
          } else {
            animator = ObjectAnimator.ofInt(view.timeScrollView, "scrollX",
                (int) (offset * 1.8), trainsRect.right - offset);
          }
          animator.setDuration(2000L);
          animator.setRepeatCount(ValueAnimator.INFINITE);
          animator.setRepeatMode(ValueAnimator.REVERSE);
          // Cancelling the previous animator keeps later layout passes from stacking animations on
          // the same views.
          if (view.animator != null) {
            view.animator.cancel();
          }
          view.animator = animator;
          animator.addListener(new ArrowFlipListener(view));
          animator.start();
          view.timeScrollView.scrollBy(trainsImageWidth, 0);
        }
        break;
      }
      default: {
        PlacesBgViews places = (PlacesBgViews) target;
        // Scrolls so that the top of the viewport lands half an image height above the topmost
        // image; for example, Y 800 and height 200 scroll to 700.
        places.scrollView.smoothScrollTo(0,
            (int) (places.topmostImage.getY() - places.topmostImage.getHeight() / 2));
      }
    }
  }
}
