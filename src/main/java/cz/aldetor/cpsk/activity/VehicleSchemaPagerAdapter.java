/*
 * Builds one pager page per vehicle in the activity's vehicle list. Each page inflates a schema
 * layout and shows direction arrows from the vehicle's flags. It places the vehicle's seats into a
 * grid array by column and row and sizes the grid from the activity's grid layout width. For the
 * vehicle at the activity's vehicle position, it also drops flagged places from the shared
 * selected-places list and scrolls to the first selected place.
 */
package cz.aldetor.cpsk.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPlacesDescInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPlacesInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersVehicleSchemaInfo;

/**
 * Responsible for inflating vehicle schema layout, setting up the grid, arrows, etc. for
 * respective vehicle page.
 */
public final class VehicleSchemaPagerAdapter extends PagerAdapter {
    public final PlacesActivity placesActivity;
    public final PlacesActivity activity;

    public VehicleSchemaPagerAdapter(PlacesActivity placesActivity, PlacesActivity activity) {
        this.placesActivity = placesActivity;
        this.activity = activity;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // Each page object is its inflated layout, so removing the object removes the page, and
        // isViewFromObject relies on the same identity.
        container.removeView((View) object);
    }

    @Override
    public final int getCount() {
        return placesActivity.vehicles.size();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        ViewGroup layout = (ViewGroup) LayoutInflater.from(activity).inflate(
                R.layout.vehicle_schema_item, container, false);
        // The tag is the position offset by 5000, so page 2 is tagged 5002.
        layout.setTag(position + 5000);

        GridView gridView = layout.findViewById(R.id.grid_view);
        ImageView leftArrowView = layout.findViewById(R.id.left_arrow);
        ImageView rightArrowView = layout.findViewById(R.id.right_arrow);

        final EswsBasket.EswsBasketOffersVehicleSchemaInfo vehicleSchema =
                placesActivity.vehicles.get(position);

        // Flag 0x02 is tested first, so a vehicle with both 0x02 and 0x04 gets the first arrow
        // image, and with neither flag both arrows are hidden.
        if ((vehicleSchema.getFlags() & 0x02) != 0) {
            leftArrowView.setVisibility(View.VISIBLE);
            rightArrowView.setVisibility(View.VISIBLE);
            leftArrowView.setImageResource(2131165479);
            rightArrowView.setImageResource(2131165479);
        }
        else if ((vehicleSchema.getFlags() & 0x04) != 0) {
            leftArrowView.setVisibility(View.VISIBLE);
            rightArrowView.setVisibility(View.VISIBLE);
            leftArrowView.setImageResource(2131165480);
            rightArrowView.setImageResource(2131165480);
        }
        else {
            leftArrowView.setVisibility(View.GONE);
            rightArrowView.setVisibility(View.GONE);
        }

        // The grid size is the largest column and row index plus one. For example, places up to
        // column 4 and row 2 give 5 columns and 3 rows, and an empty place list gives one empty
        // cell.
        int rows = 0;
        int cols = 0;
        for (EswsBasket.EswsBasketOffersPlacesInfo placesInfo : vehicleSchema.getPlaces()) {
            if (placesInfo.getCol() > cols) {
                cols = placesInfo.getCol();
            }

            if (placesInfo.getRow() > rows) {
                rows = placesInfo.getRow();
            }
        }
        cols += 1;
        rows += 1;

        EswsBasket.EswsBasketOffersPlacesInfo[] items = new EswsBasket.EswsBasketOffersPlacesInfo[cols *
                rows];
        for (EswsBasket.EswsBasketOffersPlacesInfo placesInfo : vehicleSchema.getPlaces()) {
            // The index is col * rows + (rows - 1 - row), which flips the rows. With 3 rows, a
            // place at column 1, row 0 lands at 1*3 + 2 = 5, and cells without a place stay null.
            items[placesInfo.getCol() * rows + Math.abs(placesInfo.getRow() - (rows -
                    1))] = placesInfo;

            //places flagged 0x01 are dropped from the selection of the current vehicle
            final EswsBasket.EswsBasketOffersPlacesDescInfo placeDesc =
                    placesInfo.convertPlaceToPlaceDesc(placesActivity.vehicles.get(
                            position).getNum());
            // This only happens on the current vehicle's page, and contains and remove match
            // entries by equals on the description objects.
            if (position == placesActivity.vehiclePosition &&
                    (placesInfo.getFlags() & 0x01) != 0 &&
                        placesActivity.selectedPlaces.contains(placeDesc)) {
                placesActivity.selectedPlaces.remove(placeDesc);
            }
        }

        if (position == placesActivity.vehiclePosition) {
            //scroll to first selected place
            for (int i = 0; i < items.length; i++) {
                final EswsBasket.EswsBasketOffersPlacesInfo item = items[i];
                if (item == null) {
                    continue;
                }
                final EswsBasket.EswsBasketOffersPlacesDescInfo placeDesc =
                        item.convertPlaceToPlaceDesc(placesActivity.vehicles
                                .get(position).getNum());

                // The loop stops at the first match. If nothing matches, unusedCount keeps its
                // earlier value and the grid scrolls there.
                if (items[i] != null && placesActivity.selectedPlaces.contains(placeDesc)) {
                    placesActivity.unusedCount = i;
                    break;
                }
            }
            gridView.setSelection(placesActivity.unusedCount);
        }

        int width = placesActivity.gridLayout.getWidth();
        int paddedWidth = placesActivity.gridLayout.getPaddedWidth();
        // The smaller of the raw and padded widths is used, so 1200 and 1150 give 1150.
        int layoutWidth = width > paddedWidth ? paddedWidth : width;

        // The grid takes the share of the layout width given by its layout weight.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        float layoutPortion = params.weight;
        int realWidth = (int) (layoutWidth * layoutPortion);

        int paddingSides = realWidth / 25; // Around 48px on 1200px wide layout.
        int paddingTopBottom = realWidth / 12; // Around 100px on 1200px wide layout.

        // The grid gets as many columns as the schema has rows, so each schema column fills one
        // grid row of the array built above.
        gridView.setNumColumns(rows);
        gridView.setPadding(paddingSides, paddingTopBottom, paddingSides, paddingTopBottom);

        // This subtracts the padding just set: a 960 px grid has 38 px per side, leaving 884 px
        // for cells and gaps.
        int remainWidth = realWidth - gridView.getPaddingLeft() - gridView.getPaddingRight();
        // The integer division runs before widening to double, so 884 / 60 gives 14.0.
        double hspacing = remainWidth / 60; // Around 20px on 1200px wide layout.
        double vspacing = remainWidth / 26; // Around 46px on 1200px wide layout.
        gridView.setVerticalSpacing((int) vspacing);
        gridView.setHorizontalSpacing((int) hspacing);

        // The width left after rows - 1 horizontal gaps is split evenly: (884 - 2 * 14) / 3 = 285
        // px per cell.
        int itemSize = (int) ((remainWidth - (rows - 1) * hspacing) / rows);

        final PlacesGridAdapter adapter = new PlacesGridAdapter(placesActivity, placesActivity, items, position, itemSize);
        gridView.setAdapter(adapter);
        // The click listener receives the same adapter instance that draws the cells.
        gridView.setOnItemClickListener(new PlacesItemClickListener(0, placesActivity, adapter));

        placesActivity.gridLayout.setVisibility(View.VISIBLE);
        container.addView(layout);

        return layout;
    }
}
