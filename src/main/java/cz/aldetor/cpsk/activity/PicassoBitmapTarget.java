package cz.aldetor.cpsk.activity;

import android.graphics.Bitmap;
import android.util.Log;

import com.squareup.picasso.j0_2;

import cz.aldetor.cpsk.esws.EswsBasket;

/**
 * Receives one downloaded bitmap for a page. The type picks which of param's four slots it fills:
 * 0 selectedBitmap, 1 bitmap, 2 thirdBitmap, any other value fourthBitmap.
 */
public final class PicassoBitmapTarget implements j0_2 {

    public final BackgroundsDownloaderTask owner;
    public final ActivityParam param;
    public final EswsBasket.EswsBasketOffersVehicleBgSchemaInfo schemaInfo;
    public final int index;
    public final int type;

    public PicassoBitmapTarget(BackgroundsDownloaderTask owner, ActivityParam param,
                               EswsBasket.EswsBasketOffersVehicleBgSchemaInfo schemaInfo, int index, int type) {
        this.owner = owner;
        this.param = param;
        this.schemaInfo = schemaInfo;
        this.index = index;
        this.type = type;
    }

    @Override
    public final void a(Bitmap bitmap) {
        switch (type) {
            case 0: {
                param.selectedBitmap = bitmap;
                BackgroundsDownloaderTask.bindPage(owner, schemaInfo, param, index);
                break;
            }
            case 1: {
                param.bitmap = bitmap;
                BackgroundsDownloaderTask.bindPage(owner, schemaInfo, param, index);
                break;
            }
            case 2: {
                param.thirdBitmap = bitmap;
                BackgroundsDownloaderTask.bindPage(owner, schemaInfo, param, index);
                break;
            }
            default: {
                param.fourthBitmap = bitmap;
                BackgroundsDownloaderTask.bindPage(owner, schemaInfo, param, index);
                break;
            }
        }
    }

    @Override
    public final void b(Exception t) {
        switch (type) {
            case 0: {
                int k = PlacesBgActivity.DEFAULT_INDEX;
                Log.e("cz.aldetor.cpsk.activity.PlacesBgActivity", "getBackgroundBitmap ERROR" + t.getMessage());
                owner.finishWithError();
                break;
            }
            case 1: {
                int l = PlacesBgActivity.DEFAULT_INDEX;
                Log.e("cz.aldetor.cpsk.activity.PlacesBgActivity", "getFreeSeatsBitmap ERROR" + t.getMessage());
                owner.finishWithError();
                break;
            }
            case 2: {
                int l = PlacesBgActivity.DEFAULT_INDEX;
                Log.e("cz.aldetor.cpsk.activity.PlacesBgActivity", "getSelectedSeatsBitmap ERROR" + t.getMessage());
                owner.finishWithError();
                break;
            } default: {
                int l = PlacesBgActivity.DEFAULT_INDEX;
                Log.e("cz.aldetor.cpsk.activity.PlacesBgActivity", "getOccupiedSeatsBitmap ERROR" + t.getMessage());
                owner.finishWithError();
            }
        }
    }
}
