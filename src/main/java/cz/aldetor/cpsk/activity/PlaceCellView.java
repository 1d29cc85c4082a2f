/*
 * Renders one seat cell of the places grid. setupSize sizes the cell, its round button and the
 * centred invalid icon relative to a pixel size. setupWith labels and colours the button for the
 * place at a position, using the vehicle currently shown by the owning PlacesActivity. The two
 * methods are independent, so a cell can be resized once and rebound for many positions.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.circlegate.roboto.RobotoButton;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsBasket;

public final class PlaceCellView extends RelativeLayout {
        /**
         * Owning screen, read in setupWith for the vehicle on its pager's current page and for the
         * description string.
         */
        public final PlacesActivity activity;

        public final RobotoButton button;
        public final ImageView invalidIcon;

        public PlaceCellView(PlacesActivity activity, Context context) {
            super(context);
            this.activity = activity;

            inflate(getContext(), R.layout.item_places_grid, this);
            this.button = findViewById(R.id.btn_circle);
            this.invalidIcon = findViewById(R.id.iv_invalid);
        }

        @Override
        public void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
        }

        public void setupSize(int size) {
            setLayoutParams(new AbsListView.LayoutParams(size, size));
            // set 35% of size
            this.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((double) size * 0.35));

            // resize button
            LayoutParams btnParams = new LayoutParams(size, size);
            this.button.setLayoutParams(btnParams);

            // 40% x 50% of cell and center
            LayoutParams iconParems = new LayoutParams((int) (0.4 * size), (int) (0.5 * size));
            iconParems.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.invalidIcon.setLayoutParams(iconParems);
        }

        public void setupWith(EswsBasket.EswsBasketOffersPlacesInfo[] places, BoundedList usedPlaces, int position) {
            EswsBasket.EswsBasketOffersPlacesInfo place = places[position];
            if (place != null) {
                // The place is converted using the number of the vehicle on the pager's current
                // page, so the vehicle list must hold an entry for that page.
                EswsBasket.EswsBasketOffersPlacesDescInfo placeDesc = place.convertPlaceToPlaceDesc(activity.vehicles.get(activity.viewPager.getCurrentItem()).getNum());
                String name = String.valueOf(placeDesc.getNum());

                // update text
                this.button.setText(name);
                this.invalidIcon.setVisibility(View.GONE);

                // Colour priority: a place found in usedPlaces is green, otherwise flag value 1
                // makes it red, otherwise it is white; flag value 2 matters only for white cells,
                // where the number is replaced by the black-tinted icon.
                if (usedPlaces != null && usedPlaces.contains(placeDesc)) {
                    // set green
                    this.button.setBackgroundResource(R.drawable.btn_flat_circle_green);
                    this.button.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                } else {
                    if ((placeDesc.getFlags() & 1) != 0) {
                        // set red
                        this.button.setBackgroundResource(R.drawable.btn_flat_circle_red);
                        this.button.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    } else {
                        // set normal
                        this.button.setBackgroundResource(R.drawable.btn_flat_circle_white);
                        this.button.setTextColor(ContextCompat.getColor(getContext(), R.color.black));

                        if ((placeDesc.getFlags() & 2) != 0) {
                            this.button.setText(null);
                            this.invalidIcon.setVisibility(View.VISIBLE);
                            this.invalidIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.black), PorterDuff.Mode.SRC_IN);
                        }
                    }
                }

                setEnabled(true);
                String contentDesc = activity.getString(R.string.places_place);
                // The ^d^ placeholder in the description string is replaced with the place number.
                contentDesc = contentDesc.replace("^d^", String.valueOf(placeDesc.getNum()));
                this.button.setContentDescription(contentDesc);

                setVisibility(View.VISIBLE);
            } else {
                // empty place -> disable
                setEnabled(false);
                // A null slot leaves a disabled cell that is invisible but still takes up its grid
                // position.
                setVisibility(View.INVISIBLE);
            }
        }
    }
