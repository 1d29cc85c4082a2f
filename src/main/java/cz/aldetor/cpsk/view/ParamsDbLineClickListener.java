/*
 * Opens the action popup for a saved-parameter line when its action button is tapped. It picks one
 * of three menus from whether the entry is a favorite and whether the line is a connection line,
 * hides items that do not apply, and hands clicks to a ParamsDbMenuListener that reads this
 * listener's line, item and provider fields.
 */
package cz.aldetor.cpsk.view;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.ParamsDbItem;
import com.google.common.collect.UnmodifiableListIterator;

public final class ParamsDbLineClickListener implements View.OnClickListener {
    public final ParamsDbLine line;
    public final boolean isFavorite;
    public final ParamsDbItem item;
    public final FavoritesProvider provider;

    public ParamsDbLineClickListener(ParamsDbLine line, boolean isFavorite, ParamsDbItem item, FavoritesProvider provider) {
        this.line = line;
        this.isFavorite = isFavorite;
        this.item = item;
        this.provider = provider;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(line.getContext(), line.actionButton);
        // Favorites share one menu; history entries get the fj or fd history menu depending on
        // line.isConnection.
        popup.inflate(isFavorite ? R.menu.param_db_line_popup_fav : (line.isConnection ? R.menu.fj_param_db_line_popup_hist : R.menu.fd_param_db_line_popup_hist));
        if (!isFavorite) {
            // hide "add to favorites" when the item is already among the favorites
            if (line.isConnection) {
                // Connection lines compare the item with the sync manager's favorites using
                // isEquivalentTo; the loop keeps going after a match, which only hides the same
                // menu item again.
                for (UnmodifiableListIterator it = line.settings.getSyncManager().getFavorites().listIterator(0); it.hasNext(); ) {
                    FjParamsDb.FjParam param = (FjParamsDb.FjParam) it.next();
                    if (item.isEquivalentTo(param)) {
                        MenuItem menuItem = popup.getMenu().findItem(R.id.add_to_fav);
                        menuItem.setVisible(false);
                    }
                }
            } else {
                // Other lines compare with the database helper's favorites using isSameAs instead.
                for (UnmodifiableListIterator it = line.settings.getDbHelper().getFavorites().listIterator(0); it.hasNext();) {
                    FdParamsDb.FdParam param = (FdParamsDb.FdParam) it.next();
                    if (item.isSameAs(param)) {
                        MenuItem menuItem = popup.getMenu().findItem(R.id.add_to_fav);
                        menuItem.setVisible(false);
                    }
                }
            }
        }
        // Favorite entries of non-connection lines get no reversed search; the item may be absent
        // from that menu, so it is looked up with a null check first.
        if (isFavorite && !line.isConnection) {
            MenuItem menuItem = popup.getMenu().findItem(R.id.search_reversed);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
        popup.setOnMenuItemClickListener(new ParamsDbMenuListener(ParamsDbLineClickListener.this));
        popup.show();
    }
}
