/*
 * Plain adapter over the items list, with no loading row. getCount is the item count and every row
 * is enabled. Each getView call builds a fresh view through createItemView, passing neither
 * convertView nor parent. setItems replaces the contents and can scroll to either end.
 */
package app.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cz.aldetor.cpsk.lib.view.CustomListView;
import cz.aldetor.cpsk.view.FjResultJourney;

import java.util.ArrayList;

public abstract class ResultJourneyAdapter extends BaseAdapter {
    public final ArrayList items = new ArrayList<>();
    public final CustomListView listView;
    public final Context context;

    public ResultJourneyAdapter(CustomListView l) {
        listView = l;
        context = l.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public final void setItems(ArrayList l, int Anchor) {
        if (l.size() == 0) { // není potřeba nastavovat položky, pouze se celé smaže
            clear();
            return;
        }

        items.clear();
        items.addAll(0, l);
        notifyDataSetChanged();

        // Anchor 1 places the first item at the top with a divider-height offset, and 2 selects
        // the last item. Any other value keeps the scroll position.
        if (Anchor == 1)
            listView.setSelectionFromTop(listView.getHeaderViewsCount(), listView.getDividerHeight());
        else if (Anchor == 2)
            listView.setSelection(listView.getHeaderViewsCount() + l.size() - 1);
        // chceme odscrollovat až na konec seznamu, velikost je počet položek seznamu
    }

    /**
     * Notifies only when updateList is true and the list is non-empty.
     */
    public final void refresh(boolean updateList) {
        if (items.size() > 0) {
            if (updateList) notifyDataSetChanged();
        }
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        // Positions come straight from the item count, so an out-of-range position throws from
        // ArrayList.get.
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        return createItemView(position);
    }

    /**
     * Vraci zda se muzeme pres tento control proklikat.
     */
    @Override
    public final boolean isEnabled(int position) {
        return true;
    }

    public abstract FjResultJourney createItemView(int pos);
}
