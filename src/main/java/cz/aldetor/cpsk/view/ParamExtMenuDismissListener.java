/*
 * Dismiss listener for the max-changes popup that clears the owner's popupMaxChangesShown flag
 * whenever the popup closes, however it was closed.
 */
package cz.aldetor.cpsk.view;

import androidx.appcompat.widget.PopupMenu;

public final class ParamExtMenuDismissListener implements PopupMenu.OnDismissListener {
    public final FjParamExtParams owner;

    public ParamExtMenuDismissListener(FjParamExtParams fjParamExtParams) {
        this.owner = fjParamExtParams;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        owner.popupMaxChangesShown = false;
    }
}
