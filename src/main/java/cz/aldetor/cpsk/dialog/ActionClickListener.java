/*
 * Routes clicks from several dialogs, list rows and views through one listener type: the
 * constructor stores an integer kind plus two untyped objects, and onClick switches on the kind
 * and casts target and extra to the types that branch expects. Whoever builds the listener must
 * pair each kind with matching objects, or the casts throw ClassCastException at click time. The
 * branches dismiss dialogs and start activities, open ad click-through URLs, forward ids to
 * callbacks, or queue background tasks on TicketSummaryActivity. Any kind outside 0 to 13 runs the
 * image-flipper branch of kind 14.
 */
package cz.aldetor.cpsk.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.ticket.listeners.FlipperCallback;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.DelayHistoryActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.activity.WebActivity;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersTrainsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsRemoveFromPriceOfferParam;
import cz.aldetor.cpsk.fragment.FjResultJourneyCallbacks;
import cz.aldetor.cpsk.fragment.TicketDetailCallbacks;
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView;
import cz.aldetor.cpsk.view.FjDetailTrip;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.FjResultTrip;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;
import cz.aldetor.cpsk.view.ViewCallback;
import cz.welnorex.ads.domain.entity.ad.Ad;
import cz.welnorex.ads.presentation.ui.AdView;

import java.util.ArrayList;

public final class ActionClickListener implements View.OnClickListener, ViewCallback {

    /**
     * Selects the onClick branch and is fixed at construction.
     */
    public final int kind;
    /**
     * The main object the branch acts on, such as a dialog, row holder, view or ad; each branch
     * casts it to its own type.
     */
    public final Object target;
    /**
     * Per-kind payload: an order id, URL, train or connection info, contact list, Bundle or
     * flipper callback.
     */
    public final Object extra;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            
            // Kind 1 closes the payment dialog first, then starts MainActivity with the payment
            // result intent for orderId, built from the context held in the dialog's analytics
            // field.
            case 1: {
                String orderId = (String) extra;

                PaymentAlreadySuccessfulDialog dialog = (PaymentAlreadySuccessfulDialog) target;
                
                dialog.dismiss();
                
                Intent intent = MainActivity.paymentResultIntent(dialog.analytics.context, orderId);
                
                dialog.startActivity(intent);
            }
            
            break;
            
            
            
            // Kind 13 opens the wide-square ad's click-through URL with an ACTION_VIEW intent
            // started from the clicked view's context.
            case 13: {
                Ad.Widesquare widesquare = (Ad.Widesquare) target;
                AdView adView = (AdView) extra;
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(widesquare.getClickThroughUrl())));
            }
            
            break;
            
            
            
            // Kind 12 does the same for an interscroller ad.
            case 12: {
                Ad.Interscroller interscroller = (Ad.Interscroller) target;
                AdView adView = (AdView) extra;
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(interscroller.getClickThroughUrl())));
            }
            
            break;
            
            
            
            // Kind 11 passes the basket ticket's id to the passenger line's callback through
            // onError.
            case 11: {
                EswsBasket.EswsBasketTicketsInfo attrib = (EswsBasket.EswsBasketTicketsInfo) extra;
                
                TicketHistoryPassengerLine holder=(TicketHistoryPassengerLine) target;
                
                holder.callback.onError(attrib.getId());
                
            }
            
            break;
            
            
            
            // Kind 10 opens DelayHistoryActivity for the train. The intent is built from the
            // trip's settings context and started from the trip view's own context.
            case 10: {
                CrwsConnections.CrwsConnectionTrainInfo trainInfo = (CrwsConnections.CrwsConnectionTrainInfo) extra;
                
                FjResultTrip trip = (FjResultTrip) target;
                
                int value = FjResultTrip.ZERO;
                
                trip.getContext().startActivity(DelayHistoryActivity.createIntent(trip.settings.context, trainInfo));
                
                }
            
            
            break;
            
            
            
            // Kind 9 hands the basket train and the clicked view to the static helper on the
            // journey row holder.
            case 9: {
                EswsBasket.EswsBasketOffersTrainsInfo trainInfo = (EswsBasket.EswsBasketOffersTrainsInfo) extra;
                
                FjResultJourney.ViewHolderTrip holder=(FjResultJourney.ViewHolderTrip) target;
                
                FjResultJourney.ViewHolderTrip.openPlaceDetail(holder, trainInfo, view);
            }
            
            
            break;
            
            
            
            // Kind 8 works like kind 9 but opens the delay history for a connection train.
            case 8: {
            
                CrwsConnections.CrwsConnectionTrainInfo trainInfo = (CrwsConnections.CrwsConnectionTrainInfo) extra;
                
                FjResultJourney.ViewHolderTrip holder=(FjResultJourney.ViewHolderTrip) target;
                
                FjResultJourney.ViewHolderTrip.openDelayHistory(holder, trainInfo, view);
                
            }
            
            
            break;
            
            
            
            // Kind 7 works like kind 10, taking its context from the journey's appConfig.
            case 7: {
                CrwsConnections.CrwsConnectionTrainInfo trainInfo = (CrwsConnections.CrwsConnectionTrainInfo) extra;
                
                FjResultJourney journey = (FjResultJourney) target;
                
                journey.getContext().startActivity(DelayHistoryActivity.createIntent(journey.appConfig.context, trainInfo));
            }
            
            
            break;
            
            // Kind 6 allows a null target. When the target is present, it must also implement
            // FjResultJourneyCallbacks, which receives the connection id.
            case 6: {
                CrwsConnections.CrwsConnectionInfo connectionInfo = (CrwsConnections.CrwsConnectionInfo) extra;
                
                ViewCallback callback = (ViewCallback) target;

                if (callback != null){
                    ((FjResultJourneyCallbacks) callback).selectConnection(connectionInfo.getId());
                }
            }
            
            
            break;
            
            
            
            // Kind 5 works like kind 10 for a detail trip, taking its context from appConfig.
            case 5: {
                CrwsConnections.CrwsConnectionTrainInfo trainInfo = (CrwsConnections.CrwsConnectionTrainInfo) extra;
                
                FjDetailTrip trip = (FjDetailTrip) target;
                
                int value = FjDetailTrip.ZERO_VALUE;
                
                trip.getContext().startActivity(DelayHistoryActivity.createIntent(trip.appConfig.context, trainInfo));
            }
            
            
            break;
            
            
            
            // Kind 4 needs contacts in the same order as the radio buttons, because the child
            // index of the checked button selects the URI.
            case 4: {
                ArrayList<Uri> contacts = (ArrayList<Uri>) extra;
                
                TransporterContactDialog tcd = (TransporterContactDialog) target;
                
                tcd.dismiss();
                
                Intent intent = new Intent();
                int checked = tcd.radioGroup.indexOfChild(tcd.contentView.findViewById(tcd.radioGroup.getCheckedRadioButtonId()));
                Uri contactUri = contacts.get(checked);
                // A tel: URI opens the dialer, mailto: opens a compose intent, and anything
                // starting with http opens a viewer. Any other URI keeps the plain Intent with
                // only its data set.
                if (contactUri.toString().startsWith("tel:")) {
                    intent = new Intent(Intent.ACTION_DIAL);
                } else if (contactUri.toString().startsWith("mailto:")) {
                    intent = new Intent(Intent.ACTION_SENDTO);
                } else if (contactUri.toString().startsWith("http")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                }
                intent.setData(contactUri);
                tcd.startActivity(intent);
                
            }
            
            break;
            
            
            
            // In kind 3, the dialog's host activity is cast both to DialogHostCallback and to
            // TicketSummaryActivity, so it must be the latter. The Bundle carries the train under
            // trainKey and the direction flag under isBackKey.
            case 3: {
                Bundle paramsBundle = (Bundle) extra;
                
                {
                    RemoveTrainPartDialog dialog = (RemoveTrainPartDialog) target;

                    dialog.dismiss();
                    
                    DialogHostCallback callback=(DialogHostCallback) dialog.getActivity();
                    
                    EswsBasket.EswsBasketOffersTrainsInfo train=paramsBundle.getParcelable(RemoveTrainPartDialog.trainKey);
                    
                    boolean isBack=paramsBundle.getBoolean(RemoveTrainPartDialog.isBackKey);
                    
                    {
                        TicketSummaryActivity ticketSummaryActivity=(TicketSummaryActivity)callback;
                        // The removal request combines the activity's basket id and the offer's
                        // price handle with the direction flag and the train's connection train.
                        EswsBasket.EswsRemoveFromPriceOfferParam param = new EswsBasket.EswsRemoveFromPriceOfferParam(ticketSummaryActivity.activityParam.getBasketId(), ticketSummaryActivity.activityParam.getOffer().getPriceHandle(), isBack, train.getConnectionTrain());
                        {
                            // The refresh indicator and disabled payment are set before
                            // TASK_REMOVE_FROM_PRICE_OFFER is queued, so both are in place while
                            // the task runs.
                            ticketSummaryActivity.swipeRefresh.setRefreshing(true);
                            ticketSummaryActivity.setPaymentEnabled(false);
                            ticketSummaryActivity.setTouchBlocked(false);
                            ticketSummaryActivity.getTaskFragment().executeTask("TASK_REMOVE_FROM_PRICE_OFFER", param, null, false, null);
                        }
                    }
                    
                }
                
            }
            
            break;
            
            
            
            // Kind 2 follows the same flow as kind 1 for RefundTicketFinishDialog, taking the
            // context from its app field, which build fills before the OK button exists.
            case 2: {
                String orderId = (String) extra;
                
                RefundTicketFinishDialog dialog = (RefundTicketFinishDialog) target;
                
                dialog.dismiss();
                
                Intent intent = MainActivity.paymentResultIntent(dialog.app.context, orderId);
                
                dialog.startActivity(intent);
            }
            
            break;
            
            
            
            // Kind 0 opens WebActivity at the activation descriptions URL, with the
            // activation-descriptions string as title and "ActivationOptions" as the last
            // argument.
            case 0: {
                String activationDescriptionsUrl = (String) extra;
                
            {
                    ActivationTypeDialog2 dialog = (ActivationTypeDialog2) target;

                    dialog.startActivity(WebActivity.createIntent(dialog.getContext(), "", dialog.getContext().getString(R.string.tickets_summary_activation_descriptions), false, activationDescriptionsUrl, "ActivationOptions"));
                    
                }
                
            }
            
            break;
            
            
            
            // Every kind not matched above, 14 included, lands here. The target must be a
            // DukTicketDetailView, and extra a FlipperCallback that is also a
            // TicketDetailCallbacks.
            default:
            case 14: {
    
                {
                    DukTicketDetailView ticketDetailView = (DukTicketDetailView) target;
                    FlipperCallback flipperCallback = (FlipperCallback) extra;
                    
                    int i = DukTicketDetailView.DEFAULT_OFFSET;
                    
                    // The animations are set before showNext, so this transition uses the downward
                    // slide.
                    ticketDetailView.setFlipperAnimations(R.anim.anim_slide_in_down, R.anim.anim_slide_out_down);
                    
                    ticketDetailView.imageFlipper.showNext();
                    
                    // Read after showNext, so it is the index of the page now on screen.
                    int fragmentFlipperPage = ticketDetailView.imageFlipper.getDisplayedChild();
                    // Remember the shown page in the hosting fragment
                    ((TicketDetailCallbacks) flipperCallback).fragment.flipperPage = fragmentFlipperPage;
                            
                }
            }
            
            break;
        }
    
    }
    
    

    /**
     * Stores the three values without checking them, so a mismatch shows up only as a
     * ClassCastException in onClick.
     */
    public ActionClickListener(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }
}
