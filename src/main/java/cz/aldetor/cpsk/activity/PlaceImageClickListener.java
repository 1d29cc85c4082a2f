/*
 * Handles a tap on a place image on one page of the seat picker. It enables the use menu item and
 * ignores images with no PlaceBitmaps tag, as well as a placeInfo already in selectedPlaces. It
 * redraws the tapped place's images on that page with crops of the page's bitmap, then keeps the
 * selection within its limits. A tap on a different vehicle page than vehiclePosition clears all
 * earlier selections, while on the same page a full list releases its oldest entry. Finally the
 * tapped place is appended to selectedPlaces, and the current pager page is stored as
 * vehiclePosition.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;
import android.widget.ImageView;

import cz.aldetor.cpsk.esws.EswsBasket;

import java.util.List;

public final class PlaceImageClickListener implements View.OnClickListener {

    public final PlacesBgPagerAdapter owner;
    /**
     * Its number decides which images on the page are redrawn, while the new selection entry is
     * built from the tapped image's own tag.
     */
    public final EswsBasket.EswsBasketOffersPlacesDescInfo placeInfo;
    public final PlacesBgViews holder;

    public PlaceImageClickListener(PlacesBgPagerAdapter owner, EswsBasket.EswsBasketOffersPlacesDescInfo placeInfo,
                                   PlacesBgViews holder) {
        this.owner = owner;
        this.placeInfo = placeInfo;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        PlacesBgActivity ownerActivity = owner.activity;
        ownerActivity.useMenuItem.setEnabled(true);
        ImageView currentImageView = (ImageView) v;
        PlaceBitmaps currentPlaceBitmaps = (PlaceBitmaps) currentImageView.getTag();
        if (currentPlaceBitmaps != null) {
            EswsBasket.EswsBasketOffersBgPlacesInfo currentPlaceInfo = currentPlaceBitmaps.eswsBasketOffersBgPlacesInfo;
            if (!ownerActivity.selectedPlaces.contains(placeInfo)) {
                PlacesBgViews viewHolder = holder;
                // Crops are computed once and cached on the tag's PlaceBitmaps, so later taps
                // reuse them. If cropping yields null, the tapped image keeps its current picture.
                if (currentPlaceBitmaps.bitmap == null) {
                    currentPlaceBitmaps.bitmap = PlacesBgPagerAdapter.cropPlace(viewHolder.bitmap, currentPlaceBitmaps);
                }
                if (currentPlaceBitmaps.bitmap != null) {
                    currentImageView.setImageBitmap(currentPlaceBitmaps.bitmap);
                }
                // Mark every image of the same place on this page
                for (ImageView otherImageView : viewHolder.imageViews) {
                    PlaceBitmaps otherPlaceBitmaps = (PlaceBitmaps) otherImageView.getTag();
                    if (otherPlaceBitmaps != null && otherPlaceBitmaps.eswsBasketOffersBgPlacesInfo.getNum() == placeInfo.getNum()) {
                        // Matching images are redrawn only once the page's bitmap has loaded.
                        if (viewHolder.bitmap != null) {
                            if (otherPlaceBitmaps.bitmap == null) {
                                otherPlaceBitmaps.bitmap = PlacesBgPagerAdapter.cropPlace(viewHolder.bitmap, otherPlaceBitmaps);
                            }
                            otherImageView.setImageBitmap(otherPlaceBitmaps.bitmap);
                        }
                    }
                }
                // A place with non-empty info text shows that text through showTextToast.
                if ((currentPlaceInfo.getInfo()).length() > 0) {
                    ownerActivity.showTextToast(currentPlaceInfo.getInfo(), 1);
                }
                int currentSelectedPage = ownerActivity.vehiclePosition;
                int currentViewPagerPage = ownerActivity.viewPager.getCurrentItem();
                // A tap on a page other than vehiclePosition restores each earlier selection on
                // the other loaded pages to its selectedBitmap crop, then empties the list. Pages
                // with no selectedBitmap, and the tapped page itself, are not redrawn here.
                if (currentSelectedPage != currentViewPagerPage) {
                    List<EswsBasket.EswsBasketOffersPlacesDescInfo> selectedPlaces = ownerActivity.selectedPlaces;
                    for (PlacesBgViews otherPageViewHolder : owner.pages) {
                        if (otherPageViewHolder != null && otherPageViewHolder != viewHolder && otherPageViewHolder.imageViews != null && otherPageViewHolder.selectedBitmap != null) {
                            for (ImageView otherImageView : otherPageViewHolder.imageViews) {
                                PlaceBitmaps otherPlaceBitmaps = (PlaceBitmaps) otherImageView.getTag();
                                if (otherPlaceBitmaps == null) {
                                    continue;
                                }
                                // The inner loop stops at the first selected place with a matching
                                // number, so each image is redrawn at most once.
                                for (EswsBasket.EswsBasketOffersPlacesDescInfo oldPlace : selectedPlaces) {
                                    if (otherPlaceBitmaps.eswsBasketOffersBgPlacesInfo.getNum() == oldPlace.getNum()) {
                                        if (otherPlaceBitmaps.selectedBitmap == null) {
                                            otherPlaceBitmaps.selectedBitmap = PlacesBgPagerAdapter.cropPlace(otherPageViewHolder.selectedBitmap, otherPlaceBitmaps);
                                        }
                                        otherImageView.setImageBitmap(otherPlaceBitmaps.selectedBitmap);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    selectedPlaces.clear();
                } else {
                    if (!ownerActivity.selectedPlaces.isEmpty()) {
                        // On the same page, the oldest entry is released once the list size equals
                        // the passenger count or params.placeCount. For example, with two
                        // passengers and two places already chosen, a third tap drops the first
                        // one.
                        boolean notifyOnFinish = ownerActivity.selectedPlaces.size() == ownerActivity.trainSchema.getPassengers().size();
                        // When the limit is reached, the oldest selected place is released
                        if (notifyOnFinish || ownerActivity.selectedPlaces.size() == ownerActivity.params.placeCount) {
                            List<EswsBasket.EswsBasketOffersPlacesDescInfo> selectedPlaces2 = ownerActivity.selectedPlaces;
                            EswsBasket.EswsBasketOffersPlacesDescInfo selectedPlace = (EswsBasket.EswsBasketOffersPlacesDescInfo) selectedPlaces2.get(0);
                            // The released place may sit on any loaded page, so every page is
                            // searched. Pages that are null or have no images are skipped. The
                            // crop comes from each page's own selectedBitmap.
                            for (PlacesBgViews otherPageViewHolder : owner.pages) {
                                if (otherPageViewHolder != null && otherPageViewHolder.imageViews != null) {
                                    for (ImageView otherImageView : otherPageViewHolder.imageViews) {
                                        PlaceBitmaps otherPlaceBitmaps = (PlaceBitmaps) otherImageView.getTag();
                                        if (otherPlaceBitmaps != null && otherPlaceBitmaps.eswsBasketOffersBgPlacesInfo.getNum() == selectedPlace.getNum()) {
                                            if (otherPageViewHolder.selectedBitmap != null) {
                                                if (otherPlaceBitmaps.selectedBitmap == null) {
                                                    otherPlaceBitmaps.selectedBitmap = PlacesBgPagerAdapter.cropPlace(otherPageViewHolder.selectedBitmap, otherPlaceBitmaps);
                                                }
                                                otherImageView.setImageBitmap(otherPlaceBitmaps.selectedBitmap);
                                            }
                                        }
                                    }
                                }
                            }
                            List<EswsBasket.EswsBasketOffersPlacesDescInfo> selectedPlaces3 = ownerActivity.selectedPlaces;
                            // Only the first entry is removed, so at most one place is released
                            // per tap.
                            selectedPlaces3.remove(selectedPlace);
                        }
                    }
                }
                // The stored entry keeps the tapped place's number, class places and info, and
                // takes its vehicle number from the schema of the pager's current page. The
                // remaining fields are zeros and empty strings.
                EswsBasket.EswsBasketOffersPlacesDescInfo placesDescInfo = new EswsBasket.EswsBasketOffersPlacesDescInfo(
                        currentPlaceInfo.getNum(),
                        0,
                        0,
                        "",
                        "",
                        ((EswsBasket.EswsBasketOffersVehicleBgSchemaInfo) ownerActivity.vehicleBgSchemas.get(ownerActivity.viewPager.getCurrentItem())).getNum(),
                        currentPlaceInfo.getClassPlaces(),
                        currentPlaceInfo.getInfo()
                );
                List<EswsBasket.EswsBasketOffersPlacesDescInfo> selectedPlaces4 = ownerActivity.selectedPlaces;
                selectedPlaces4.add(placesDescInfo);
                // Setting vehiclePosition after the add means the next tap is compared against
                // this page.
                ownerActivity.vehiclePosition = ownerActivity.viewPager.getCurrentItem();
                // topmostImage tracks the highest tapped image on this page, the one with the
                // smallest Y, which layout index 3 scrolls to.
                if (viewHolder.topmostImage == null || currentImageView.getY() < viewHolder.topmostImage.getY()) {
                    viewHolder.topmostImage = currentImageView;
                }
            }
        }
    }
}
