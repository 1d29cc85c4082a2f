/*
 * Feeds one page of the vehicle seat schema to a grid. Each position maps straight to an entry of
 * the place array, which may hold null cells, and PlaceCellView sizes and fills each cell.
 * Selection state goes only to the page matching the activity's current vehicle, so other pages
 * render without it.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPlacesInfo;

/**
 * Responsible for setting up individual places in vehicle schema.
 */
public final class PlacesGridAdapter extends BaseAdapter {
    public final PlacesActivity activity;
    public final EswsBasket.EswsBasketOffersPlacesInfo[] items;
    public final Context context;
    public final int cellSize;
    public final int pageIndex;

    public PlacesGridAdapter(PlacesActivity placesActivity, Context context,
                      EswsBasket.EswsBasketOffersPlacesInfo[] items, int pageIndex, int cellSize) {
        this.activity = placesActivity;
        this.context = context;
        this.items = items;
        this.pageIndex = pageIndex;
        this.cellSize = cellSize;
    }

    @Override
    public final int getCount() {
        return items.length;
    }

    @Override
    public final Object getItem(int position) {
        return items[position];
    }

    @Override
    public final long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell items apart.
        return 0;
    }

    // create or reuse a place cell for each item referenced by the Adapter
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        PlaceCellView placeView;
        if (convertView == null) {
            placeView = new PlaceCellView(activity, context);

        } else {
            // Recycled views are cast to PlaceCellView because this adapter creates no other view
            // type.
            placeView = (PlaceCellView) convertView;
        }

        // Size and content are reapplied on every call, because a reused view still holds the
        // previous cell's setup.
        placeView.setupSize(cellSize);

        //can't select from other pages except current one
        BoundedList selectedPlaces = pageIndex == activity.vehiclePosition ? activity.selectedPlaces : null;

        placeView.setupWith(items, selectedPlaces, position);

        return placeView;
    }
}
