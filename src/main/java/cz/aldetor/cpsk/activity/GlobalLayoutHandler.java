/*
 * Dispatches one layout callback to one of eleven numbered cases or the default, each casting
 * target to the screen, fragment or view it expects. The cases auto-scroll the about screen, keep
 * the passenger form clear of the keyboard, show the train schema on two seat screens, size the
 * payment dialog, scroll settings, start slide-in animations, compute a refresh threshold and set
 * refresh colours. Cases 2, 5 and 6 unregister the listener on their first call; the others do not
 * remove themselves here. An index that does not match its target's type fails with a
 * ClassCastException.
 */
package cz.aldetor.cpsk.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.dialog.WaitingForPaymentDialog;
import cz.aldetor.cpsk.dialog.PaymentDialogHost;
import cz.aldetor.cpsk.fragment.FjParamCallback;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.fragment.TtsSelectorFragment;
import cz.aldetor.cpsk.view.FjDetailTrip;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

import java.util.ArrayList;

import app.connect.ConnectionRunnable;

public final class GlobalLayoutHandler implements ViewTreeObserver.OnGlobalLayoutListener {

    public final int index;
    public final Object target;

    public GlobalLayoutHandler(Object target, int index) {
        this.index = index;
        this.target = target;
    }

    @Override
    public void onGlobalLayout() {
        switch (this.index) {
            case 0:
                AboutActivity ownerActivity = (AboutActivity) this.target;
                // Index 0 calls autoScroll(false) each time this callback fires for the about
                // screen.
                ownerActivity.autoScroll(false);
                break;
            case 1:
                // Index 1 estimates the keyboard height as the screen height minus the bottom of
                // the visible window frame. For example, on a 2000 px screen with the frame ending
                // at 1200 px, keypadHeight is 800.
                Rect r = new Rect();
                PassengersActivity passengersActivity = (PassengersActivity) this.target;
                passengersActivity.swipeRefresh.getWindowVisibleDisplayFrame(r);
                DisplayMetrics metrics = passengersActivity.swipeRefresh.getContext().getResources().getDisplayMetrics();
                int screenHeight = metrics.heightPixels;
                int keypadHeight = screenHeight - r.bottom;

                // The navigation bar height is added to the threshold only when the system reports
                // the bar as shown, so the bar alone is not taken for a keyboard. It stays 0 when
                // either system resource is missing.
                int mNavBarHeight = 0;
                int resourceId = ((PassengersActivity) this.target).getResources().getIdentifier("config_showNavigationBar", "bool",
                        "android");
                if (resourceId > 0 && resourceId > 0 && ((PassengersActivity) this.target).getResources().getBoolean(resourceId)) {
                    Resources resources = ((PassengersActivity) this.target).getResources();
                    resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        mNavBarHeight = resources.getDimensionPixelSize(resourceId);
                    }
                }

                // The keyboard counts as shown when it covers more than 15% of the screen
                if (keypadHeight > (0.15 * screenHeight) + mNavBarHeight) {
                    // With a 2000 px screen and a 100 px bar, the threshold is 300 + 100 = 400 px,
                    // so an 800 px keypad counts as shown. The summary bar is hidden only when
                    // notForTicket is false.
                    if (!((PassengersActivity) this.target).notForTicket) {
                        ((PassengersActivity) this.target).gotoSummaryLayout.setVisibility(View.GONE);
                    }
                    ((PassengersActivity) this.target).updateAddButtonVisibility();
                    // The add button is lifted by the IME inset minus its own bottom margin, never
                    // below zero. When the insets report no IME height, the frame-based keypad
                    // height is used instead.
                    WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(((PassengersActivity) this.target).addPassengerButton);
                    int tappableInsetBottom = 0;
                    int imeInsetBottom = 0;
                    if (rootInsets != null) {
                        Insets tappableInsets = rootInsets.getInsets(WindowInsetsCompat.Type.tappableElement());
                        tappableInsetBottom = tappableInsets.bottom;

                        Insets imeInsets = rootInsets.getInsets(WindowInsetsCompat.Type.ime());
                        imeInsetBottom = imeInsets.bottom;
                    }
                    if (imeInsetBottom <= 0) {
                        imeInsetBottom = keypadHeight;
                    }
                    ViewGroup.MarginLayoutParams lp =
                            (ViewGroup.MarginLayoutParams) ((PassengersActivity) this.target).addPassengerButton.getLayoutParams();
                    int marginBottomPx = lp.bottomMargin;
                    int imeLg = Math.max(0, imeInsetBottom - marginBottomPx);
                    ((PassengersActivity) this.target).addPassengerButton.setTranslationY(-imeLg);
                    // The container's bottom padding becomes the keypad height plus the tappable
                    // inset plus 24 dp, but never less than unusedInt, which leaves room to scroll
                    // content above the keyboard. Left, top and right padding are copied from the
                    // scroll view.
                    int additionalBottomPadding = (int) TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, ((PassengersActivity) this.target).getResources().getDisplayMetrics());
                    ((PassengersActivity) this.target).dimensionPx = Math.max(keypadHeight + tappableInsetBottom + additionalBottomPadding,
                            ((PassengersActivity) this.target).unusedInt);
                    ((PassengersActivity) this.target).passengersContainer.setPadding(
                            ((PassengersActivity) this.target).scrollView.getPaddingLeft(),
                            ((PassengersActivity) this.target).scrollView.getPaddingTop(),
                            ((PassengersActivity) this.target).scrollView.getPaddingRight(),
                            ((PassengersActivity) this.target).dimensionPx
                    );
                    // The focused field is scrolled into view through a runnable posted to the
                    // scroll view, so it runs after the current layout pass rather than inside it.
                    View focusedView = ((PassengersActivity) this.target).scrollView.findFocus();
                    if (focusedView != null) {
                        PassengersActivity ctx = (PassengersActivity) this.target;
                        ctx.scrollView.post(new ScrollRunnable(ctx, focusedView, 1));
                    }
                } else {
                    ((PassengersActivity) this.target).swipeRefresh.post(new ConnectionRunnable(this, 20));
                }
                break;
            case 2:
                // Index 2 removes itself first, so the schema is shown and the pager positioned
                // only once. It then scrolls back to previousVehicle unless that is -1.
                PlacesBgActivity ownerActivity2 = (PlacesBgActivity) this.target;
                ownerActivity2.gridLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                ((PlacesBgActivity) this.target).showTrainSchema(((PlacesBgActivity) this.target).trainSchema);
                ((PlacesBgActivity) this.target).viewPager.setCurrentItem(((PlacesBgActivity) this.target).vehiclePosition);
                if (((PlacesBgActivity) this.target).previousVehicle != -1) {
                    ((PlacesBgActivity) this.target).scrollToVehicle(((PlacesBgActivity) this.target).previousVehicle);
                }
                break;
            case 3:
                // Index 3 scrolls to the top of topmostImage minus half its height. The halving
                // uses integer arithmetic before the subtraction, so a 101 px image moves the
                // target up by 50 px.
                ScrollView scrollViewRef = ((PlacesBgViews) this.target).scrollView;
                ImageView tappedImage = ((PlacesBgViews) this.target).topmostImage;
                float tappedImageTopY = tappedImage.getY();
                tappedImage = ((PlacesBgViews) this.target).topmostImage;
                int tappedImageHeight = tappedImage.getHeight();
                float tappedImageCenterY = tappedImageTopY - tappedImageHeight / 2;
                scrollViewRef.smoothScrollTo(0, (int) tappedImageCenterY);
                break;
            case 4:
                // Index 4 scrolls settings so that the divider's Y position, which is relative to
                // its parent, sits at the top of the scroll view.
                int messageBodyScrollOffset = (int) ((SettingsActivity) this.target).findViewById(R.id.root_check_updates_divider).getY();
                ((SettingsActivity) this.target).scrollView.scrollTo(0, messageBodyScrollOffset);
                break;
            case 5:
                // Index 5 mirrors index 2, but it reads the schema, the selected position and the
                // previous position from uiState, and passes null and false to showTrainSchema.
                ShowPlacesBgActivity ownerActivity4 = (ShowPlacesBgActivity) this.target;
                ownerActivity4.gridLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                ((ShowPlacesBgActivity) this.target).showTrainSchema(((ShowPlacesBgActivity) this.target).uiState.getTrainSchemaInfo(), null, false);
                ((ShowPlacesBgActivity) this.target).viewPager.setCurrentItem(((ShowPlacesBgActivity) this.target).uiState.getSelectedVehiclePosition());
                if (((ShowPlacesBgActivity) this.target).uiState.getPreviousVehiclePosition() != -1) {
                    ((ShowPlacesBgActivity) this.target).scrollToSelectedPosition(((ShowPlacesBgActivity) this.target).uiState.getPreviousVehiclePosition());
                }
                break;
            case 6:
                WaitingForPaymentDialog ownerDialog = (WaitingForPaymentDialog) this.target;
                // Index 6 keeps the widest content width seen so far in the host's dialogMinWidth,
                // so that value only grows. The host activity must be a TicketPaymentActivity. A
                // positive current width is also fixed as the view's minimum width, so later
                // content changes cannot shrink it.
                ownerDialog.contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (ownerDialog.getActivity() != null) {
                    PaymentDialogHost paymentHost = (PaymentDialogHost) ownerDialog.getActivity();
                    int contentWidth = ((WaitingForPaymentDialog) this.target).contentView.getWidth();
                    TicketPaymentActivity ticketPaymentActivity = (TicketPaymentActivity) paymentHost;
                    if (contentWidth > ticketPaymentActivity.dialogMinWidth) {
                        ticketPaymentActivity.dialogMinWidth = contentWidth;
                    }
                }
                int width = ((WaitingForPaymentDialog) this.target).contentView.getWidth();
                if (width > 0) {
                    ((WaitingForPaymentDialog) this.target).contentView.setMinimumWidth(width);
                }
                break;
            case 7:
                // Index 7 starts the extended parameters, the search button and the favourites
                // group shifted up by the panel's height, then animates all three back to 0
                // together over 250 ms. The set is kept in extParamsAnimator, with a
                // SlideEndListener of index 9 attached.
                int extParamsHeight = ((FjParamCallback) this.target).fragment.extParams.getHeight();
                FjParamFragment fjParamFragment = ((FjParamCallback) this.target).fragment;
                fjParamFragment.extParams.setTranslationY(-extParamsHeight);
                FjParamFragment fjParamFragmentRef = ((FjParamCallback) this.target).fragment;
                fjParamFragmentRef.searchButton.setTranslationY(-extParamsHeight);
                FjParamFragment fjParamFragment1 = ((FjParamCallback) this.target).fragment;
                fjParamFragment1.favHistGroup.setTranslationY(-extParamsHeight);
                AnimatorSet attached = new AnimatorSet();
                ObjectAnimator oa1 = ObjectAnimator.ofFloat(((FjParamCallback) this.target).fragment.extParams, View.TRANSLATION_Y, 0);
                ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(((FjParamCallback) this.target).fragment.searchButton, View.TRANSLATION_Y, 0);
                ObjectAnimator objectAnimator3 = ObjectAnimator.ofFloat(((FjParamCallback) this.target).fragment.favHistGroup, View.TRANSLATION_Y, 0);
                attached.playTogether(oa1, objectAnimator2, objectAnimator3);
                attached.setDuration(250);
                attached.addListener(new com.google.android.gms.ads.internal.overlay.SlideEndListener(this, 9));
                ((FjParamCallback) this.target).fragment.extParamsAnimator = attached;
                attached.start();
                break;
            case 8:
                TicketHistoryFragment ownerFragment2 = (TicketHistoryFragment) this.target;
                // Index 8 sets scrollThreshold to the refresh layout's progress bar height plus
                // the margin_vert_tiny offset. It does this only while the fragment has an
                // activity.
                if (ownerFragment2.getActivity() != null) {
                    TicketHistoryFragment ticketHistoryFragment = (TicketHistoryFragment) this.target;
                    SwipeRefreshLayout swipeRefreshLayout = ticketHistoryFragment.refreshLayout;
                    int progressBarHeight = swipeRefreshLayout.getmProgressBarHeight();
                    int bottomMargin = ((TicketHistoryFragment) this.target).getResources().getDimensionPixelOffset(
                            R.dimen.margin_vert_tiny);
                    ticketHistoryFragment.scrollThreshold = progressBarHeight + bottomMargin;
                    swipeRefreshLayout = ((TicketHistoryFragment) this.target).refreshLayout;
                    swipeRefreshLayout.getmProgressBarHeight();
                }
                break;
            case 9:
                // Index 9 does the same slide for the list alone. The list starts shifted up by
                // its own height and animates to 0 over 250 ms; the animator is kept in
                // slideAnimator, with a SlideEndListener of index 11.
                int listViewHeight = ((TtsSelectorFragment) this.target).listView.getHeight();
                View listViewRef = ((TtsSelectorFragment) this.target).listView;
                listViewRef.setTranslationY(-listViewHeight);
                ObjectAnimator animator = ObjectAnimator.ofFloat(((TtsSelectorFragment) this.target).listView, View.TRANSLATION_Y, 0);
                ((TtsSelectorFragment) this.target).slideAnimator = animator;
                Animator animatorRef = ((TtsSelectorFragment) this.target).slideAnimator;
                animatorRef.setDuration(250);
                animatorRef = ((TtsSelectorFragment) this.target).slideAnimator;
                Animator.AnimatorListener animatorListener = new com.google.android.gms.ads.internal.overlay.SlideEndListener(this, 11);
                animatorRef.addListener(animatorListener);
                animatorRef = ((TtsSelectorFragment) this.target).slideAnimator;
                animatorRef.start();
                break;
            case 10:
                // Index 10 measures the gap from the bottom of the intermediate stops view to the
                // top of the arrival view, and each intermediate stop animates from minus that gap
                // to 0 over 200 ms. For example, with the arrival top at 500 and the intermediate
                // bottom at 300, the gap is 200, so each stop starts at -200.
                FjDetailTrip trip = (FjDetailTrip) this.target;
                View arrivalViewRef = trip.arrStopView;
                int arrivalViewTop = arrivalViewRef.getTop();
                View intermediateViewRef = trip.intermediateStopsView;
                int arrivalViewBottom = arrivalViewTop - intermediateViewRef.getBottom();
                ArrayList<Animator> animators = new ArrayList<>(trip.intermediateStopViews.size());
                for (View v : (ArrayList<View>) trip.intermediateStopViews) {
                    float f = -arrivalViewBottom;
                    v.setTranslationY(f);

                    ObjectAnimator stopAnimator = ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0.0f);
                    animators.add(stopAnimator);
                }

                AnimatorSet expandSet = new AnimatorSet();
                expandSet.playTogether(animators);
                expandSet.setDuration(200);
                Animator.AnimatorListener animatorListener2 = new com.google.android.gms.ads.internal.overlay.SlideEndListener(this, 13);
                expandSet.addListener(animatorListener2);

                ((FjDetailTrip) this.target).expandAnimator = expandSet;
                expandSet.start();
                break;
            default:
                // Any other index sets a four-step refresh colour scheme that alternates
                // primary_normal and light_blue.
                SwipeRefreshLayout ownerLayout = (SwipeRefreshLayout) this.target;
                ownerLayout.setColorSchemeResources(R.color.primary_normal, R.color.light_blue, R.color.primary_normal, R.color.light_blue);
        }
    }
}
