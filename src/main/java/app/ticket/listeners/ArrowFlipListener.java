/*
 * Implements an animator listener that reacts only to repeats: each repeat mirrors both train
 * images horizontally by toggling their horizontal scale between 1 and -1.
 */
package app.ticket.listeners;

import android.animation.Animator;

import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView;

/**
 * Mirrors the train images each time the trains animation repeats.
 */
public final class ArrowFlipListener implements Animator.AnimatorListener {
  public final DukTicketDetailView view;

  public ArrowFlipListener(DukTicketDetailView view) {
    this.view = view;
  }

  @Override
  public final void onAnimationStart(Animator animation) {
  }

  @Override
  public final void onAnimationEnd(Animator animation) {
  }

  @Override
  public final void onAnimationCancel(Animator animation) {

  }

  @Override
  public final void onAnimationRepeat(Animator animation) {
    // The first image's sign decides the new state for both images, so the two stay mirrored
    // together: a negative scale becomes 1, and anything else becomes -1.
    if (view.firstTrainsImage.getScaleX() < 0.0F) {
      view.firstTrainsImage.setScaleX(1.0F);
      view.secondTrainsImage.setScaleX(1.0F);
    } else {
      view.firstTrainsImage.setScaleX(-1.0F);
      view.secondTrainsImage.setScaleX(-1.0F);
    }
  }
}
