/*
 * On dismissal of the popup menu, clears the menuShown flag on the FdResultTrip given to the
 * constructor, whichever menu closed.
 */
package cz.aldetor.cpsk.view;

import androidx.appcompat.widget.PopupMenu;

public final class MenuDismissListener implements PopupMenu.OnDismissListener {
    public final FdResultTrip trip;

    public MenuDismissListener(FdResultTrip trip) {
        this.trip = trip;
    }

    @Override
    public final void onDismiss(PopupMenu menu) {
        FdResultTrip owner = trip;
        owner.menuShown = false;
    }
}
