/*
 * Pager adapter with one page per vehicle seat schema of a ShowPlacesBgActivity. Each page scales
 * a background image to the page width and overlays one ImageView per place, filled with crops cut
 * from the page's other bitmaps. Every position keeps a PlacesBgViews holder that instantiateItem
 * creates once and rewires to freshly inflated views. The bitmaps, pending Picasso requests and
 * overlay views held there are released by clearPage, either when the page is destroyed or through
 * clearAll. bindPage lays out a page once its needed bitmaps are present, matches places against
 * the activity's selected places and warns by toast when a selected place is not drawn, while
 * buildImageCache and buildSchemaImageUrl provide a disk-cached Picasso instance and schema image
 * URLs.
 */
package cz.aldetor.cpsk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import app.adapter.TaggedAdapter2;
import app.container.BaseTaskHost;
import display.DisplayUtils;
import app.ticket.listeners.TicketDetailLayoutListener;
import app.log.CommonUtils;
import app.ui.ViewHelpers;
import com.google.common.collect.UnmodifiableListIterator;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.esws.EswsBase.BaseRequest;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketBgPlacesInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketPlacesDescInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketVehicleBgSchemaImageInfo;
import cz.aldetor.cpsk.esws.EswsTicket.EswsTicketVehicleBgSchemaInfo;

import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PlacesBgLoader extends PagerAdapter {
    /**
     * One holder per page, sized from vehicleSchemas at construction. Entries stay null until
     * instantiateItem fills them and are kept after destroyItem, so a page's loaded flags survive
     * the page being recreated.
     */
    public final PlacesBgViews[] holders;
    public final ShowPlacesBgActivity context;
    public final ShowPlacesBgActivity activity;
    /**
     * Index of the page whose tab name the missing-place check compares against; the initial -1
     * counts as out of range both there and in showNoImages.
     */
    public int selectedPosition = -1;
    /**
     * Static, so any loader cancels the toast shown by any earlier one before it shows its own.
     */
    public static Toast lastToast = null;
    /**
     * Disk cache created on the first buildImageCache call and reused by later ones.
     */
    public okhttp3.Cache cache;

    public PlacesBgLoader(ShowPlacesBgActivity activity2, ShowPlacesBgActivity context) {
        this.activity = activity2;
        this.context = context;
        this.holders = new PlacesBgViews[activity2.vehicleSchemas.size()];
    }

    /**
     * Lays out the seat overlay of one page over its background image. It does nothing beyond
     * stopping the refresh indicator until fourthBitmap and bitmap are loaded. It also waits for
     * selectedBitmap while firstLoaded is set, and for thirdBitmap while secondLoaded is set.
     */
    public static void bindPage(PlacesBgLoader loader, EswsTicket.EswsTicketVehicleBgSchemaInfo vehicleBgSchemaInfo, PlacesBgViews vehicleBgPageHolder) {
        ShowPlacesBgActivity context2 = loader.context;
        ShowPlacesBgActivity showPlacesBgActivity = loader.activity;
        showPlacesBgActivity.swipeRefreshLayout.setRefreshing(false);
        if (vehicleBgPageHolder.fourthBitmap != null && vehicleBgPageHolder.bitmap != null && (vehicleBgPageHolder.selectedBitmap != null || !vehicleBgPageHolder.firstLoaded)) {
            if (vehicleBgPageHolder.thirdBitmap != null || !vehicleBgPageHolder.secondLoaded) {
                // Bit value 2 shows up arrows on both sides and bit value 4 shows down arrows; 2
                // is tested first, so flags 6 gives up arrows, and with neither bit set both
                // arrows are hidden.
                int flags = vehicleBgSchemaInfo.getFlags();
                if ((flags & 2) != 0) {
                    vehicleBgPageHolder.firstImage.setVisibility(View.VISIBLE);
                    vehicleBgPageHolder.secondImage.setVisibility(View.VISIBLE);
                    vehicleBgPageHolder.firstImage.setImageResource(R.drawable.arrow_up_white);
                    vehicleBgPageHolder.secondImage.setImageResource(R.drawable.arrow_up_white);
                } else if ((flags & 4) != 0) {
                    vehicleBgPageHolder.firstImage.setVisibility(View.VISIBLE);
                    vehicleBgPageHolder.secondImage.setVisibility(View.VISIBLE);
                    vehicleBgPageHolder.firstImage.setImageResource(R.drawable.arrow_down_white);
                    vehicleBgPageHolder.secondImage.setImageResource(R.drawable.arrow_down_white);
                } else {
                    vehicleBgPageHolder.firstImage.setVisibility(View.GONE);
                    vehicleBgPageHolder.secondImage.setVisibility(View.GONE);
                }
                // Scale from background pixels to screen pixels: a frame 1080 px wide over a 540
                // px bitmap gives 2.0, so a 300 px tall bitmap is shown 600 px tall. The frame
                // must already be laid out, because a zero width collapses every size and position
                // to 0.
                float width = (float) vehicleBgPageHolder.firstFrame.getWidth() / ((float) vehicleBgPageHolder.fourthBitmap.getWidth());
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) vehicleBgPageHolder.thirdImage.getLayoutParams();
                layoutParams.width = vehicleBgPageHolder.firstFrame.getWidth();
                layoutParams.height = (int) (((float) vehicleBgPageHolder.fourthBitmap.getHeight()) * width);
                vehicleBgPageHolder.thirdImage.setLayoutParams(layoutParams);
                // The seat frame gets the same LayoutParams object as the background, so both
                // cover the same scaled area and the scaled seat coordinates line up with the
                // image.
                vehicleBgPageHolder.secondFrame.setLayoutParams(layoutParams);
                vehicleBgPageHolder.thirdImage.setImageBitmap(vehicleBgPageHolder.fourthBitmap);
                vehicleBgPageHolder.progressBar.setVisibility(View.GONE);
                // Stays null when the schema has no places; the null is then stored in imageViews
                // and the whole overlay and toast step is skipped.
                ArrayList arrayList = null;
                if (!(vehicleBgSchemaInfo.getPlaces() == null || vehicleBgSchemaInfo.getPlaces().isEmpty())) {
                    arrayList = new ArrayList();
                    UnmodifiableListIterator<EswsTicket.EswsTicketBgPlacesInfo> listIterator = vehicleBgSchemaInfo.getPlaces().listIterator(0);
                    while (listIterator.hasNext()) {
                        EswsTicket.EswsTicketBgPlacesInfo next = listIterator.next();
                        ImageView imageView = new ImageView(context2);
                        // Each place becomes a new view placed at its coordinates times the scale,
                        // so x 40 at scale 2.0 lands at 80; sizes are scaled the same way and
                        // truncated to int.
                        imageView.setX((int) (next.getCoorX() * width));
                        imageView.setY((int) (next.getCoorY() * width));
                        PlacesBgBitmaps bitmaps = new PlacesBgBitmaps();
                        // The tag ties the view to its place and later caches its crops; clearPage
                        // reads it back to recycle them.
                        bitmaps.ticketPlacesInfo = next;
                        imageView.setTag(bitmaps);
                        imageView.setLayoutParams(new FrameLayout.LayoutParams((int) (next.getWidth() * width), (int) (next.getHeight() * width)));
                        arrayList.add(imageView);
                    }
                }
                vehicleBgPageHolder.imageViews = arrayList;
                if (arrayList != null) {
                    // Copy of the selected places. Each one matched on this page is removed, so
                    // whatever remains afterwards was not drawn here.
                    ArrayList arrayList2 = new ArrayList(showPlacesBgActivity.uiState.getSelectedPlaces());
                    String name = vehicleBgSchemaInfo.getName();
                    String num = vehicleBgSchemaInfo.getNum();
                    Iterator<ImageView> it = vehicleBgPageHolder.imageViews.iterator();
                    loop1:
                    while (it.hasNext()) {
                        ImageView next2 = it.next();
                        // addView throws for a view that still has a parent, so the view is first
                        // removed from the seat frame. A failed add is reported, and that view is
                        // skipped without an image.
                        if (next2.getParent() != null) {
                            vehicleBgPageHolder.secondFrame.removeView(next2);
                        }
                        try {
                            vehicleBgPageHolder.secondFrame.addView(next2);
                        } catch (Exception e) {
                            CommonUtils.reportError("ShowPlacesBgActivity", e.toString());
                            continue;
                        }
                        PlacesBgBitmaps bitmapsObject = (PlacesBgBitmaps) next2.getTag();
                        if (bitmapsObject != null) {
                            EswsTicket.EswsTicketBgPlacesInfo placesInfo = bitmapsObject.ticketPlacesInfo;
                            AbstractCollection<EswsTicket.EswsTicketPlacesDescInfo> collection = showPlacesBgActivity.uiState.getSelectedPlaces();
                            if (collection != null) {
                                for (EswsTicket.EswsTicketPlacesDescInfo next3 : collection) {
                                    // A selected place matches when its number equals the place's
                                    // desc, or when its vehicle number followed by its number
                                    // equals the place name (vehicle "5" and number 12 give
                                    // "512"). Its vehicle number must also equal this schema's num
                                    // or name.
                                    if ((next3.getNum() == placesInfo.getDesc() || ("" + next3.getVehicleNum() + next3.getNum()).equals(placesInfo.getName())) && (next3.getVehicleNum().equals(num) || next3.getVehicleNum().equals(name))) {
                                        // Crops are made lazily and cached on the tag, so later
                                        // binds reuse them until clearPage recycles them.
                                        if (bitmapsObject.freeSeatsBitmap == null) {
                                            bitmapsObject.freeSeatsBitmap = cropBitmap(vehicleBgPageHolder.bitmap, bitmapsObject);
                                        }
                                        Bitmap bitmap = bitmapsObject.freeSeatsBitmap;
                                        if (bitmap != null) {
                                            next2.setImageBitmap(bitmap);
                                        }
                                        // Tracks the matched view with the smallest y, which is
                                        // the highest selected place on the page, for the layout
                                        // listener registered after the loop.
                                        if (vehicleBgPageHolder.topmostImage == null) {
                                            vehicleBgPageHolder.topmostImage = next2;
                                        } else if (next2.getY() < vehicleBgPageHolder.topmostImage.getY()) {
                                            vehicleBgPageHolder.topmostImage = next2;
                                        }
                                        // Only the first matching selected entry is removed. The
                                        // labelled continue then moves to the next view and skips
                                        // the drawing used for unselected places.
                                        arrayList2.remove(next3);
                                        continue loop1;
                                    }
                                }
                            }
                            // Unselected places whose flags are exactly 1 are cut from thirdBitmap
                            // and all others from selectedBitmap; when the source bitmap is
                            // absent, the view stays empty.
                            if (placesInfo.getFlags() == 1) {
                                if (bitmapsObject.occupiedSeatsBitmap == null && vehicleBgPageHolder.thirdBitmap != null) {
                                    bitmapsObject.occupiedSeatsBitmap = cropBitmap(vehicleBgPageHolder.thirdBitmap, bitmapsObject);
                                }
                                Bitmap bitmap2 = bitmapsObject.occupiedSeatsBitmap;
                                if (bitmap2 != null) {
                                    next2.setImageBitmap(bitmap2);
                                }
                            } else {
                                Bitmap bitmap3 = vehicleBgPageHolder.selectedBitmap;
                                if (bitmap3 != null) {
                                    if (bitmapsObject.backgroundBitmap == null) {
                                        bitmapsObject.backgroundBitmap = cropBitmap(bitmap3, bitmapsObject);
                                    }
                                    Bitmap bitmap4 = bitmapsObject.backgroundBitmap;
                                    if (bitmap4 != null) {
                                        next2.setImageBitmap(bitmap4);
                                    }
                                }
                            }
                        }
                    }
                    ImageView imageView2 = vehicleBgPageHolder.topmostImage;
                    // Skipped when no view has been recorded as topmost.
                    if (imageView2 != null) {
                        DisplayUtils.addOnGlobalLayoutListener(imageView2, new TicketDetailLayoutListener(vehicleBgPageHolder, 2));
                    }
                    // Each leftover selected place is checked against the tab name at
                    // selectedPosition. The tab lookup is bounds-checked, and an out-of-range
                    // position or a null schema leaves the name empty.
                    if (!arrayList2.isEmpty()) {
                        Iterator it3 = arrayList2.iterator();
                        while (it3.hasNext()) {
                            String vehicleNum = ((EswsTicket.EswsTicketPlacesDescInfo) it3.next()).getVehicleNum();
                            VehicleTabsAdapter vehicleTabsAdapter = showPlacesBgActivity.adapter;
                            int i = loader.selectedPosition;
                            String name2 = "";
                            if (!vehicleTabsAdapter.items.isEmpty() && i <= vehicleTabsAdapter.items.size() - 1 && i >= 0) {
                                EswsTicket.EswsTicketVehicleBgSchemaInfo schemaInfo = (EswsTicket.EswsTicketVehicleBgSchemaInfo) vehicleTabsAdapter.items.get(i);
                                if (schemaInfo != null) {
                                    name2 = schemaInfo.getName();
                                }
                            }
                            // A leftover place in the currently selected vehicle means this page
                            // omits a selected place, so a toast says that not all places are
                            // shown.
                            if (vehicleNum.equals(name2)) {
                                // Cancelling the previous toast first keeps repeated binds from
                                // stacking toasts.
                                Toast toast = lastToast;
                                if (toast != null) {
                                    toast.cancel();
                                }
                                Toast makeCustomToast = ViewHelpers.makeCustomToast(context2, R.string.show_places_not_all_places_shown, 1, showPlacesBgActivity);
                                lastToast = makeCustomToast;
                                makeCustomToast.show();
                                // Returns after the first warning, so one bind shows at most one
                                // toast.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cuts a place's rectangle out of a full-size bitmap using its unscaled coordinates truncated
     * to int, so 10.7 becomes 10. createBitmap throws IllegalArgumentException when the rectangle
     * leaves the bitmap or has zero size; that case yields null, and callers then leave the view
     * without an image.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, PlacesBgBitmaps bitmaps) {
        EswsTicket.EswsTicketBgPlacesInfo placesInfo = bitmaps.ticketPlacesInfo;
        try {
            return Bitmap.createBitmap(bitmap, (int) placesInfo.getCoorX(), (int) placesInfo.getCoorY(), (int) placesInfo.getWidth(), (int) placesInfo.getHeight());
        } catch (IllegalArgumentException unused) {
            return null;
        }
    }

    /**
     * Scans every image of the schema and returns the last one whose type equals the given value,
     * or null when none does; getImages must not return null.
     */
    public static EswsTicket.EswsTicketVehicleBgSchemaImageInfo findImageByType(EswsTicket.EswsTicketVehicleBgSchemaInfo schemaInfo, int i) {
        EswsTicket.EswsTicketVehicleBgSchemaImageInfo imageInfo = null;
        UnmodifiableListIterator<EswsTicket.EswsTicketVehicleBgSchemaImageInfo> listIterator = schemaInfo.getImages().listIterator(0);
        while (listIterator.hasNext()) {
            EswsTicket.EswsTicketVehicleBgSchemaImageInfo next = listIterator.next();
            if (next.getImageType() == i) {
                imageInfo = next;
            }
        }
        return imageInfo;
    }

    /**
     * Finishes the activity with RESULT_CANCELED plus an error_dialog extra set to true, so the
     * result carries an error flag besides the cancel code.
     */
    public final void finishWithError() {
        Intent intent = new Intent();
        intent.putExtra("error_dialog", true);
        this.activity.setResult(Activity.RESULT_CANCELED, intent);
        this.activity.finish();
    }

    /**
     * Shows the "not loaded" image of the selected page in place of its progress, and stops the
     * refresh indicator: an image the page needs is missing.
     */
    public final void showNoImages() {
        this.activity.swipeRefreshLayout.setRefreshing(false);
        // Guards against the initial -1, a position past the holders and a page not yet
        // instantiated; in any of those cases only the refresh indicator is stopped.
        if (this.selectedPosition >= 0 && this.selectedPosition < this.holders.length && this.holders[this.selectedPosition] != null
                && this.holders[this.selectedPosition].fourthImage != null) {
            this.holders[this.selectedPosition].progressBar.setVisibility(View.GONE);
            this.holders[this.selectedPosition].fourthImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releases every page through clearPage, which ignores null slots. The array itself is kept,
     * so pages can be rebuilt later.
     */
    public final void clearAll() {
        PlacesBgViews[] vehicleBgPageHolderArr = this.holders;
        if (vehicleBgPageHolderArr != null && vehicleBgPageHolderArr.length > 0) {
            for (PlacesBgViews clearPage : vehicleBgPageHolderArr) {
                clearPage(clearPage);
            }
        }
    }

    @Override
    public final void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        // The holder is released but stays in holders, so instantiateItem reuses it, loaded flags
        // included, when the page comes back.
        PlacesBgViews vehicleBgPageHolder = this.holders[i];
        if (vehicleBgPageHolder != null) {
            clearPage(vehicleBgPageHolder);
        }
        viewGroup.removeView((View) obj);
    }

    /**
     * Returns a page to its loading state. The views first drop their images so nothing draws a
     * recycled bitmap, and pending Picasso loads are cancelled so late callbacks cannot refill the
     * holder. Every bitmap is then recycled and nulled, and the views are reset to show the
     * progress bar.
     */
    public final void clearPage(PlacesBgViews vehicleBgPageHolder) {
        ShowPlacesBgActivity showPlacesBgActivity = this.context;
        if (vehicleBgPageHolder != null) {
            List<ImageView> list = vehicleBgPageHolder.imageViews;
            if (list != null) {
                for (ImageView imageView : list) {
                    if (imageView != null) {
                        imageView.setImageBitmap(null);
                        PlacesBgBitmaps bitmapsObject = (PlacesBgBitmaps) imageView.getTag();
                        if (bitmapsObject != null) {
                            Bitmap bitmap = bitmapsObject.backgroundBitmap;
                            if (bitmap != null) {
                                bitmap.recycle();
                                bitmapsObject.backgroundBitmap = null;
                            }
                            Bitmap bitmap2 = bitmapsObject.freeSeatsBitmap;
                            if (bitmap2 != null) {
                                bitmap2.recycle();
                                bitmapsObject.freeSeatsBitmap = null;
                            }
                            Bitmap bitmap3 = bitmapsObject.occupiedSeatsBitmap;
                            if (bitmap3 != null) {
                                bitmap3.recycle();
                                bitmapsObject.occupiedSeatsBitmap = null;
                            }
                        }
                    }
                }
            }
            vehicleBgPageHolder.imageViews = null;
            vehicleBgPageHolder.topmostImage = null;
            com.squareup.picasso.Picasso request = vehicleBgPageHolder.firstRequest;
            // Each of the four request slots cancels its own target and then every request tagged
            // with the activity on that Picasso instance. The target is nulled so that a second
            // clear does not cancel it again.
            if (request != null) {
                Object obj = vehicleBgPageHolder.firstTarget;
                if (obj != null) {
                    request.cancelRequest((BitmapLoadCallback) obj);
                    vehicleBgPageHolder.firstTarget = null;
                }
                vehicleBgPageHolder.firstRequest.cancelTag(showPlacesBgActivity);
            }
            com.squareup.picasso.Picasso request2 = vehicleBgPageHolder.secondRequest;
            if (request2 != null) {
                Object obj2 = vehicleBgPageHolder.secondTarget;
                if (obj2 != null) {
                    request2.cancelRequest((BitmapLoadCallback) obj2);
                    vehicleBgPageHolder.secondTarget = null;
                }
                vehicleBgPageHolder.secondRequest.cancelTag(showPlacesBgActivity);
            }
            com.squareup.picasso.Picasso request3 = vehicleBgPageHolder.thirdRequest;
            if (request3 != null) {
                Object obj3 = vehicleBgPageHolder.thirdTarget;
                if (obj3 != null) {
                    request3.cancelRequest((BitmapLoadCallback) obj3);
                    vehicleBgPageHolder.thirdTarget = null;
                }
                vehicleBgPageHolder.thirdRequest.cancelTag(showPlacesBgActivity);
            }
            com.squareup.picasso.Picasso request4 = vehicleBgPageHolder.fourthRequest;
            if (request4 != null) {
                Object obj4 = vehicleBgPageHolder.fourthTarget;
                if (obj4 != null) {
                    request4.cancelRequest((BitmapLoadCallback) obj4);
                    vehicleBgPageHolder.fourthTarget = null;
                }
                vehicleBgPageHolder.fourthRequest.cancelTag(showPlacesBgActivity);
            }
            // Page bitmaps are recycled only after all loads are cancelled and the overlay views
            // no longer show their crops.
            Bitmap bitmap4 = vehicleBgPageHolder.fourthBitmap;
            if (bitmap4 != null) {
                bitmap4.recycle();
                vehicleBgPageHolder.fourthBitmap = null;
            }
            Bitmap bitmap5 = vehicleBgPageHolder.selectedBitmap;
            if (bitmap5 != null) {
                bitmap5.recycle();
                vehicleBgPageHolder.selectedBitmap = null;
            }
            Bitmap bitmap6 = vehicleBgPageHolder.bitmap;
            if (bitmap6 != null) {
                bitmap6.recycle();
                vehicleBgPageHolder.bitmap = null;
            }
            Bitmap bitmap7 = vehicleBgPageHolder.thirdBitmap;
            if (bitmap7 != null) {
                bitmap7.recycle();
                vehicleBgPageHolder.thirdBitmap = null;
            }
            // firstLoaded and secondLoaded are left as they are, so after a reload bindPage still
            // waits for the same bitmaps.
            vehicleBgPageHolder.thirdImage.setImageBitmap(null);
            vehicleBgPageHolder.secondFrame.removeAllViews();
            vehicleBgPageHolder.firstImage.setVisibility(View.GONE);
            vehicleBgPageHolder.secondImage.setVisibility(View.GONE);
            vehicleBgPageHolder.fourthImage.setVisibility(View.GONE);
            vehicleBgPageHolder.firstFrame.setVisibility(View.VISIBLE);
            vehicleBgPageHolder.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new Picasso instance on each call. It downloads through an OkHttp client with a
     * network interceptor and a 100 MiB (104857600-byte) disk cache in the vehicle_backgrounds
     * folder under the app cache dir.
     */
    public final com.squareup.picasso.Picasso buildImageCache() {
        ShowPlacesBgActivity showPlacesBgActivity = this.context;
        File file = new File(showPlacesBgActivity.getCacheDir().getAbsolutePath() + "/vehicle_backgrounds");
        if (!file.exists()) {
            file.mkdirs();
        }
        // The Cache object is made once per loader, so later calls share it rather than opening
        // the same directory again.
        if (this.cache == null) {
            this.cache = new okhttp3.Cache(file, 104857600L);
        }
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();
        CacheControlInterceptor cacheControlInterceptor = new CacheControlInterceptor(1);
        builder.addNetworkInterceptor(cacheControlInterceptor);
        builder.cache(this.cache);
        okhttp3.OkHttpClient client = builder.build();
        TaggedAdapter2 taggedAdapter2 = new TaggedAdapter2(client, 6);
        com.squareup.picasso.Picasso.Builder bVar = new com.squareup.picasso.Picasso.Builder(showPlacesBgActivity);
        bVar.downloader(taggedAdapter2);
        return bVar.build();
    }

    /**
     * Builds server/JSON_SVC/USER_ID/schemaimage/<id> with userDesc and lang query parameters, and
     * appendPath encodes each segment. Without a server URL the activity is finished with an error
     * and null is returned, so callers must stop on null.
     */
    public final String buildSchemaImageUrl(String str) {
        if (EswsBase.BaseRequest.getServerUrlForChange() != null) {
            Uri.Builder buildUpon = Uri.parse(EswsBase.BaseRequest.getServerUrlForChange()).buildUpon();
            buildUpon.appendPath(EswsBase.BaseRequest.JSON_SVC);
            buildUpon.appendPath(EswsBase.BaseRequest.USER_ID);
            buildUpon.appendPath("schemaimage");
            buildUpon.appendPath(str);
            int i = AppSession.OFFLINE_FEATURES_MODE;
            buildUpon.appendQueryParameter("userDesc", EswsBase.BaseRequest.getUserDesc(BaseTaskHost.instance));
            buildUpon.appendQueryParameter("lang", EswsBase.BaseRequest.getCurrentLangId(BaseTaskHost.instance));
            return buildUpon.build().toString();
        }
        finishWithError();
        return null;
    }

    @Override
    public final int getCount() {
        // Must agree with holders.length. holders was sized from this list in the constructor, so
        // a larger list would index past the array.
        return this.activity.vehicleSchemas.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup viewGroup, int i) {
        PlacesBgViews[] vehicleBgPageHolderArr = this.holders;
        // A holder is created once per position. Both loaded flags start true, so bindPage also
        // waits for selectedBitmap and thirdBitmap.
        if (vehicleBgPageHolderArr[i] == null) {
            PlacesBgViews vehicleBgPageHolder = new PlacesBgViews();
            vehicleBgPageHolder.firstLoaded = true;
            vehicleBgPageHolder.secondLoaded = true;
            vehicleBgPageHolderArr[i] = vehicleBgPageHolder;
        }
        ViewGroup itemView = (ViewGroup) LayoutInflater.from(this.context).inflate(R.layout.vehicle_schema_item_bg, viewGroup, false);
        // Tagging with position plus 5000 (page 2 gets 5002) lets the page's view be found by its
        // position.
        itemView.setTag(Integer.valueOf(i + 5000));
        // A fresh layout is inflated on each call, so the holder's view references are rewired to
        // the new views every time.
        PlacesBgViews vehicleBgPageHolder2 = this.holders[i];
        vehicleBgPageHolder2.scrollView = (ScrollView) itemView.findViewById(R.id.scroll_view);
        PlacesBgViews vehicleBgPageHolder3 = this.holders[i];
        vehicleBgPageHolder3.firstFrame = (FrameLayout) itemView.findViewById(R.id.fl_container);
        PlacesBgViews vehicleBgPageHolder4 = this.holders[i];
        vehicleBgPageHolder4.secondFrame = (FrameLayout) itemView.findViewById(R.id.fl_seats);
        PlacesBgViews vehicleBgPageHolder5 = this.holders[i];
        vehicleBgPageHolder5.thirdImage = (ImageView) itemView.findViewById(R.id.iv_background);
        PlacesBgViews vehicleBgPageHolder6 = this.holders[i];
        vehicleBgPageHolder6.progressBar = (ProgressBar) itemView.findViewById(R.id.pb_loading_bitmaps);
        PlacesBgViews vehicleBgPageHolder7 = this.holders[i];
        vehicleBgPageHolder7.fourthImage = (ImageView) itemView.findViewById(R.id.iv_bitmaps_not_loaded);
        PlacesBgViews vehicleBgPageHolder8 = this.holders[i];
        vehicleBgPageHolder8.firstImage = (ImageView) itemView.findViewById(R.id.left_arrow);
        PlacesBgViews vehicleBgPageHolder9 = this.holders[i];
        vehicleBgPageHolder9.secondImage = (ImageView) itemView.findViewById(R.id.right_arrow);
        viewGroup.addView(itemView);
        return itemView;
    }

    @Override
    public final boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == obj;
    }
}
