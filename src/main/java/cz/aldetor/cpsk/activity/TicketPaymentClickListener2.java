/*
 * Handles every clickable control of TicketPaymentActivity in one listener class, with the int
 * given at construction choosing the control. Value 5 is the pay action: it debounces, validates
 * the contact fields and agreement, stores the chosen payment type and passenger details in the
 * session settings, shows a non-cancellable progress dialog and starts the TASK_PAYMENT_START
 * task. Value 0 opens login or logout, 1 reveals other payment types, 2 only hides the keyboard, 3
 * toggles the agreement checkbox, 4 shows the one-click alert, and any other value opens the
 * card-action menu. All state lives in the activity.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.callback.CallbackDispatcher;
import app.favorites.SessionPrefs;
import app.log.TimeConstants;
import app.ui.ViewHelpers;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.db.CommonDb.PassengerName;
import cz.aldetor.cpsk.db.CommonDb.PassengerNameGroup;
import cz.aldetor.cpsk.dialog.GooglePayProcessingDialog;
import cz.aldetor.cpsk.dialog.OneClickAlertDialog;
import cz.aldetor.cpsk.dialog.WaitingForPaymentDialog;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentStart2Param;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentTypeInfo;

import java.util.ArrayList;
import java.util.Iterator;

public final class TicketPaymentClickListener2 implements View.OnClickListener {
    public final int i;
    public final TicketPaymentActivity iInstance;


    public TicketPaymentClickListener2(TicketPaymentActivity ticketPaymentActivity, int i) {
        this.i = i;
        this.iInstance = ticketPaymentActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.i;
        // Starts true. The login/logout branch clears it when retryCount is 0, and the pay branch
        // clears it unless a remembered card is used with card action 2.
        boolean z = true;
        if (i == 4) {
            // The oneClickAlertDialogShown flag keeps the alert from being added again while it
            // stays set. commitAllowingStateLoss lets the transaction go through even after the
            // activity state was saved, where commit would throw.
            if (!this.iInstance.oneClickAlertDialogShown) {
                ViewHelpers.hideKeyboard(this.iInstance, this.iInstance.chbAgreement);
                String str = OneClickAlertDialog.TAG;
                Bundle bundle = new Bundle();
                Fragment oneClickAlertDialog = new OneClickAlertDialog();
                oneClickAlertDialog.setArguments(bundle);
                FragmentTransaction beginTransaction = this.iInstance.getSupportFragmentManager().beginTransaction();
                beginTransaction.add(oneClickAlertDialog, OneClickAlertDialog.TAG);
                beginTransaction.commitAllowingStateLoss();
                this.iInstance.oneClickAlertDialogShown = true;
            }
        } else if (i == 5) {
            // Ignore repeated taps within one second
            if (SystemClock.elapsedRealtime() - this.iInstance.basketTimestamp < 1000) {
                return;
            }
            // The timestamp is reset on every accepted tap, before validation. A tap at 5 000 ms
            // elapsed followed by one at 5 600 ms drops the second, while one at 6 200 ms goes
            // through even if the first failed validation.
            this.iInstance.basketTimestamp = SystemClock.elapsedRealtime();
            // Checks run in a fixed order and stop at the first failure. With name fields shown,
            // name, surname, email and phone must all be non-empty; otherwise only email is
            // required.
            if (this.iInstance.shouldShowNameFields() && (this.iInstance.etUserName.getText().toString().isEmpty() || this.iInstance.etUserSurname.getText().toString().isEmpty() || this.iInstance.etUserEmail.getText().toString().isEmpty() || this.iInstance.etUserPhone.getText().toString().isEmpty())) {
                TicketPaymentActivity ticketPaymentActivity = this.iInstance;
                ticketPaymentActivity.dialogManager.showError(ticketPaymentActivity.getString(R.string.payment_all_items_required), CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
            } else if (this.iInstance.etUserEmail.getText().toString().isEmpty()) {
                TicketPaymentActivity ticketPaymentActivity2 = this.iInstance;
                ticketPaymentActivity2.dialogManager.showError(ticketPaymentActivity2.getString(R.string.payment_email_required), CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
            } else if (!this.iInstance.shouldShowNameFields() || this.iInstance.phonePattern.matcher(this.iInstance.etUserPhone.getText().toString()).find()) {
                if (!this.iInstance.chbAgreement.isChecked()) {
                    TicketPaymentActivity ticketPaymentActivity3 = this.iInstance;
                    ticketPaymentActivity3.dialogManager.showError(ticketPaymentActivity3.getString(R.string.payment_conditions_agreement), CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
                } else if (this.iInstance.chosenPaymentType == null) {
                    TicketPaymentActivity ticketPaymentActivity4 = this.iInstance;
                    ticketPaymentActivity4.showToast2(ticketPaymentActivity4.makeToastWithResId(ticketPaymentActivity4, R.string.payment_no_payment_type_selected, 0));
                } else {
                    // The stored selection is left alone when a pending payment type exists and
                    // the chosen type equals either the current or the last payment type.
                    // Otherwise, if the current type equals the pending one, it is first copied to
                    // lastPaymentType, and then the chosen type becomes the selected payment.
                    if (!(this.iInstance.appContext.getSettings().pendingPaymentType != null && (this.iInstance.chosenPaymentType.equals(this.iInstance.appContext.getSettings().paymentType) || this.iInstance.chosenPaymentType.equals(this.iInstance.appContext.getSettings().lastPaymentType)))) {
                        if (this.iInstance.appContext.getSettings().paymentType != null) {
                            if (this.iInstance.appContext.getSettings().paymentType.equals(this.iInstance.appContext.getSettings().pendingPaymentType)) {
                                SessionPrefs settings = this.iInstance.appContext.getSettings();
                                EswsPaymentTypeInfo eswsPaymentTypeInfo = this.iInstance.appContext.getSettings().paymentType;
                                // The lock on the settings object covers both the field write and
                                // the save, keeping them together against other code that
                                // synchronizes on the same settings.
                                synchronized (settings) {
                                    settings.lastPaymentType = eswsPaymentTypeInfo;
                                    settings.save();
                                }
                            }
                        }
                        this.iInstance.appContext.getSettings().setSelectedPayment(this.iInstance.chosenPaymentType);
                    }
                    // Runs for every attempt that passed validation, whichever branch above was
                    // taken.
                    this.iInstance.appContext.getSettings().setPaymentInfo(this.iInstance.chosenPaymentType);
                    // Pending tasks are cancelled before the new payment is started.
                    this.iInstance.cancelPendingTasks();
                    // For a card payment with a remembered card and card action 2, the chosen type
                    // is swapped for the first listed type whose code is 14; if none is listed,
                    // the card type stays. The swap is kept on the activity, so every check below
                    // sees the replacement.
                    if (this.iInstance.chosenPaymentType.isPaymentByCard() && this.iInstance.chosenCardAction == 2 && this.iInstance.cardRemembered) {
                        Iterator it = this.iInstance.paymentTypes.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            EswsPaymentTypeInfo next = (EswsPaymentTypeInfo) it.next();
                            if (next.getPaymentType() == 14) {
                                this.iInstance.chosenPaymentType = next;
                                break;
                            }
                        }
                    }
                    // Name, surname and phone are sent as empty strings when name fields are
                    // hidden or the text is null; email is always taken. The last argument is the
                    // card action: 0 for non-card or one-click types, chosenCardAction when a card
                    // is remembered, and otherwise 1 if the remember-card box is ticked. For
                    // example, a card type that is not one-click, with no remembered card and the
                    // box ticked, gives 1.
                    EswsPaymentStart2Param eswsPaymentStart2Param = new EswsPaymentStart2Param(this.iInstance.basketId, this.iInstance.appContext.getSettings().getUuid(), this.iInstance.chosenPaymentType.getPaymentType(), this.iInstance.chosenPaymentType.getPaymentTypeDetail(), this.iInstance.shouldShowNameFields() && this.iInstance.etUserName.getText() != null ? this.iInstance.etUserName.getText().toString() : "", this.iInstance.shouldShowNameFields() && this.iInstance.etUserSurname.getText() != null ? this.iInstance.etUserSurname.getText().toString() : "", this.iInstance.etUserEmail.getText() != null ? this.iInstance.etUserEmail.getText().toString() : "", this.iInstance.shouldShowNameFields() && this.iInstance.etUserPhone.getText() != null ? this.iInstance.etUserPhone.getText().toString() : "", this.iInstance.getReturnScheme(), true, true, (!this.iInstance.chosenPaymentType.isPaymentByCard() || this.iInstance.chosenPaymentType.isOneClick()) ? 0 : this.iInstance.cardRemembered ? this.iInstance.chosenCardAction : this.iInstance.chbRememberCard.isChecked() ? 1 : 0);
                    ArrayList arrayList = new ArrayList();
                    // The same contact values, with TimeConstants.EPOCH, are merged into the
                    // stored passenger names, and the merged group is then written back to the
                    // settings.
                    arrayList.add(new PassengerName(this.iInstance.shouldShowNameFields() && this.iInstance.etUserName.getText() != null ? this.iInstance.etUserName.getText().toString() : "", this.iInstance.shouldShowNameFields() && this.iInstance.etUserSurname.getText() != null ? this.iInstance.etUserSurname.getText().toString() : "", TimeConstants.EPOCH, this.iInstance.etUserEmail.getText() != null ? this.iInstance.etUserEmail.getText().toString() : "", this.iInstance.shouldShowNameFields() && this.iInstance.etUserPhone.getText() != null ? this.iInstance.etUserPhone.getText().toString() : ""));
                    SessionPrefs settings2 = this.iInstance.appContext.getSettings();
                    PassengerNameGroup passengerNames = this.iInstance.appContext.getSettings().getPassengerNames();
                    passengerNames.mergeNames(arrayList);
                    settings2.setPassengerNameGroup(passengerNames);
                    // Type code 12 gets a GooglePayProcessingDialog and any other type gets a
                    // WaitingForPaymentDialog; both are non-cancellable and kept in activity
                    // fields.
                    if (this.iInstance.chosenPaymentType.getPaymentType() == 12) {
                        TicketPaymentActivity ticketPaymentActivity5 = this.iInstance;
                        GooglePayProcessingDialog googlePayProcessingDialog = new GooglePayProcessingDialog();
                        googlePayProcessingDialog.setCancelable(false);
                        ticketPaymentActivity5.paymentProgressDialog = googlePayProcessingDialog;
                        this.iInstance.paymentProgressDialog.show(this.iInstance.getSupportFragmentManager(), "GooglePayProcessingDialog");
                    } else {
                        TicketPaymentActivity ticketPaymentActivity6 = this.iInstance;
                        // CustomTabsClient.getPackageName returns null when no installed browser
                        // supports Custom Tabs, so this records whether the payment can open in
                        // one.
                        ticketPaymentActivity6.paymentInCustomTabs = CustomTabsClient.getPackageName(ticketPaymentActivity6, null) != null;
                        TicketPaymentActivity ticketPaymentActivity7 = this.iInstance;
                        // oneClick is set only for a card type with a remembered card and action
                        // 2; after the swap above, this is evaluated on the replacement type.
                        if (!ticketPaymentActivity7.chosenPaymentType.isPaymentByCard() || !this.iInstance.cardRemembered || this.iInstance.chosenCardAction != 2) {
                            z = false;
                        }
                        boolean z2 = this.iInstance.paymentInCustomTabs;
                        Bundle bundle2 = new Bundle();
                        bundle2.putBoolean("oneClick", z);
                        bundle2.putBoolean("paymentInCustomTabs", z2);
                        WaitingForPaymentDialog waitingForPaymentDialog = new WaitingForPaymentDialog();
                        waitingForPaymentDialog.setArguments(bundle2);
                        waitingForPaymentDialog.setCancelable(false);
                        ticketPaymentActivity7.paymentDialog = waitingForPaymentDialog;
                        this.iInstance.paymentDialog.show(this.iInstance.getSupportFragmentManager(), "PaymentProcessingDialog");
                    }
                    // The task is started only if the task fragment holds none under the same key,
                    // so a second accepted tap does not start a duplicate payment.
                    if (!this.iInstance.getTaskFragment().containsTask("TASK_PAYMENT_START", null)) {
                        String i2 = TicketPaymentActivity.paymentInCustomTabsKey;
                        this.iInstance.getTaskFragment().executeTask("TASK_PAYMENT_START", eswsPaymentStart2Param, null, true, null);
                    }
                    this.iInstance.appContext.analyticsTracker.logAction("Payment", "Payment", "OnTap:Action", "Pay");
                }
            } else {
                TicketPaymentActivity ticketPaymentActivity8 = this.iInstance;
                ticketPaymentActivity8.dialogManager.showError(ticketPaymentActivity8.getString(R.string.payment_phone_wrong_format), CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
            }
            // The keyboard is hidden after every tap that passed the debounce, whether validation
            // succeeded or not.
            ViewHelpers.hideKeyboard(this.iInstance, this.iInstance.rlPay);
        } else if (i == 0) {
            ViewHelpers.hideKeyboard(this.iInstance, this.iInstance.rootHeader);
            // Without a user profile, the login screen opens with request code 9802; otherwise the
            // logout screen opens with 9803. In both cases the basket id is first stored in the
            // session's pendingMessage, and shouldRestartAfterCrash is true only when retryCount
            // is non-zero.
            if (this.iInstance.appContext.getSettings().userProfile == null) {
                AppSession appSession = this.iInstance.appContext;
                appSession.pendingMessage = this.iInstance.basketId;
                Context context = appSession.context;
                if (appSession.retryCount == 0) {
                    z = false;
                }
                this.iInstance.startActivityForResult(new Intent(context, LoginActivity.class).putExtra("shouldRestartAfterCrash", z), 9802);
            } else {
                AppSession appSession2 = this.iInstance.appContext;
                appSession2.pendingMessage = this.iInstance.basketId;
                Context context2 = appSession2.context;
                if (appSession2.retryCount == 0) {
                    z = false;
                }
                this.iInstance.startActivityForResult(new Intent(context2, LogoutActivity.class).putExtra("shouldRestartAfterCrash", z), 9803);
            }
        } else if (i == 1) {
            // Shows the other payment types and hides the link that revealed them.
            this.iInstance.llOtherPayments.setVisibility(0);
            this.iInstance.tvShowOtherPayments.setVisibility(8);
        } else if (i == 2) {
            ViewHelpers.hideKeyboard(this.iInstance, this.iInstance.chbAgreement);
        } else if (i != 3) {
            // Any value outside 0 to 5 opens the card-action menu anchored to llCardAction, with
            // item ids 2, 0, 3 and 4; the chosen item goes to a CallbackDispatcher built with the
            // activity and 20.
            TicketPaymentActivity ticketPaymentActivity9 = this.iInstance;
            LinearLayout linearLayout = ticketPaymentActivity9.llCardAction;
            PopupMenu popupMenu = new PopupMenu(ticketPaymentActivity9.llChooseCardAction.getContext(), linearLayout);
            Menu menu = popupMenu.getMenu();
            menu.add(0, 2, 0, R.string.payment_card_action_remembered_card);
            menu.add(0, 0, 0, R.string.payment_card_action_another_card);
            menu.add(0, 3, 0, R.string.payment_card_action_replace_card);
            menu.add(0, 4, 0, R.string.payment_card_action_delete_card);
            popupMenu.setOnMenuItemClickListener(new CallbackDispatcher(ticketPaymentActivity9, 20));
            popupMenu.show();
        } else {
            // performClick toggles the checkbox and runs its click listeners, as a real tap would.
            this.iInstance.chbAgreement.performClick();
        }
    }
}
