/*
 * Handles a click in the minimum-interchange-time popup by turning the item id into a time and
 * passing it to the owner.
 */
package cz.aldetor.cpsk.view;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class ParamExtMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final FjParamExtParams owner;

    public ParamExtMenuListener(FjParamExtParams fjParamExtParams) {
        this.owner = fjParamExtParams;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Id 1000 becomes -1; every other id is used unchanged, e.g. id 5 gives 5.
        int minTime = (item.getItemId() == 1000 ? -1 : item.getItemId());
        owner.applyMinInterchangeTime(minTime, false);
        return true;
    }
}
