/*
 * Dispatches a popup choice for a saved-parameter line to the line's parent, using the line, item
 * and favorites provider captured by the ParamsDbLineClickListener that opened the menu.
 */
package cz.aldetor.cpsk.view;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.db.ParamsDbItem;
import cz.aldetor.cpsk.lib.base.Exceptions;

public final class ParamsDbMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ParamsDbLineClickListener owner;

    public ParamsDbMenuListener(ParamsDbLineClickListener paramsDbLineClickListener) {
        this.owner = paramsDbLineClickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        FavoritesProvider provider = owner.provider;
        ParamsDbLine line = owner.line;
        ParamsDbItem paramsItem = owner.item;

        switch (item.getItemId()) {
            case R.id.fill_in_only:
                line.parent.fillIn(paramsItem);
                break;
            case R.id.search_journey:
                line.parent.searchJourney(paramsItem);
                break;
            case R.id.search_reversed:
                line.parent.searchReversed(paramsItem);
                break;
            // The provider's FavoritesStore is changed before the parent is notified, in both the
            // add and the remove case.
            case R.id.add_to_fav:
                provider.getFavorites().addFavorite(paramsItem);
                line.parent.addToFavorites(paramsItem);
                break;
            case R.id.remove_from_fav:
                provider.getFavorites().removeFavorite(paramsItem);
                line.parent.removeFromFavorites(paramsItem);
                break;
            default:
                // Any menu id without a case here throws, so a new item in the popup menus needs a
                // matching case.
                throw new Exceptions.NotImplementedException();
        }
        return true;
    }
}
