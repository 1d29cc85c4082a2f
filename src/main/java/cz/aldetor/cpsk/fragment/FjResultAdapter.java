/*
 * Feeds the journey results list, built on LoadingListAdapter, with three row kinds: journey rows,
 * ad rows and the loading row. Journey rows are FjResultJourney views wired to the fragment's
 * shared view cache and data helper. Each row's buy button is set from its connection, the cached
 * price offers and the price request in progress. When the list end is reached, shouldLoadMore
 * starts a TASK_LOAD_NEXT_JOURNEYS task through the fragment's task fragment. Most state lives in
 * FjResultFragment, which this adapter reads and also updates with the ad views it inflates.
 */
package cz.aldetor.cpsk.fragment;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import app.container.BaseTaskHost;
import app.ranges2.ProducerUtils;
import app.ui.ViewHelpers;
import app.ui.list.LoadingListAdapter;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.ButtonClickListener;
import cz.aldetor.cpsk.cpp.CppDataFileClasses;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;
import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.lib.view.CustomListView;
import cz.aldetor.cpsk.lib.view.LoadingView;
import cz.aldetor.cpsk.view.FjResultJourney;

import java.util.ArrayList;

public final class FjResultAdapter
extends LoadingListAdapter {
   public final FjResultFragment fragment;
   /** Earlier journeys are being loaded (pull to refresh), with the progress shown at the top. */
   public boolean prevLoading;
   public boolean showPrevProgress;

   public FjResultAdapter(final FjResultFragment fr, final CustomListView listView) {
      super(listView, fr.getString(R.string.loading), fr.getString(R.string.fj_result_no_prev_journeys),
            fr.getString(R.string.fj_result_no_next_journeys), fr.getString(R.string.fj_result_no_next_journeys_error));
      this.fragment = fr;
   }

   @Override
   public final View getItemView(final int position, final View reused, final ViewGroup parent) {
      View v = reused;
      final FjResultItem fjResultItem = (FjResultItem) getItem(position);
      if (fjResultItem.getItemType()==FjResultItem.ITEM_JOURNEY)
      {
         FjResultJourney fjResultJourney = null;
         // A recycled view is reused only when it is already a journey row. Otherwise a new one is
         // built and wired once to the fragment's shared cache, helper and detail flag.
         if ((v instanceof FjResultJourney)) {fjResultJourney = (FjResultJourney) v;}

         if (fjResultJourney == null) {
            fjResultJourney = new FjResultJourney(fragment.context);
            final FjResultJourney.FjResultJourneyViewCache viewCache = fragment.viewCache;
            fjResultJourney.viewCache = viewCache;
            fjResultJourney.appConfig = viewCache.getGct();
            fjResultJourney.dataSource = fragment.journeyViewHelper;
            fjResultJourney.detailsShown = fragment.journeyViewFlag;
         }

         final FjResultFragment.ItemJourney journey = (FjResultFragment.ItemJourney)fjResultItem;
         // Origin and destination names are passed without their region part.
         fjResultJourney.setJourney(journey.conn, fragment.dateTimeRange, (!fragment.isFromHistory),
               new FjResultJourneyCallbacks(fragment), CrwsPlaces.CrwsObjectName.getNameWithoutRegion(fragment.activityParam.fjParam.getFrom3().getItem().getName()), CrwsPlaces.CrwsObjectName.getNameWithoutRegion(fragment.activityParam.fjParam.getTo2().getItem().getName()));

         // Trains are not together, do not show cheapest offers
         if (!journey.conn.allTrainsCanFollow()) {
            fjResultJourney.setBuyBtnDisabled(fragment.context);
         } else {
            // Look in cached data for the current connection and the cheapest ticket
            EswsBasket.EswsBasketOffersInfo cachedOffers = (EswsBasket.EswsBasketOffersInfo) fragment.priceOffers.get(fjResultJourney.getConnection().getId());
            // The branches are tested in order, so a connection with buy ticket type 0 gets
            // setBuyBtnInit(false) even when offers are cached.
            if (fjResultJourney.getConnection().getBuyTicketType() == 0) {
               fjResultJourney.setBuyBtnInit(false, fragment.context);

            } else if (fjResultJourney.hasDelayedFirstTrain()) {
               fjResultJourney.setBuyBtnDisabledGrayed(fragment.context);

            } else if (!fjResultJourney.getConnection().allTrainsCanFollow()) {
               fjResultJourney.setBuyBtnDisabled(fragment.context);

            } else if (cachedOffers!=null) {
               fragment.applyPriceOffer(fjResultJourney, cachedOffers);

            } else {
               // A connection matching the one whose price request is in progress shows a loading
               // button. Any other gets init true only when it has a buy ticket type and is not
               // from history.
               if (fjResultJourney.getConnection().sameAuxDescAsOther(fragment.priceRequestConn)) {
                  fjResultJourney.setBuyBtnLoading(fragment.context, fragment.currency);
               } else {
                  final boolean init = (fjResultJourney.getConnection().getBuyTicketType() != 0 && !fragment.isFromHistory);
                  fjResultJourney.setBuyBtnInit(init, fragment.context);
                  fjResultJourney.setBuyBtnOnClickListener(new IndexedFocusListener(fragment, fjResultJourney, 2));
               }
               // The buy-more listener is attached here, in the branch without a cached offer.
               final View btnBuyMore = fjResultJourney.getBtnBuyMore();
               if (btnBuyMore != null) {
                  btnBuyMore.setOnClickListener(new ButtonClickListener(fragment, btnBuyMore, fjResultJourney, 3));
               }
            }

         }
         // The background is set on every bind from the current daytime check.
         fjResultJourney.setBackgroundColor(fragment.getResources().getColor(fragment.globalContext.isDaytime() ?
                  R.color.background_color_light : R.color.background_color_dark));

         return fjResultJourney;
      }
      else
         if (fjResultItem.getItemType()==FjResultItem.ITEM_AD)
         {
            // Ad rows are inflated only when no view is recycled, and a recycled ad view is
            // returned unchanged without loading its ad again.
            if (v==null) {


               // The layout and ad view depend on isCpsk. The welnorex ad loads only when settings
               // allow ads, and is hidden otherwise.
               if (!ProducerUtils.isCpskPackage(fragment.requireContext())) {
                  v = fragment.getLayoutInflater().inflate(R.layout.fj_result_item_ad_idos,parent,false);
                  // Each inflation overwrites the fragment's adContainer and ad view fields, so
                  // they refer to the latest ad row.
                  fragment.adContainer = (LinearLayout) v;
                  fragment.welnorexAdView = fragment.adContainer.findViewById(R.id.ad_view_welnorex);
                  cz.welnorex.ads.presentation.ui.AdView ttt = fragment.welnorexAdView;

                  if (ttt != null) {
                     if (BaseTaskHost.instance.getSettings().isUnblocked()) {
                        ttt.setVisibility(View.VISIBLE);
                        ttt.loadAd("ConnectionsResults", 0, "articleList", null, null, null, false, fragment.adParams, false);
                     } else {
                        ttt.setVisibility(View.GONE);
                     }
                  }

                  ViewHelpers.resumeAds(fragment.welnorexAdView, fragment.context);
               } else {
                  // For the package check that returns true, the Google Mobile Ads banner is used,
                  // and loading is left to ViewHelpers.loadAdIfAllowed.
                  v = fragment.getLayoutInflater().inflate(R.layout.fj_result_item_ad_cp,parent,false);
                  fragment.adContainer = (LinearLayout) v;
                  fragment.bannerAdView = (AdView) fragment.adContainer.findViewById(R.id.ad_view_admob);
                  ViewHelpers.loadAdIfAllowed(fragment.bannerAdView, fragment.activity);
                  ViewHelpers.resumeAds(fragment.bannerAdView, fragment.context);
               }



            }
         }
         else
         {
            // Only journey and ad items are handled, and any other item type throws.
            throw new Exceptions.NotImplementedException();
         }
      return v;
   }

   @Override
   public final boolean shouldLoadMore() {
      // A load already running reports true, so no second task is started.
      if (fragment.taskFragment.containsTask("TASK_LOAD_NEXT_JOURNEYS", fragment.taskTag)) {
         return true;
      }
      if (fragment.isFromHistory) {
         return false;
      }
      else {
         ArrayList arr = items;
         // If the list ends with an ad, the last journey is the item before it. For [J1, J2, AD],
         // the index is 3 - 2 = 1, which gives J2. The cast expects that item to be a journey.
         final FjResultItem lastItem = (FjResultItem) arr.get(arr.size()-(((FjResultItem) arr.get(arr.size()-1)).getItemType() == FjResultItem.ITEM_AD ? 2 : 1));
         final CrwsConnections.CrwsConnectionInfo lastConn = ((FjResultFragment.ItemJourney)lastItem).conn;
         // A zero connection handle or a zero id on the last connection stops paging.
         if (fragment.connHandle==0 || lastConn.getId()==0) {
            return false;
         }
         boolean ttInfoExtInsolvencyJdf = false;
         if (fragment.ttData != null && fragment.combId != null) {
            final CppDataFileClasses.CppTtInfo ti = fragment.ttData.getTtInfo(fragment.combId);
            if (ti != null) {
               // Bit 0x100 of the CppTtInfo flags becomes the ttInfoExtInsolvencyJdf argument. It
               // stays false when ttData, combId or the info is missing.
               ttInfoExtInsolvencyJdf = (ti.getFlags() & 0x100) != 0;
            }
         }
         final CrwsConnections.CrwsGetConnectionsPageParam param = new CrwsConnections.CrwsGetConnectionsPageParam(fragment.combId,
               fragment.connHandle, lastConn.getId(), 2,
               0, ttInfoExtInsolvencyJdf);
         // Queued buy price requests are cleared before the next page is requested.
         fragment.clearBuyQueue();
         fragment.taskFragment.executeTask("TASK_LOAD_NEXT_JOURNEYS",
               param, null, true, fragment.taskTag);

         fragment.globalContext.analyticsTracker.logAction("ConnectionsResults", "ConnectionsResults", "OnSwipe", "LoadNext");

         return true;
      }
   }

   @Override
   public final int getItemViewType(int position)
   {
      // Type 0 is a journey row, 1 the loading row and 2 an ad row. getItem is consulted only for
      // positions that are not loading.
      final boolean loading = isLoadingPosition(position);
      if (!loading && ((FjResultItem)getItem(position)).getItemType()==FjResultItem.ITEM_AD) {
         return 2;
      }
      return loading ? 1 : 0;
   }

   @Override
   public final int getViewTypeCount() {
      // This count must stay above the largest type returned by getItemViewType, which is 2, as
      // ListView requires.
      return 3;
   }

   @Override
   public final boolean isEnabled(final int position) {
      // Ad rows are never clickable, and other rows defer to the base adapter.
      return getItemViewType(position) != 2 && super.isEnabled(position);
   }

   @Override
   public final void bindLoadingView(final LoadingView loadingView) {
      // The loading row uses the fragment's primary color, the subhead text size and the day or
      // night background, like the journey rows.
      loadingView.getTextView().setTextColor(ContextCompat.getColor(fragment.context, fragment.
            primaryColorValue.resourceId));
      loadingView.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX,
            fragment.getResources().getDimensionPixelSize(R.dimen.text_subhead));
      loadingView.setBackgroundColor(fragment.getResources()
            .getColor(fragment.globalContext.isDaytime() ? R.color.background_color_light : R.color.background_color_dark));
   }
}
