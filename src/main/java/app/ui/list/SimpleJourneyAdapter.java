/*
 * Adapter over the items list with no loading row. createItemView receives convertView, so the
 * subclass may reuse recycled rows. setItems replaces the contents and always scrolls back to the
 * first item, while an empty list is only cleared.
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

public abstract class SimpleJourneyAdapter extends BaseAdapter {
    public final ArrayList items = new ArrayList<>();
    public final CustomListView listView;

    public SimpleJourneyAdapter(CustomListView l) {
        listView = l;
        Context context = l.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public final void setItems(ArrayList l) {
        if (l.size() == 0) { // není potřeba nastavovat položky, pouze se celé smaže
            clear();
            return;
        }

        items.clear();
        items.addAll(0, l);
        notifyDataSetChanged();

        // Puts the first item at the top, offset by the divider height. Adding the header count
        // turns item 0 into a list position.
        listView.setSelectionFromTop(listView.getHeaderViewsCount(), listView.getDividerHeight());
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // parent is not passed on; the subclass gets only the position and the recycled view.
        return createItemView(position, convertView);
    }

    public abstract FjResultJourney createItemView(int pos, View view);
}
