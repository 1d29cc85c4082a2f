/*
 * Handles clicks for several unrelated buttons through one listener type. The integer kind chosen
 * at construction selects a branch in onClick, and the three generic slots first, second and third
 * carry that branch's collaborators, which are cast without checks. The branches launch an in-app
 * purchase from the ads-off dialog, continue from the part-route ticket dialog, start a journey
 * search after a location wait, open the buy-ticket popup menu, show a cannot-buy dialog, choose a
 * payment type, or open a transporter contact dialog. Every branch returns right after its work,
 * so no kind falls through into another.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import app.adapter.TaggedAdapter2;

import app.container.BaseTaskHost;
import app.crypto.StringDecoder;
import app.log.CommonUtils;
import prompts.ProgressDialogFragment;
import app.ui.ViewHelpers;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.billing.BillingFragment;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.dialog.BuyTicketPartRouteDialog;
import cz.aldetor.cpsk.dialog.CannotBuyTicketDialog;
import cz.aldetor.cpsk.dialog.TransporterContactDialog;
import cz.aldetor.cpsk.dialog.WaitingForLocationDialog;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.FjResultFragment;
import cz.aldetor.cpsk.fragment.HistoryState;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.ViewEventCallback;

import java.util.ArrayList;
import java.util.HashSet;
import com.google.common.collect.ImmutableList;

public final class ButtonClickListener implements View.OnClickListener {

    /**
     * Selects the onClick branch; kinds 0 to 6 have their own branches and any other value opens
     * the transporter contact dialog.
     */
    public final int kind;
    /**
     * The three slots hold branch-specific collaborators whose expected types differ by kind, as
     * cast at the top of each branch.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public ButtonClickListener(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public void onClick(View view) {
        switch (this.kind) {
            case 0:

                    SettingsActivity.AdsOffDialog dlg = (SettingsActivity.AdsOffDialog) this.first;
                    CompoundButton rb1 = (RadioButton) this.second;
                    CompoundButton rb2 = (RadioButton) this.third;
                    // The purchase is attempted only when one of the two options is selected;
                    // otherwise the click does nothing and the dialog stays open.
                    if (rb1.isChecked() || rb2.isChecked()) {
                        SettingsActivity activity = (SettingsActivity) dlg.getActivity();
                        BillingFragment billing = activity.billingFragment;
                        // When the dialog reports ads disabled by billing, the secondary product
                        // is bought instead of the primary one.
                        boolean useSecondaryProduct = dlg.adsDisabledByBilling;
                        String tag = BillingFragment.SIMPLE_CLASS_NAME;
                        String[] table = StringDecoder.table;
                        // isFeatureSupported chooses between the SkuDetails purchase flow and the
                        // ProductDetails flow; both check the same preconditions and log a
                        // purchase event for every outcome.
                        if (!billing.isFeatureSupported()) {
                            // legacy SkuDetails flow
                            BillingFragment.BillingFragmentState state = billing.state;
                            // Billing must be active with a client and app state, and both product
                            // ids and the product list must exist; if any piece is missing, the
                            // same failure event is logged and no purchase starts.
                            if (state != null && state.active && billing.billingClient != null && billing.appState != null) {
                                String productId = billing.primarySku;
                                if (productId != null) {
                                    String secondaryProductId = billing.secondarySku;
                                    if (secondaryProductId != null && billing.skuList != null) {
                                        if (useSecondaryProduct) {
                                            productId = secondaryProductId;
                                        }
                                        // The SkuDetails is looked up in the shared task host by
                                        // product id; a null result is logged together with the id
                                        // and no flow is launched.
                                        SkuDetails details = BaseTaskHost.instance.findSkuDetails(productId);
                                        if (details != null) {
                                            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                                            ArrayList skuList = new ArrayList<>();
                                            skuList.add(details);
                                            flowParams.setSkuDetails(details);
                                            BillingResult result = billing.billingClient.launchBillingFlow(activity, flowParams.build());
                                            // Response code 0 is the billing library's OK code,
                                            // meaning the purchase screen was launched; any other
                                            // code is logged with its debug message.
                                            if (result.getResponseCode() == 0) {
                                                BillingFragment.logPurchaseEvent(StringDecoder.decode(-1934520853304L, table));
                                            } else {
                                                CommonUtils.log(tag, StringDecoder.decode(-1968880591672L, table) + result.getDebugMessage());
                                                BillingFragment.logPurchaseEvent(StringDecoder.decode(-2050484970296L, table));
                                            }
                                        } else {
                                            CommonUtils.log(tag, StringDecoder.decode(-2080549741368L, table).concat(productId));
                                            BillingFragment.logPurchaseEvent(StringDecoder.decode(-2196513858360L, table));
                                        }
                                    } else {
                                        BillingFragment.logPurchaseEvent(StringDecoder.decode(-2226578629432L, table));
                                    }
                                } else {
                                    BillingFragment.logPurchaseEvent(StringDecoder.decode(-2226578629432L, table));
                                }
                            } else {
                                BillingFragment.logPurchaseEvent(StringDecoder.decode(-2226578629432L, table));
                            }
                        } else {
                            // ProductDetails flow
                            BillingFragment.BillingFragmentState state = billing.state;
                            // Same preconditions and outcome logging as the SkuDetails branch, but
                            // with a separate set of events.
                            if (state != null && state.active && billing.billingClient != null && billing.appState != null) {
                                String productId = billing.primarySku;
                                if (productId != null) {
                                    String secondaryProductId = billing.secondarySku;
                                    if (secondaryProductId != null && billing.skuList != null) {
                                        if (useSecondaryProduct) {
                                            productId = secondaryProductId;
                                        }
                                        // Same lookup by product id as the other branch, here
                                        // returning ProductDetails from the shared task host.
                                        ProductDetails productDetails = BaseTaskHost.instance.findPurchase(productId);
                                        if (productDetails != null) {
                                            BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                                            paramsBuilder.setProductDetails(productDetails);
                                            // setProductDetails takes the one-time offer token; build() checks the
                                            // details and, for a subscription, the offer token.
                                            // The single product is wrapped in a list because the
                                            // flow takes a list of product parameters.
                                            ImmutableList productParams = ImmutableList.of(paramsBuilder.build());
                                            BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder();
                                            flowParams.setProductDetailsParamsList(new ArrayList<>(productParams));
                                            BillingResult result = billing.billingClient.launchBillingFlow(activity, flowParams.build());
                                            if (result.getResponseCode() == 0) {
                                                BillingFragment.logPurchaseEvent(StringDecoder.decode(-2256643400504L, table));
                                            } else {
                                                CommonUtils.log(tag, StringDecoder.decode(-2291003138872L, table) + result.getDebugMessage());
                                                BillingFragment.logPurchaseEvent(StringDecoder.decode(-2372607517496L, table));
                                            }
                                        } else {
                                            CommonUtils.log(tag, StringDecoder.decode(-2402672288568L, table).concat(productId));
                                            BillingFragment.logPurchaseEvent(StringDecoder.decode(-2535816274744L, table));
                                        }
                                    } else {
                                        BillingFragment.logPurchaseEvent(StringDecoder.decode(-2565881045816L, table));
                                    }
                                } else {
                                    BillingFragment.logPurchaseEvent(StringDecoder.decode(-2565881045816L, table));
                                }
                            } else {
                                BillingFragment.logPurchaseEvent(StringDecoder.decode(-2565881045816L, table));
                            }
                        }
                        // Once an option was selected, the dialog is dismissed after any attempt,
                        // whether it succeeded or failed.
                        dlg.dismiss();
                    }
                    return;

            case 1:

                    BuyTicketPartRouteDialog partRouteDialog = (BuyTicketPartRouteDialog) this.first;
                    CommonDb.Ticket ticket = (CommonDb.Ticket) this.second;
                    CrwsConnections.CrwsConnectionInfo connection = (CrwsConnections.CrwsConnectionInfo) this.third;
                    // The dialog is dismissed first in every path, then exactly one follow-up runs
                    // in this priority order: the negative action, the passenger screen for a back
                    // ticket, the positive action, the passenger screen for a buyable forward
                    // ticket, or an error toast.
                    partRouteDialog.dismiss();
                    if (partRouteDialog.negativeAction != null) {
                        partRouteDialog.negativeAction.run();
                    } else {
                        // For a back ticket, the passenger screen opens with the back flag true,
                        // without consulting positiveAction or the price offer.
                        if (partRouteDialog.isBack) {
                            AppSession session = partRouteDialog.session;
                            // The passenger list is copied from the saved passenger group, or is
                            // empty when no group is set.
                            partRouteDialog.startActivity(PassengersActivity.newTicketIntent(session.context, ticket, true, partRouteDialog.handle, session.getSettings().passengerGroup != null ? new ArrayList<>(partRouteDialog.session.getSettings().passengerGroup.getPassengers()) : new ArrayList<>()));
                        } else if (partRouteDialog.positiveAction != null) {
                            partRouteDialog.positiveAction.run();
                        } else if (connection.getPriceOffer().getCanBuyTicketEsws(partRouteDialog.isBack)) {
                            AppSession session = partRouteDialog.session;
                            partRouteDialog.startActivity(PassengersActivity.newTicketIntent(session.context, ticket, false, partRouteDialog.handle, session.getSettings().passengerGroup != null ? new ArrayList<>(partRouteDialog.session.getSettings().passengerGroup.getPassengers()) : new ArrayList<>()));
                        } else {
                            ViewHelpers.makeCustomToast(partRouteDialog.getActivity(), R.string.err_unknown_error, Toast.LENGTH_SHORT, partRouteDialog.getActivity()).show();
                        }
                    }
                    return;

            case 2:

                    WaitingForLocationDialog rbDialog2 = (WaitingForLocationDialog) this.first;
                    CrwsConnections.CrwsSearchConnectionsParam searchParam = (CrwsConnections.CrwsSearchConnectionsParam) this.second;
                    FjParamsDb.FjParam param = (FjParamsDb.FjParam) this.third;
                    rbDialog2.dismiss();
                    // The host's current fragment must be the journey parameter screen; for any
                    // other fragment nothing happens after the dismissal.
                    MainActivity hostActivity = (MainActivity) rbDialog2.getActivity();
                    Fragment frag = hostActivity.currentFragment;
                    if (frag instanceof FjParamFragment) {
                        // With a prepared search parameter, the search task runs directly here;
                        // without one, the fragment builds the search itself from the saved
                        // parameter.
                        if (searchParam != null) {
                            FjParamFragment fjParamFragment = (FjParamFragment) frag;
                            if (fjParamFragment.activity != null) {
                                Bundle args = new Bundle();
                                // The saved parameter travels with the task arguments under
                                // BUNDLE_FJ_PARAM.
                                args.putParcelable("BUNDLE_FJ_PARAM", param);
                                FragmentManager fm = fjParamFragment.activity.getSupportFragmentManager();
                                // The previous progress dialog reference is passed in and the
                                // returned one is stored, with the style chosen by the app's
                                // daytime setting.
                                fjParamFragment.progressDialog = ProgressDialogFragment.showProgress(fm, fjParamFragment.progressDialog, FjParamFragment.PROGRESS_KEY, FjParamFragment.PROGRESS_KEY, fjParamFragment.context.getString(R.string.fj_param_searching_journeys), true, fjParamFragment.appContext.isDaytime() ? R.style.ProgressDialogStyleLight : R.style.ProgressDialogStyleDark);
                                // The fragment listens for results under KEY_PROGRESS_DIALOG, with
                                // the activity as lifecycle owner, before the search task is
                                // started.
                                fjParamFragment.activity.getSupportFragmentManager().setFragmentResultListener("KEY_PROGRESS_DIALOG", fjParamFragment.activity, fjParamFragment);
                                fjParamFragment.taskFragment.executeTask("TASK_FIND_JOURNEYS", searchParam, args, true, fjParamFragment.taskTag);
                            }
                        } else {
                            ((FjParamFragment) frag).performSearch(param, null, null);
                        }
                    }
                    return;

            case 3:

                    FjResultFragment fjResultFragment = (FjResultFragment) this.first;
                    ImageView ivBuyTickets = (ImageView) this.second;
                    FjResultJourney fjResultJourney = (FjResultJourney) this.third;
                    // Kinds 3 and 4 build the same popup anchored to the buy icon and differ only
                    // in the menu-click handler; here the handler receives the fragment and the
                    // journey.
                    PopupMenu popup = new PopupMenu(fjResultFragment.context, ivBuyTickets);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.fj_buy_ticket_popup, popup.getMenu());
                    // On a back-trip result list, the menu item for adding a back trip is hidden.
                    if (fjResultFragment.isBackTrip) {popup.getMenu().findItem(R.id.menu_add_back_trip).setVisible(false);}
                    popup.setOnMenuItemClickListener(new HistoryState(fjResultFragment, fjResultJourney, 2));
                    popup.show();
                    return;

            case 4:

                    FjResultFragment fjResultFragment2 = (FjResultFragment) this.first;
                    ImageView ivBuyTickets2 = (ImageView) this.second;
                    View.OnClickListener l = (View.OnClickListener) this.third;
                    PopupMenu popup2 = new PopupMenu(fjResultFragment2.context, ivBuyTickets2);
                    MenuInflater inflater2 = popup2.getMenuInflater();
                    inflater2.inflate(R.menu.fj_buy_ticket_popup, popup2.getMenu());
                    if (fjResultFragment2.isBackTrip) {popup2.getMenu().findItem(R.id.menu_add_back_trip).setVisible(false);}
                    // Here the handler gets the forwarded click listener and the icon instead of a
                    // journey.
                    popup2.setOnMenuItemClickListener(new HistoryState(l, ivBuyTickets2));
                    popup2.show();
                    return;

            case 5:

                    FjResultFragment fjResultFragment3 = (FjResultFragment) this.first;
                    CrwsConnections.CrwsConnectionInfo connection2 = (CrwsConnections.CrwsConnectionInfo) this.second;
                    String msg = (String) this.third;
                    // The connection and the pending flag are set on the fragment before the
                    // dialog tagged CannotBuyTicketWithRetry appears, so the failed purchase stays
                    // available to the fragment while the dialog is shown.
                    fjResultFragment3.pendingBuyConnection = connection2;
                    fjResultFragment3.buyPending = true;
                    CannotBuyTicketDialog.newInstance(msg).show(fjResultFragment3.getChildFragmentManager(), "CannotBuyTicketWithRetry");
                    return;

            case 6:

                    EswsPayment.EswsPaymentTypeInfo pt = (EswsPayment.EswsPaymentTypeInfo) this.first;
                    EswsPayment.EswsPaymentTypeInfo finalPt = (EswsPayment.EswsPaymentTypeInfo) this.second;
                    ViewEventCallback callback = (ViewEventCallback) this.third;
                    // Tapping the payment type that is already chosen acts as a press on the pay
                    // row; a different type becomes the choice and the payment buttons are
                    // redrawn. The callback must be a TaggedAdapter2 whose target is the payment
                    // activity.
                    if (pt.equals(finalPt)) {
                        ((TicketPaymentActivity) ((TaggedAdapter2) callback).target).rlPay.performClick();
                    } else {
                        TicketPaymentActivity targetActivity = (TicketPaymentActivity) ((TaggedAdapter2) callback).target;
                        targetActivity.chosenPaymentType = pt;
                        targetActivity.updatePaymentButtons(false);
                        // The card-action row is shown only for card payments and is hidden for
                        // other types when it is visible.
                        if (pt.isPaymentByCard()) {
                            targetActivity.llChooseCardAction.setVisibility(View.VISIBLE);
                        } else {
                            int v2 = targetActivity.llChooseCardAction.getVisibility();
                            if (v2 == View.VISIBLE) {
                                targetActivity.llChooseCardAction.setVisibility(View.GONE);
                            }
                        }
                    }
                    return;

            default:

                    // In this branch first is a set of transporters, second is the activity that
                    // hosts the dialog, and third is the context used for the error text.
                    HashSet transporterList = (HashSet) this.first;
                    BaseActivity activity2 = (BaseActivity) this.second;
                    Context hostContext = (Context) this.third;
                    try {
                        // The set is copied into an ArrayList because the bundle stores parcelable
                        // array lists; the set's iteration order decides the order in the dialog.
                        ArrayList transporters = new ArrayList<>(transporterList);
                        Bundle args2 = new Bundle();
                        args2.putParcelableArrayList("matchesList", transporters);
                        TransporterContactDialog dlg2 = new TransporterContactDialog();
                        dlg2.setArguments(args2);
                        dlg2.show(activity2.getSupportFragmentManager(), "TransporterContactDialog");
                    } catch (Exception e) {
                        activity2.showTextToast(hostContext.getString(R.string.err_unknown_error), Toast.LENGTH_LONG);
                    }
                    return;

        }
    }
}
