/*
 * Forwards any click it receives to the options icon of an inactive ticket view by calling
 * performClick, which runs that icon's own click listener.
 */
package app.ticket.listeners;

import android.view.View;

import cz.aldetor.cpsk.ids.duk.view.DukTicketInactiveView;

/**
 * Forwards clicks to the options icon of an inactive ticket view.
 */
public final class InactiveClickListener implements View.OnClickListener {
  public final int kind;
  public final DukTicketInactiveView view;

  public InactiveClickListener(DukTicketInactiveView view, int kind) {
    this.kind = kind;
    this.view = view;
  }

  @Override
  public final void onClick(View v) {
    switch (kind) {
      case 0:
        view.optionsIcon.performClick();
        break;
      // Any kind, 0 included, ends in the same forwarded click.
      default: view.optionsIcon.performClick();
    }
  }
}
