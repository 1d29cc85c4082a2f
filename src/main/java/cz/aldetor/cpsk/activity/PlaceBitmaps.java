/*
 * Mutable holder that pairs a basket offer's place info with its full, reduced and selected
 * bitmaps; it has no logic, and every field starts null.
 */
package cz.aldetor.cpsk.activity;

import android.graphics.Bitmap;

import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersBgPlacesInfo;

public final class PlaceBitmaps {
    public Bitmap bitmap;
    public Bitmap bitmapReduced;
    public EswsBasket.EswsBasketOffersBgPlacesInfo eswsBasketOffersBgPlacesInfo;
    public Bitmap selectedBitmap;
}
