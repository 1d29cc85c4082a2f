/*
 * Handles a click in the max-changes popup by parsing the chosen item's title as an integer and
 * passing it to the owning FjParamExtParams.
 */
package cz.aldetor.cpsk.view;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

public final class MaxChangesMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final FjParamExtParams owner;

    public MaxChangesMenuListener(FjParamExtParams fjParamExtParams) {
        owner = fjParamExtParams;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Titles must be plain integers; a title such as "abc" makes Integer.valueOf throw
        // NumberFormatException.
        int numChanges = Integer.valueOf(item.getTitle().toString());
        owner.setMaxChanges(numChanges);
        return true;
    }
}
