/*
 * Holds the views, bitmaps, load flags and Picasso requests and targets of one seat-picker page.
 * It has no behaviour; the listeners and layout handler read and write its public fields directly.
 */
package cz.aldetor.cpsk.activity;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.util.ArrayList;

public final class PlacesBgViews {

    public ScrollView scrollView;

    public ImageView firstImage;

    public ImageView secondImage;

    public FrameLayout firstFrame;

    public FrameLayout secondFrame;

    public ImageView thirdImage;

    public ProgressBar progressBar;

    public ImageView fourthImage;

    /**
     * Set by the place click listener and read by layout index 3; it is null until an image on the
     * page is tapped.
     */
    public ImageView topmostImage;

    public ArrayList<ImageView> imageViews;

    public Bitmap bitmap;

    /**
     * Source of the crops used when a selection is released or cleared. Pages where it is null are
     * skipped.
     */
    public Bitmap selectedBitmap;

    public Bitmap thirdBitmap;

    public Bitmap fourthBitmap;

    public boolean firstLoaded;

    public boolean secondLoaded;

    public com.squareup.picasso.Picasso firstRequest;

    public com.squareup.picasso.Picasso secondRequest;

    public com.squareup.picasso.Picasso thirdRequest;

    public com.squareup.picasso.Picasso fourthRequest;

    public com.squareup.picasso.Target firstTarget;

    public com.squareup.picasso.Target secondTarget;

    public com.squareup.picasso.Target thirdTarget;

    public com.squareup.picasso.Target fourthTarget;
}
