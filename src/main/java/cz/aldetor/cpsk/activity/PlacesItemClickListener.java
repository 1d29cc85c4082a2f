/*
 * Handles item taps for two lists, selected by the int given at construction. With 0 it toggles a
 * seat in PlacesActivity's selection, using the PlacesGridAdapter passed as target. It keeps
 * selectedPlaces limited to the vehicle page tapped last and redraws the affected grids. Any other
 * value handles a tapped passenger-name suggestion from a PassengerNameAdapter: it posts a
 * PassengerFieldUpdater on the companion field after 100 ms and clears edit focus.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import app.adapter.EventRouter;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPlacesDescInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPlacesInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleSchemaInfo;
import cz.aldetor.cpsk.view.ParamsPassengerLine;
import cz.aldetor.cpsk.view.PassengerFieldUpdater;

import java.util.AbstractList;

public final class PlacesItemClickListener implements AdapterView.OnItemClickListener {
    public final int i;
    public final Object iInstance;
    public final Object target;


    public PlacesItemClickListener(int i, Object obj, Object obj2) {
        this.i = i;
        this.iInstance = obj;
        this.target = obj2;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        if (this.i != 0) {
            PassengerNameAdapter passengerNameAdapter = (PassengerNameAdapter) this.iInstance;
            ParamsPassengerLine paramsPassengerLine = (ParamsPassengerLine) passengerNameAdapter.secondary;
            // The suggestion list serves whichever name field is active, and the updater is posted
            // on the other field: with 0 when the first name was being typed, with 1 for the
            // surname. If neither field matches, nothing is posted, but focus is still cleared.
            if (paramsPassengerLine.suggestionInput == paramsPassengerLine.etUserName) {
                paramsPassengerLine.etUserSurname.postDelayed(new PassengerFieldUpdater(this, 0), 100L);
            } else if (paramsPassengerLine.suggestionInput == paramsPassengerLine.etUserSurname) {
                paramsPassengerLine.etUserName.postDelayed(new PassengerFieldUpdater(this, 1), 100L);
            }
            ((EventRouter) paramsPassengerLine.listener).clearEditFocus(view);
            return;
        }
        PlacesActivity placesActivity = (PlacesActivity) this.iInstance;
        PlacesGridAdapter placesGridAdapter = (PlacesGridAdapter) this.target;
        EswsBasketOffersPlacesInfo[] eswsBasketOffersPlacesInfoArr = placesGridAdapter.items;
        // Flag bit 1 marks a place that cannot be selected
        if (eswsBasketOffersPlacesInfoArr[i] != null && (eswsBasketOffersPlacesInfoArr[i].getFlags() & 1) == 0) {
            // Any tap on a selectable place enables the use action, even one that deselects the
            // last chosen place.
            placesActivity.useMenuItem.setEnabled(true);
            // Selections belong to one vehicle. Tapping on another page clears them and redraws
            // the previously active page, found by its tag vehiclePosition + 5000 (page 2 has tag
            // 5002). It then makes the current page the active one; the old page may not be
            // present in the pager, hence the null check.
            if (placesActivity.vehiclePosition != placesActivity.viewPager.getCurrentItem()) {
                placesActivity.selectedPlaces.clear();
                ViewGroup viewGroup = (ViewGroup) placesActivity.viewPager.findViewWithTag(Integer.valueOf(placesActivity.vehiclePosition + 5000));
                if (viewGroup != null) {
                    ((PlacesGridAdapter) ((GridView) viewGroup.findViewById(R.id.grid_view)).getAdapter()).notifyDataSetChanged();
                }
                placesActivity.vehiclePosition = placesActivity.viewPager.getCurrentItem();
            }
            // The key combines the place with the current vehicle's number; contains and indexOf
            // below compare keys by equals.
            EswsBasketOffersPlacesDescInfo convertPlaceToPlaceDesc = eswsBasketOffersPlacesInfoArr[i].convertPlaceToPlaceDesc(((EswsBasketOffersVehicleSchemaInfo) placesActivity.vehicles.get(placesActivity.viewPager.getCurrentItem())).getNum());
            // A first tap adds the place and, when the place's info text is non-empty, shows that
            // text in a toast; a second tap on a selected place removes it.
            if (!placesActivity.selectedPlaces.contains(convertPlaceToPlaceDesc)) {
                placesActivity.selectedPlaces.add(convertPlaceToPlaceDesc);
                if (!eswsBasketOffersPlacesInfoArr[i].getInfo().isEmpty()) {
                    placesActivity.showToast2(placesActivity.makeToastWithText(placesActivity, eswsBasketOffersPlacesInfoArr[i].getInfo(), 1));
                }
            } else {
                AbstractList list = placesActivity.selectedPlaces;
                list.remove(list.indexOf(convertPlaceToPlaceDesc));
            }
            // Only the tapped grid is redrawn here; the previously active page was refreshed
            // above.
            placesGridAdapter.notifyDataSetChanged();
        }
    }
}
