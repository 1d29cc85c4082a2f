/*
 * Dismiss listener for the interchange-time popup that resets the owner's
 * popupMinInterchangeTimeShown flag to false on close.
 */
package cz.aldetor.cpsk.view;

import androidx.appcompat.widget.PopupMenu;

public final class ParamExtPopupDismissListener implements PopupMenu.OnDismissListener {
    public final FjParamExtParams owner;

    public ParamExtPopupDismissListener(FjParamExtParams fjParamExtParams) {
        this.owner = fjParamExtParams;
    }

    @Override
    public void onDismiss(PopupMenu popupMenu) {
        owner.popupMinInterchangeTimeShown = false;
    }
}
