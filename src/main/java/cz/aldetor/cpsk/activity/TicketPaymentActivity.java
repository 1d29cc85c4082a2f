/*
 * Runs the checkout screen for one basket: it collects the buyer's contact details, loads the
 * payment types the server offers and takes the payment through asynchronous tasks whose results
 * all come back to onTaskCompleted, keyed by task id. onCreate reads the price, basket and ticket
 * from the intent, binds a Custom Tabs service, prefills the fields and starts
 * TASK_GET_PAYMENT_TYPES. A start result can finish at once, open a gateway URL, launch Google Pay
 * (whose answer comes back through onActivityResult) or run a one-click path; the 3DS path chains
 * INIT, PROCESS, a challenge and then FINISH. A gateway return arrives as an intent carrying the
 * app's return scheme and goes to handlePaymentResult. The dialog fields, the custom-tab flags and
 * the 3DS transaction are shared between these paths, and resetPaymentState clears them before
 * each final result dialog is shown.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.circlegate.roboto.RobotoTextView;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentDataRequest;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.albedor.threeds.sdk.api.transaction.Transaction;

import app.adapter.TaggedAdapter2;
import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.favorites.SessionPrefs;
import app.log.CommonUtils;
import app.ui.GooglePayJson;
import app.ui.ViewHelpers;
import app.util3.AppUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.dialog.DialogMarker2;
import cz.aldetor.cpsk.dialog.ErrorFlagDialog2;
import cz.aldetor.cpsk.dialog.GooglePayProcessingDialog;
import cz.aldetor.cpsk.dialog.IntegerSelectionListener;
import cz.aldetor.cpsk.dialog.NoPaymentTypesDialog;
import cz.aldetor.cpsk.dialog.PaymentAlreadySuccessfulDialog;
import cz.aldetor.cpsk.dialog.PaymentConnectionFailedDialog;
import cz.aldetor.cpsk.dialog.PaymentDialogHost;
import cz.aldetor.cpsk.dialog.PaymentFailureDialog;
import cz.aldetor.cpsk.dialog.PaymentHost;
import cz.aldetor.cpsk.dialog.PaymentPossiblySuccessfulDialog;
import cz.aldetor.cpsk.dialog.PaymentSuccessDialog;
import cz.aldetor.cpsk.dialog.ResultDialogHost;
import cz.aldetor.cpsk.dialog.TicketPaymentHost;
import cz.aldetor.cpsk.dialog.WaitingForPaymentDialog;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsPayment.EswsGetPaymentTypes2Param;
import cz.aldetor.cpsk.esws.EswsPayment.EswsGetPaymentTypes2Result;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentCheckParam;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentCheckResult;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentFinished2Param;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentFinished2Result;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentStart2Info;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentStart2Result;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentStopParam;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentStopResult;
import cz.aldetor.cpsk.esws.EswsPayment.EswsPaymentTypeInfo;
import cz.aldetor.cpsk.esws.EswsPayment.googlePayInfo;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19.EswsPaymentInitResult;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19.EswsPaymentProcessParam;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19.EswsPaymentProcessResult;
import cz.aldetor.cpsk.esws.EswsPaymentEapi19.FingerprintData;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.view.InstantAutoComplete;
import cz.aldetor.cpsk.utils.ThreeDSUtils;
import cz.aldetor.cpsk.view.PaymentButtonView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import com.squareup.picasso.Picasso;
import okhttp3.OkHttpClient;

/**
 * Dialogs, adapters and the task fragment call back through the implemented host and listener
 * interfaces. Every server call is started with executeTask under a string id, and its result is
 * dispatched in onTaskCompleted by that same id.
 */
public class TicketPaymentActivity extends BaseActivityWithActionBar implements ResultDialogHost, PaymentHost, DialogMarker2,
		TicketPaymentHost, IntegerSelectionListener, PaymentDialogHost, TaskCompletionListener {

	/**
	 * Session object taken from BaseTaskHost.instance in onCreate; settings, the analytics tracker
	 * and the user id are all read through it.
	 */
	public AppSession appContext;
	/**
	 * Main-thread handler that carries the 5-second delayed payment re-check; resetPaymentState
	 * removes every callback queued on it.
	 */
	public Handler handler;

	/**
	 * Bundle key for paymentInCustomTabs; it is written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	public static final String paymentInCustomTabsKey = TicketPaymentActivity.class.getName() + ".PAYMENT_IN_CUSTOM_TABS";
	/**
	 * Bundle key for lastPaymentUrl, saved and restored the same way as the custom-tabs flag.
	 */
	public static final String lastPaymentUrlKey = TicketPaymentActivity.class.getName() + ".LAST_PAYMENT_URL";
	/**
	 * Boolean intent extra read by navigateBack; when set, back navigation returns to the main
	 * screen instead of the ticket summary.
	 */
	public static final String launchedFromDtpKey = TicketPaymentActivity.class.getName() + ".LAUNCHED_FROM_DTP";

	/**
	 * Price and currency come from intent extras and default to 0. The price is shown through
	 * AppUtils.formatPrice, and currency 0 or 1 picks the Google Pay currency code.
	 */
	public int price;
	public int currency;
	/**
	 * Basket id sent with every payment task parameter: types, start, check, stop, finish and
	 * process.
	 */
	public String basketId;
	/**
	 * Starts as an empty list in onCreate and is replaced by the server result or the restored
	 * state. updatePaymentButtons iterates it directly, so it must not be null when that method
	 * runs.
	 */
	public List<EswsPayment.EswsPaymentTypeInfo> paymentTypes;
	public CommonDb.Ticket ticket;
	/**
	 * 3DS transaction created after TASK_PAYMENT_INIT; releaseTransaction closes it and sets this
	 * field back to null.
	 */
	public Transaction threeDsTransaction;

	public LinearLayout llTwoMostUsedPayments;
	public LinearLayout llOtherPayments;
	public TextView tvShowOtherPayments;
	/**
	 * Stored in SavedState so the flag survives recreation.
	 */
	public boolean oneClickAlertDialogShown = false;
	public InstantAutoComplete etUserName;
	public InstantAutoComplete etUserSurname;
	public InstantAutoComplete etUserEmail;
	public InstantAutoComplete etUserPhone;
	public ImageButton btnClearName;
	public ImageButton btnClearSurname;
	public ImageButton btnClearEmail;
	public ImageButton btnClearPhone;
	public CheckBox chbAgreement;
	public TextView tvAgreement;
	public CheckBox chbRememberCard;
	public TextView tvCardAction;
	public RelativeLayout rlPay;
	public TextView tvPriceInfo;
	public TextView tvPassengersNumber;

	public View rootHeader;
	public RobotoTextView tvName;
	public RobotoTextView tvMail;
	public LinearLayout llChooseCardAction;
	public LinearLayout llCardAction;
	public LinearLayout llRememberCard;

	public ScrollView scrollView;
	/**
	 * These hold the profile values that were written into the fields. updateUserInfo compares
	 * them with the current profile so it replaces only text that came from the profile.
	 */
	public String prefilledName = "";
	public String prefilledSurname = "";
	public String prefilledEmail = "";
	public String prefilledPhone = "";
	/**
	 * Set to true in onCreate and by every prefill method.
	 */
	public boolean fieldsFilled;
	/**
	 * When true, autofilled text is drawn in the secondary colour and updateUserInfo may overwrite
	 * profile values. It is saved in SavedState and set to true again after a login result.
	 */
	public boolean isFromAutoFill = true;
	public DialogsFragment dialogManager;
	/**
	 * Minimum width that is applied to the restored payment dialog's content view when it is
	 * greater than 0.
	 */
	public int dialogMinWidth;
	public TypedValue textPrimaryColorValue;
	public TypedValue primaryColorValue;
	/**
	 * Set when a payment result arrives as intent data so that the next onResume skips the
	 * automatic status check; onResume and resetPaymentState clear it.
	 */
	public boolean returnedFromBrowser;
	public String savedNameText = "";
	public String savedSurnameText = "";
	public String savedEmailText = "";
	public long basketTimestamp = 0L;
	/**
	 * Static, so the dropdown line height is measured once per process and then reused by every
	 * instance.
	 */
	public static int cachedLineHeight = 0;
	/**
	 * Card action code. onCreate maps 0, 2, 3 and 4 to the label strings and any other value to
	 * the remembered-card label. With cardRemembered set, 2 also selects the "payment in progress"
	 * status text.
	 */
	public int chosenCardAction = 2;
	/**
	 * Taken from isOneClickAvailable in the payment-types result; it decides whether the
	 * card-action row or the remember-card row is visible.
	 */
	public boolean cardRemembered;
	public EswsPayment.EswsPaymentTypeInfo chosenPaymentType;
	/**
	 * Token pulled out of the Google Pay response in onActivityResult; resetPaymentState empties
	 * it again.
	 */
	public String googlePayToken = "";

	public CommonDb.PassengerName selectedPassengerName;
	public CommonDb.Passenger firstPassenger;

	/**
	 * Waiting dialog whose status text and buttons are driven by the check, stop and init results.
	 * It is saved and restored under the "PaymentProcessingDialog" key.
	 */
	public WaitingForPaymentDialog paymentDialog;
	/**
	 * Last result dialog shown (success, failure or already successful). resetPaymentState
	 * dismisses it, so a new dialog must be assigned after the reset call, never before.
	 */
	public eu.inmite.android.lib.dialogs.b currentDialog;
	/**
	 * Progress dialog used on the Google Pay path; it is updated when payment data arrives and
	 * dismissed on reset or on connection errors.
	 */
	public GooglePayProcessingDialog paymentProgressDialog;
	/**
	 * Kept only while the Custom Tabs service binding succeeded, so onDestroy unbinds only a live
	 * connection.
	 */
	public TicketPaymentTabsConnection serviceConnection;
	public CustomTabsSession customTabsSession;
	public CustomTabsClient customTabsClient;
	/**
	 * True while the gateway page is open in a custom tab. It selects the "finish in payment
	 * gateway" wording over the browser wording, and the dialog's continue mode.
	 */
	public boolean paymentInCustomTabs;
	public String lastPaymentUrl;
	/**
	 * Cleared when the activity is recreated in a different orientation so that the first onResume
	 * afterwards does not re-check the payment. onResume sets it back to true.
	 */
	public boolean resumeCheckEnabled = true;
	public AutoCompleteTextView dropdownField;
	/**
	 * Flag bits from the intent extra; bit 0x100 is tested by shouldShowNameFields.
	 */
	public int offerFlags;
	public PaymentsClient paymentsClient;

	/**
	 * Bit test on offerFlags: 0x101 gives true, 0x001 gives false. onCreate uses it to show or
	 * hide the name, surname and phone rows.
	 */
	public final boolean shouldShowNameFields() {
		return (offerFlags & 0x100) != 0;
	}

	public int orientation;

	/**
	 * Shared Picasso instance, built lazily by the first addPaymentButton call and reused by every
	 * later button and instance.
	 */
	public static Picasso imageLoader;

	/**
	 * Callbacks are kept in final fields so that the same instances are passed to the 3DS SDK for
	 * the life of the activity.
	 */
	public final TicketPaymentChallengeReceiver challengeCallback = new TicketPaymentChallengeReceiver(this);
	public final TicketPaymentHolder fingerprintCallback = new TicketPaymentHolder(this);
	public final PaymentDialogHolder dialogCallback = new PaymentDialogHolder(this);

	/**
	 * Accepts "+" or "00" followed by 10 to 13 digits and nothing else. For example,
	 * "+420123456789" (12 digits) matches, while "0123456789" fails because it lacks the prefix.
	 */
	public final Pattern phonePattern = Pattern.compile("^((\\+)|(00))[0-9]{10,13}$");

	/**
	 * Static URL of the conditions page, rebuilt on every onResume from the server resource URL
	 * and the language letter.
	 */
	public static String conditionsUrl;

	/**
	 * Static entry point called once the 3DS challenge ends. It does nothing after a completed
	 * TASK_PAYMENT_STOP has set isPaymentStopped, and a TASK_PAYMENT_START result clears that flag
	 * again. Protocol and runtime errors are sent to Crashlytics together with the email from the
	 * field, and then TASK_PAYMENT_FINISH runs with an empty second parameter.
	 */
	public static void finishPaymentAfter3ds(TicketPaymentActivity activity, boolean failed, String errorType, String errorDetails, String moreDetails) {
		if (ThreeDSUtils.isPaymentStopped) {
			return;
		}
		// Protocol and runtime errors are reported, the payment is finished in every case
		if (failed && ("ProtocolError".equals(errorType) || "RuntimeError".equals(errorType))) {
			FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
			crashlytics.setCustomKey("errorType", errorType);
			crashlytics.setCustomKey("errorDetails", errorDetails);
			crashlytics.setCustomKey("moreDetails", moreDetails);
			crashlytics.setCustomKey("email", activity.etUserEmail.getText() != null ? activity.etUserEmail.getText().toString() : "");
			crashlytics.recordException(new RuntimeException("3DS payment failed: " + errorType + "; details=" + errorDetails + "; moreDetails=" + moreDetails));
		}
		EswsPayment.EswsPaymentFinished2Param param = new EswsPayment.EswsPaymentFinished2Param(activity.basketId, "");
		activity.getTaskFragment().executeTask("TASK_PAYMENT_FINISH", param, null, true, null);
	}

	/**
	 * Extra keys must match the ones onCreate reads. Any int extra that is missing is read back as
	 * 0.
	 */
	public static Intent createIntent(Context context, int price, int currency, String basketId, CommonDb.Ticket ticket, CommonDb.Passenger firstPassenger, int offerFlags) {
		return new Intent(context, TicketPaymentActivity.class)
				.putExtra("price", price)
				.putExtra("currency", currency)
				.putExtra("basketId", basketId)
				.putExtra("ticket", ticket)
				.putExtra("firstPassenger", firstPassenger)
				.putExtra("offerFlags", offerFlags);
	}

	/**
	 * Hides the soft keyboard for v's window when v is given. Whatever view currently holds focus
	 * loses it either way.
	 */
	public void clearFocusOnEditText(View v) {
		if (v != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
		}
		View current = getCurrentFocus();
		if (current != null) {
			current.clearFocus();
		}
	}

	/**
	 * The value is recorded as prefilled only when it equals the logged-in profile's email, so
	 * later profile changes replace only profile-sourced text. isSecondary picks the secondary
	 * text colour over the theme's primary colour.
	 */
	public final void setEmail(String email, boolean isSecondary) {
		if (appContext.getSettings().userProfile != null && appContext.getSettings().userProfile.getEmail().equals(email)) {
			prefilledEmail = email;
		}
		etUserEmail.setTextColor(getResources().getColor(isSecondary ? R.color.text_secondary_light : textPrimaryColorValue.resourceId));
		etUserEmail.setText(email);
	}

	/**
	 * Same rule as setEmail, applied to the name field and the profile name.
	 */
	public final void setName(String name, boolean isSecondary) {
		if (appContext.getSettings().userProfile != null && appContext.getSettings().userProfile.getName().equals(name)) {
			prefilledName = name;
		}
		etUserName.setTextColor(getResources().getColor(isSecondary ? R.color.text_secondary_light : textPrimaryColorValue.resourceId));
		etUserName.setText(name);
	}

	/**
	 * Same rule as setEmail, applied to the surname field and the profile surname.
	 */
	public final void setSurname(String surname, boolean isSecondary) {
		if (appContext.getSettings().userProfile != null && appContext.getSettings().userProfile.getSurname().equals(surname)) {
			prefilledSurname = surname;
		}
		etUserSurname.setTextColor(getResources().getColor(isSecondary ? R.color.text_secondary_light : textPrimaryColorValue.resourceId));
		etUserSurname.setText(surname);
	}

	/**
	 * Requires a non-null userProfile. It fills name, surname and email but not the phone, and it
	 * keeps the keyboard hidden when the window opens.
	 */
	public final void prefillFromLogin() {
		fieldsFilled = true;
		setName(appContext.getSettings().userProfile.getName(), isFromAutoFill);
		setSurname(appContext.getSettings().userProfile.getSurname(), isFromAutoFill);
		setEmail(appContext.getSettings().userProfile.getEmail(), isFromAutoFill);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Requires a non-null firstPassenger. Empty profile values are skipped so the existing field
	 * text stays. The phone is set directly, without a setter, so it is never recorded as
	 * prefilled.
	 */
	public final void prefillFromPassenger() {
		fieldsFilled = true;
		if (!firstPassenger.getProfile().getName().isEmpty()) {
			setName(firstPassenger.getProfile().getName(), isFromAutoFill);
		}
		if (!firstPassenger.getProfile().getSurname().isEmpty()) {
			setSurname(firstPassenger.getProfile().getSurname(), isFromAutoFill);
		}
		if (!firstPassenger.getProfile().getEmail().isEmpty()) {
			setEmail(firstPassenger.getProfile().getEmail(), isFromAutoFill);
		}
		if (!firstPassenger.getProfile().getPhone().isEmpty()) {
			String phone = firstPassenger.getProfile().getPhone();
			etUserPhone.setTextColor(getResources().getColor(isFromAutoFill ? R.color.text_secondary_light : textPrimaryColorValue.resourceId));
			etUserPhone.setText(phone);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Same as prefillFromPassenger, but the values come from a saved passenger name entry.
	 */
	public final void prefillFromSavedName(CommonDb.PassengerName passenger) {
		fieldsFilled = true;
		if (!passenger.getName().isEmpty()) {
			setName(passenger.getName(), isFromAutoFill);
		}
		if (!passenger.getSurname().isEmpty()) {
			setSurname(passenger.getSurname(), isFromAutoFill);
		}
		if (!passenger.getEmail().isEmpty()) {
			setEmail(passenger.getEmail(), isFromAutoFill);
		}
		if (!passenger.getPhone().isEmpty()) {
			String phone = passenger.getPhone();
			etUserPhone.setTextColor(getResources().getColor(isFromAutoFill ? R.color.text_secondary_light : textPrimaryColorValue.resourceId));
			etUserPhone.setText(phone);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Picks the prefill source in an order that depends on firstTime. After a login (true), the
	 * profile fills first, or else the saved name whose email equals the stored tag.
	 * firstPassenger then overwrites any non-empty fields unless a tag match already returned. On
	 * a fresh start (false), a tag match wins and returns; otherwise the profile is used, and only
	 * without a profile the first passenger.
	 */
	public final void prefillFromProfile(boolean firstTime) {
		if (firstTime) {
			if (appContext.getSettings().userProfile != null) {
				prefillFromLogin();
			} else if (appContext.getSettings().tag != null && !appContext.getSettings().tag.isEmpty()) {
				// The tag is the email that onPause last saved, so the matching saved entry is the
				// one the user typed on an earlier visit.
				UnmodifiableListIterator iterator = appContext.getSettings().getPassengerNames().getNames().listIterator(0);
				while (iterator.hasNext()) {
					CommonDb.PassengerName passenger = (CommonDb.PassengerName) iterator.next();
					if (passenger.getEmail().equals(appContext.getSettings().tag)) {
						prefillFromSavedName(passenger);
						return;
					}
				}
			}
			// This check sits outside the profile/tag chain, so after prefillFromLogin the
			// passenger's non-empty values still replace the profile's.
			if (firstPassenger != null) {
				prefillFromPassenger();
			}
		} else {
			if (appContext.getSettings().tag != null && !appContext.getSettings().tag.isEmpty()) {
				UnmodifiableListIterator iterator = appContext.getSettings().getPassengerNames().getNames().listIterator(0);
				while (iterator.hasNext()) {
					CommonDb.PassengerName passenger = (CommonDb.PassengerName) iterator.next();
					if (passenger.getEmail().equals(appContext.getSettings().tag)) {
						prefillFromSavedName(passenger);
						return;
					}
				}
			}
			if (appContext.getSettings().userProfile != null) {
				prefillFromLogin();
			} else if (firstPassenger != null) {
				prefillFromPassenger();
			}
		}
	}

	/**
	 * Copies each saved name into a new list and gives each of the four fields its own adapter
	 * over that same list. It runs again after the saved names are cleared so the dropdowns stop
	 * offering them.
	 */
	public final void setupPassengerAdapters(ImmutableList names) {
		ArrayList<CommonDb.PassengerName> passengerNames = new ArrayList<>();
		UnmodifiableListIterator iterator = names.listIterator(0);
		while (iterator.hasNext()) {
			CommonDb.PassengerName name = (CommonDb.PassengerName) iterator.next();
			passengerNames.add(new CommonDb.PassengerName(name.getName(), name.getSurname(), name.getBirthdate(), name.getEmail(), name.getPhone()));
		}
		PassengerNameAdapter nameAdapter = new PassengerNameAdapter(this, this, passengerNames);
		PassengerNameAdapter surnameAdapter = new PassengerNameAdapter(this, this, passengerNames);
		PassengerNameAdapter emailAdapter = new PassengerNameAdapter(this, this, passengerNames);
		PassengerNameAdapter phoneAdapter = new PassengerNameAdapter(this, this, passengerNames);
		etUserName.setAdapter(nameAdapter);
		etUserSurname.setAdapter(surnameAdapter);
		etUserEmail.setAdapter(emailAdapter);
		etUserPhone.setAdapter(phoneAdapter);
	}

	/**
	 * Without a profile, the header shows the login prompt and hides the email. With a profile,
	 * autofilled fields whose recorded value differs from the current profile are replaced. For
	 * example, a recorded name "Jan" with a profile name now "Petr" sets the field to "Petr",
	 * while a field that was never prefilled (recorded "") is left alone.
	 */
	public final void updateUserInfo() {
		if (appContext.getSettings().userProfile == null) {
			tvName.setText(R.string.login_normal);
			tvMail.setVisibility(View.GONE);
		} else {
			if (isFromAutoFill) {
				if (!prefilledName.isEmpty() && !prefilledName.equals(appContext.getSettings().userProfile.getName())) {
					setName(appContext.getSettings().userProfile.getName(), isFromAutoFill);
				}
				if (!prefilledSurname.isEmpty() && !prefilledSurname.equals(appContext.getSettings().userProfile.getSurname())) {
					setSurname(appContext.getSettings().userProfile.getSurname(), isFromAutoFill);
				}
				if (!prefilledEmail.isEmpty() && !prefilledEmail.equals(appContext.getSettings().userProfile.getEmail())) {
					setEmail(appContext.getSettings().userProfile.getEmail(), isFromAutoFill);
				}
			}
			tvName.setText(appContext.getSettings().userProfile.getName() + " " + appContext.getSettings().userProfile.getSurname());
			tvMail.setText(appContext.getSettings().userProfile.getEmailOrDefault(this));
			tvMail.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Besides toggling clickability, this recolours the price, label and icon. mutate() gives the
	 * icon its own drawable state, so the colour filter does not spread to other users of the same
	 * drawable resource.
	 */
	public final void setPayEnabled(boolean isEnabled) {
		rlPay.setClickable(isEnabled);
		((TextView) findViewById(R.id.tv_price_info)).setTextColor(ContextCompat.getColor(this, isEnabled ? R.color.white : R.color.secondary_normal));
		((TextView) findViewById(R.id.tv_pay)).setTextColor(ContextCompat.getColor(this, isEnabled ? R.color.white : R.color.secondary_normal));
		((ImageView) findViewById(R.id.iv_pay)).getDrawable().mutate()
				.setColorFilter(ContextCompat.getColor(this, isEnabled ? R.color.white : R.color.secondary_normal), PorterDuff.Mode.SRC_IN);
	}

	public final void updatePaymentButtons(boolean selectDefault) {
		// A one-click type is replaced by the card type it belongs to
		if (chosenPaymentType != null && chosenPaymentType.isOneClick()) {
			// When several card types are listed, the loop keeps the last one that isCsobCard
			// reports.
			if (paymentTypes != null) {
				for (EswsPayment.EswsPaymentTypeInfo paymentType : paymentTypes) {
					if (paymentType.isCsobCard()) {
						chosenPaymentType = paymentType;
					}
				}
			}
		}
		// Both rows are rebuilt from scratch on every call, so calling this again never duplicates
		// buttons.
		llTwoMostUsedPayments.removeAllViews();
		llOtherPayments.removeAllViews();

		SessionPrefs settings = appContext.getSettings();
		// Ordering: types that are neither the saved type nor the last-used type keep the server's
		// order, then the last-used type and the saved type are put in front. Example: types
		// [A,B,C,D] with saved C and last B give [A,D], then [B,A,D], then [C,B,A,D]. One-click
		// types are never listed.
		ArrayList<EswsPayment.EswsPaymentTypeInfo> sortedTypes = new ArrayList<>();
		for (EswsPayment.EswsPaymentTypeInfo paymentType : paymentTypes) {
			if (!paymentType.equals(settings.paymentType) && !paymentType.equals(settings.lastPaymentType) && !paymentType.isOneClick()) {
				sortedTypes.add(paymentType);
			}
		}
		if (paymentTypes.contains(settings.lastPaymentType) && !settings.lastPaymentType.isOneClick()) {
			sortedTypes.add(0, settings.lastPaymentType);
		}
		if (paymentTypes.contains(settings.paymentType) && !settings.paymentType.isOneClick()) {
			sortedTypes.add(0, settings.paymentType);
		}

		// A default is chosen only when requested and nothing is selected yet. A pending type is
		// used when the server still offers its type number; otherwise the first server type is
		// used. Without a pending type, the first sorted type is chosen.
		if (selectDefault && chosenPaymentType == null) {
			if (settings.pendingPaymentType != null) {
				EswsPayment.EswsPaymentTypeInfo selected = paymentTypes.get(0);
				for (EswsPayment.EswsPaymentTypeInfo paymentType : paymentTypes) {
					if (paymentType.getPaymentType() == settings.pendingPaymentType.getPaymentType()) {
						selected = settings.pendingPaymentType;
						break;
					}
				}
				chosenPaymentType = selected;
			} else {
				chosenPaymentType = sortedTypes.get(0);
			}
		}

		// The first two sorted types share the top row and the rest are paired into the hidden
		// row. For 5 types, the top row holds 0 and 1, and the other row holds (2,3) and (4
		// alone).
		if (sortedTypes.size() == 1) {
			addPaymentButton(llTwoMostUsedPayments, sortedTypes.get(0), null);
		} else if (sortedTypes.size() > 1) {
			addPaymentButton(llTwoMostUsedPayments, sortedTypes.get(0), sortedTypes.get(1));
		}
		for (int i = 2; i <= sortedTypes.size() - 1; i += 2) {
			int next = i + 1;
			if (next < sortedTypes.size()) {
				addPaymentButton(llOtherPayments, sortedTypes.get(i), sortedTypes.get(next));
			} else {
				addPaymentButton(llOtherPayments, sortedTypes.get(i), null);
			}
		}

		// The card action block appears only for card payments. A remembered card shows the action
		// picker, and otherwise the remember-card checkbox is shown.
		if (chosenPaymentType.isPaymentByCard()) {
			llChooseCardAction.setVisibility(View.VISIBLE);
			llCardAction.setVisibility(cardRemembered ? View.VISIBLE : View.GONE);
			llRememberCard.setVisibility(cardRemembered ? View.GONE : View.VISIBLE);
			return;
		}
		llChooseCardAction.setVisibility(View.GONE);
	}

	/**
	 * Builds the screen, reads the intent, then either restores saved state or prefills the
	 * fields. It finally handles a gateway return intent or loads the payment types.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_payment);
		setTitle(getResources().getString(R.string.title_activity_payment));

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// appContext must be set before updateUserInfo and the prefill calls below, because they
		// all read settings through it.
		appContext = BaseTaskHost.instance;
		dialogManager = getDialogsFragment();

		textPrimaryColorValue = new TypedValue();
		primaryColorValue = new TypedValue();
		getTheme().resolveAttribute(R.attr.text_primary_color, textPrimaryColorValue, true);
		getTheme().resolveAttribute(R.attr.primary_color, primaryColorValue, true);

		handler = new Handler();

		// Binds to the default Custom Tabs provider when one exists. A failed bind clears the
		// connection so that onDestroy does not unbind it.
		String customTabsPackageName = CustomTabsClient.getPackageName(this, null);
		if (customTabsPackageName != null) {
			serviceConnection = new TicketPaymentTabsConnection(this);
			if (!CustomTabsClient.bindCustomTabsService(this, customTabsPackageName, serviceConnection)) {
				serviceConnection = null;
			}
		}

		price = getIntent().getIntExtra("price", 0);
		currency = getIntent().getIntExtra("currency", 0);
		basketId = getIntent().getStringExtra("basketId");
		ticket = getIntent().getParcelableExtra("ticket");
		firstPassenger = getIntent().getParcelableExtra("firstPassenger");
		offerFlags = getIntent().getIntExtra("offerFlags", 0);

		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		// The ScrollView takes focus ahead of its children, so no edit field grabs focus and opens
		// the keyboard when the screen appears.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);

		llTwoMostUsedPayments = (LinearLayout) findViewById(R.id.ll_two_most_used_payments);
		llOtherPayments = (LinearLayout) findViewById(R.id.ll_other_payments);
		tvShowOtherPayments = (TextView) findViewById(R.id.tv_show_other_payments);

		etUserName = (InstantAutoComplete) findViewById(R.id.et_user_name);
		etUserSurname = (InstantAutoComplete) findViewById(R.id.et_user_surname);
		etUserEmail = (InstantAutoComplete) findViewById(R.id.et_user_email);
		etUserPhone = (InstantAutoComplete) findViewById(R.id.et_user_phone);
		btnClearName = (ImageButton) findViewById(R.id.btn_clear_name);
		btnClearSurname = (ImageButton) findViewById(R.id.btn_clear_surname);
		btnClearEmail = (ImageButton) findViewById(R.id.btn_clear_email);
		btnClearPhone = (ImageButton) findViewById(R.id.btn_clear_phone);
		chbAgreement = (CheckBox) findViewById(R.id.chb_agreement);
		tvAgreement = (TextView) findViewById(R.id.tv_agreement);
		tvPassengersNumber = (TextView) findViewById(R.id.tv_passengers_number);

		rootHeader = findViewById(R.id.root_header);
		tvName = (RobotoTextView) findViewById(R.id.tv_name);
		tvMail = (RobotoTextView) findViewById(R.id.tv_mail);

		llChooseCardAction = (LinearLayout) findViewById(R.id.ll_choose_card_action);
		llCardAction = (LinearLayout) findViewById(R.id.ll_card_action);
		llRememberCard = (LinearLayout) findViewById(R.id.ll_remember_card);
		chbRememberCard = (CheckBox) findViewById(R.id.chb_remember_card);
		tvCardAction = (TextView) findViewById(R.id.tv_card_action);

		rlPay = (RelativeLayout) findViewById(R.id.rl_pay);
		tvPriceInfo = (TextView) findViewById(R.id.tv_price_info);
		applyPaddingInsets(rlPay);

		if (shouldShowNameFields()) {
			findViewById(R.id.rl_user_name).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_user_surname).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_user_phone).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rl_user_name).setVisibility(View.GONE);
			findViewById(R.id.rl_user_surname).setVisibility(View.GONE);
			findViewById(R.id.rl_user_phone).setVisibility(View.GONE);
		}

		fieldsFilled = true;

		// Shows the passenger group's size, or "1" when no group is stored.
		tvPassengersNumber.setText(appContext.getSettings().passengerGroup != null ? String.valueOf(appContext.getSettings().passengerGroup.getPassengers().size()) : "1");
		tvPriceInfo.setText(AppUtils.formatPrice(price, currency, -1, this, true));
		// Stored so the saved state can record the orientation and a recreation in another
		// orientation can be detected.
		orientation = getResources().getConfiguration().orientation;

		TermsClickableSpan agreementLinkSpan = new TermsClickableSpan(this, 1);
		String text = getString(R.string.agreement_text);
		String link = getString(R.string.agreement_text_link);
		int linkPosition = text.indexOf("%s");
		text = text.replace("%s", link);
		SpannableStringBuilder spanBuilder = new SpannableStringBuilder(text);
		if (linkPosition >= 0) {
			spanBuilder.setSpan(agreementLinkSpan, linkPosition, linkPosition + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tvAgreement.setText(spanBuilder);
		// LinkMovementMethod is what lets the span receive clicks.
		tvAgreement.setMovementMethod(LinkMovementMethod.getInstance());
		tvAgreement.setOnClickListener(new TicketPaymentClickListener(this, 0));

		paymentTypes = new ArrayList<>();
		updateUserInfo();
		// A fresh start prefills with firstTime false, so a saved-name match wins over the
		// profile.
		if (savedInstanceState == null) {
			prefillFromProfile(false);
		} else {
			final SavedState savedState = savedInstanceState.getParcelable("TicketPaymentActivity");
			isFromAutoFill = savedState.isFromAutoFill;
			dialogMinWidth = savedState.dialogMinWidth;

			// A different orientation means a rotation, so the next onResume skips the automatic
			// payment check.
			if (getResources().getConfiguration().orientation != savedState.screenOrientation) {
				resumeCheckEnabled = false;
			}
			paymentTypes = SavedState.getPaymentTypes2(savedState);
			chosenPaymentType = SavedState.getChosenPaymentType(savedState);
			cardRemembered = SavedState.isCardRemembered(savedState);
			chosenCardAction = SavedState.getChosenCardAction(savedState);
			oneClickAlertDialogShown = SavedState.isOneClickAlertDialogShown(savedState);

			// Restores the button rows: the extra row is shown if it was open, or the "show other"
			// link appears when more than 2 types exist.
			if (!paymentTypes.isEmpty()) {
				llTwoMostUsedPayments.setVisibility(View.VISIBLE);
				if (SavedState.isOtherPaymentTypesShown(savedState)) {
					llOtherPayments.setVisibility(View.VISIBLE);
				} else if (paymentTypes.size() > 2) {
					tvShowOtherPayments.setVisibility(View.VISIBLE);
				}
				updatePaymentButtons(true);
			}

			// Restores the card-action label from the saved action code, using the same mapping as
			// the field's comment.
			if (cardRemembered) {
				switch (chosenCardAction) {
					case 0:
						tvCardAction.setText(getString(R.string.payment_card_action_another_card));
						break;
					case 2:
						tvCardAction.setText(getString(R.string.payment_card_action_remembered_card));
						break;
					case 3:
						tvCardAction.setText(getString(R.string.payment_card_action_replace_card));
						break;
					case 4:
						tvCardAction.setText(getString(R.string.payment_card_action_delete_card));
						break;
					default:
						tvCardAction.setText(getString(R.string.payment_card_action_remembered_card));
				}
			}
		}

		tvShowOtherPayments.setOnClickListener(new TicketPaymentClickListener2(this, 1));
		chbAgreement.setOnClickListener(new TicketPaymentClickListener2(this, 2));
		findViewById(R.id.root_agreement_checkbox).setOnClickListener(new TicketPaymentClickListener2(this, 3));
		chbRememberCard.setOnClickListener(new TicketPaymentClickListener2(this, 4));
		rlPay.setOnClickListener(new TicketPaymentClickListener2(this, 5));
		llCardAction.setOnClickListener(new TicketPaymentClickListener2(this, 6));

		setupPassengerAdapters(appContext.getSettings().getPassengerNames().getNames());

		etUserName.addTextChangedListener(new TicketFieldWatcher(this, 2));
		etUserSurname.addTextChangedListener(new TicketFieldWatcher(this, 3));
		etUserEmail.addTextChangedListener(new TicketFieldWatcher(this, 0));
		etUserPhone.addTextChangedListener(new TicketFieldWatcher(this, 1));

		btnClearName.setOnClickListener(new TicketPaymentClickListener(this, 1));
		btnClearSurname.setOnClickListener(new TicketPaymentClickListener(this, 2));
		btnClearEmail.setOnClickListener(new TicketPaymentClickListener(this, 3));
		btnClearPhone.setOnClickListener(new TicketPaymentClickListener(this, 4));

		etUserName.setOnFocusChangeListener(new TicketPaymentFocusListener(this, 0));
		etUserSurname.setOnFocusChangeListener(new TicketPaymentFocusListener(this, 1));
		etUserEmail.setOnFocusChangeListener(new TicketAutoCompleteFocusListener(this, 0));
		etUserPhone.setOnFocusChangeListener(new TicketAutoCompleteFocusListener(this, 1));

		etUserEmail.setOnEditorActionListener(new EditorActionListener(this, 3));

		rootHeader.setOnClickListener(new TicketPaymentClickListener2(this, 0));

		// When the activity was started by a gateway return URL, the result is handled and payment
		// types are not requested.
		if (getIntent().getData() != null && getIntent().getDataString().contains(getReturnScheme())) {
			handlePaymentResult(getIntent());
			return;
		}

		// The pay button stays disabled until TASK_GET_PAYMENT_TYPES succeeds and re-enables it.
		if (paymentTypes.isEmpty()) {
			setPayEnabled(false);
			requestPaymentTypes();
		}
	}

	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The 3DS challenge returns through its own host and is not a payment result
		if (intent != null) {
			Uri data = intent.getData();
			if (data != null && "challenge".equals(data.getHost())) {
				setIntent(intent);
				return;
			}
		}

		// handlePaymentResult does nothing for intents without data.
		handlePaymentResult(intent);
	}

	/**
	 * Runs after onCreate, so the views already exist. The dialog fragments are looked up under
	 * the keys onSaveInstanceState wrote, and the restored waiting dialog gets its width and its
	 * custom-tab wording back.
	 */
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		FragmentManager fm = getSupportFragmentManager();
		paymentDialog = (WaitingForPaymentDialog) fm.getFragment(savedInstanceState, "PaymentProcessingDialog");
		currentDialog = (eu.inmite.android.lib.dialogs.b) fm.getFragment(savedInstanceState, "dialogResponse");
		paymentInCustomTabs = savedInstanceState.getBoolean(paymentInCustomTabsKey);
		lastPaymentUrl = savedInstanceState.getString(lastPaymentUrlKey);
		if (paymentDialog != null) {
			if (dialogMinWidth > 0) {
				paymentDialog.contentView.setMinimumWidth(dialogMinWidth);
			}
			paymentDialog.updateStatusText(paymentInCustomTabs);
			paymentDialog.setContinueMode(paymentInCustomTabs);
		}

		final SavedState savedState = savedInstanceState.getParcelable("TicketPaymentActivity");

		// Field restoration is posted to each field's message queue, so it runs after this method
		// returns instead of within the current restore pass.
		etUserName.post(new TicketPaymentRestoreRunnable(this, savedState, savedInstanceState));
		etUserSurname.post(new SurnameFillRunnable(this, savedState, savedInstanceState));
		etUserEmail.post(new EmailFillRunnable(this, savedState, savedInstanceState));
		etUserPhone.post(new PhoneFillRunnable(this, savedState, savedInstanceState));
	}

	/**
	 * Dialog fragments are saved only while they are added. SavedState carries the field texts,
	 * orientation, payment types, selection and card flags.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (paymentDialog != null && paymentDialog.isAdded()) {
			getSupportFragmentManager().putFragment(outState, "PaymentProcessingDialog", paymentDialog);
		}
		if (currentDialog != null && currentDialog.isAdded()) {
			getSupportFragmentManager().putFragment(outState, "dialogResponse", currentDialog);
		}
		outState.putParcelable("TicketPaymentActivity", new SavedState(isFromAutoFill,
				etUserName.getText().toString(), etUserSurname.getText().toString(), etUserEmail.getText().toString(),
				etUserPhone.getText().toString(), dialogMinWidth, orientation, paymentTypes, chosenPaymentType,
				cardRemembered, chosenCardAction, llOtherPayments.getVisibility() == View.VISIBLE, oneClickAlertDialogShown));
		outState.putBoolean("IS_FROM_AUTOFILL", isFromAutoFill);
		outState.putBoolean(paymentInCustomTabsKey, paymentInCustomTabs);
		outState.putString(lastPaymentUrlKey, lastPaymentUrl);
	}

	/**
	 * Rebuilds the conditions URL: language "sk" gives "s" and any other gives "e", so the URL
	 * ends in "spcp.s.html" or "spcp.e.html". With the waiting dialog shown, it checks the payment
	 * unless the user just returned from the browser or a rotation happened; otherwise it
	 * re-enables the dialog buttons.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		String lang = BaseTaskHost.instance.getLanguageCode().equals("sk") ? "s" : "e";
		conditionsUrl = CrwsBase.CrwsRequest.getServerUrlResourcesForChange() + "content/conditions/spcp." + lang + ".html";

		if (paymentDialog != null && paymentDialog.isAdded()) {
			if (!returnedFromBrowser && resumeCheckEnabled) {
				checkPaymentStatus(true, false);
			} else {
				paymentDialog.getActiveButton().setEnabled(true);
				paymentDialog.getActiveButton().setTextColor(getResources().getColor(CustomApplication.getDialogButtonColor()));
				paymentDialog.stopPaymentView.setEnabled(true);
				paymentDialog.stopPaymentView.setTextColor(getResources().getColor(CustomApplication.getDialogButtonColor()));
			}
		}
		// Both flags are single-use and are reset after each resume.
		resumeCheckEnabled = true;
		returnedFromBrowser = false;
	}

	/**
	 * Saves the typed email as the settings tag, which prefillFromProfile later matches against
	 * saved names. An empty field leaves the previous tag in place.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		if (etUserEmail.getText().toString().length() != 0) {
			appContext.getSettings().setTag(etUserEmail.getText().toString());
		}
	}

	/**
	 * Unbinds Custom Tabs only when the bind succeeded, drops the client and session, and lets
	 * ThreeDSUtils clean up before the superclass teardown.
	 */
	@Override
	public final void onDestroy() {
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		customTabsClient = null;
		customTabsSession = null;
		ThreeDSUtils.cleanup(this);
		super.onDestroy();
	}

	/**
	 * Request 9802 is handled only on RESULT_OK: it refreshes the header, re-enables autofill,
	 * prefills with firstTime true and reloads the types. 9803 refreshes and reloads regardless of
	 * the result. 9804 is the request code passed to AutoResolveHelper for Google Pay.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 9802:
				if (resultCode == RESULT_OK) {
					updateUserInfo();
					isFromAutoFill = true;
					prefillFromProfile(true);
					requestPaymentTypes();
				}
				break;
			case 9803:
				updateUserInfo();
				requestPaymentTypes();
				break;
			case 9804:
				if (resultCode == RESULT_OK) {
					PaymentData paymentData = PaymentData.getFromIntent(data);
					if (paymentData != null) {
						String paymentDataString = paymentData.toJson();
						if (paymentProgressDialog != null) {
							paymentProgressDialog.waitingText.setText(R.string.payment_dialog_payment_in_progress);
							paymentProgressDialog.descriptionText.setVisibility(View.VISIBLE);
						}
						try {
							// The token is read from paymentMethodData.tokenizationData.token. The
							// follow-up runnable then runs off the main thread on the AsyncTask
							// executor.
							JSONObject dataJSON = new JSONObject(paymentDataString);
							googlePayToken = dataJSON.getJSONObject("paymentMethodData")
									.getJSONObject("tokenizationData")
									.getString("token");
							AsyncTask.execute(new TicketPaymentRunnable(this, 0));
						} catch (Exception e) {
							// A parse failure is only reported; the progress dialog stays as it
							// is.
							CommonUtils.reportErrorWithCause("TicketPaymentActivity", "Failed to parse Google payment data.", e);
						}
					} else {
						cancelPayment();
					}
				} else {
					// Only a cancel or an AutoResolveHelper error leads to cancelPayment; any
					// other result code does nothing.
					switch (resultCode) {
						case RESULT_CANCELED:
							//The user canceled the operation.
							cancelPayment();
							break;
						case AutoResolveHelper.RESULT_ERROR:
							Objects.toString(AutoResolveHelper.getStatusFromIntent(data));
							cancelPayment();
							break;
					}
				}
				break;
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.ticket_payment_activity_menu, menu);

		return true;
	}

	/**
	 * Clears and saves the saved passenger names, then rebuilds the adapters so the dropdowns
	 * reflect the empty list.
	 */
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.clear_names) {
			SessionPrefs settings = appContext.getSettings();
			settings.passengerNameGroup.clearNames();
			settings.save();
			setupPassengerAdapters(appContext.getSettings().getPassengerNames().getNames());
			makeToastWithResId(this, R.string.passengers_saved_names_cleared, Toast.LENGTH_LONG).show();
			appContext.analyticsTracker.logAction("Payment", "Payment", "OnTap:Action", "RemoveSavedNames");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reads the gateway's return URL. An errCode of "0" is success, 4306 goes down the success
	 * path with purchaseSuccess false, and 4309 starts a status check; any other code shows the
	 * failure dialog with exceptionMessage.
	 */
	public final void handlePaymentResult(Intent resultIntent) {
		boolean purchaseSuccess = false;
		String ticketId = "";
		boolean isDuplicate;

		if (resultIntent.getData() != null) {
			returnedFromBrowser = true;
			purchaseSuccess = resultIntent.getData().getQueryParameter("errCode").equals("0");
			isDuplicate = Integer.valueOf(resultIntent.getData().getQueryParameter("errCode")) == 4306;
			final int alreadyProcessingPayment = 4309;

			if (purchaseSuccess || isDuplicate) {
				String email;

				// ticketId is cut at the first "|": "T123|abc" gives "T123", and a value without
				// "|" is used whole.
				if (resultIntent.getData().getQueryParameter("ticketId") != null) {
					if (resultIntent.getData().getQueryParameter("ticketId").indexOf("|") != -1) {
						ticketId = resultIntent.getData().getQueryParameter("ticketId").substring(0, resultIntent.getData().getQueryParameter("ticketId").indexOf("|"));
					} else {
						ticketId = resultIntent.getData().getQueryParameter("ticketId");
					}
				}
				email = resultIntent.getData().getQueryParameter("email");

				// If the returned basket equals the one stored last time, the already-successful
				// dialog is shown instead. The basket is stored right after, so a second return
				// for the same basket takes this branch.
				if (appContext.getSettings().serverUrlAlt != null && appContext.getSettings().serverUrlAlt.equals(resultIntent.getData().getQueryParameter("basket"))) {
					resetPaymentState();
					Bundle args = new Bundle();
					args.putString("ticketId", ticketId);
					PaymentAlreadySuccessfulDialog newDialog = new PaymentAlreadySuccessfulDialog();
					newDialog.setArguments(args);
					newDialog.setCancelable(false);
					currentDialog = newDialog;
					newDialog.show(getSupportFragmentManager(), "PaymentAlreadySuccessfulDialog");
				} else {
					resetPaymentState();
					// A missing or empty email in the URL falls back to the email field's text.
					if ((email == null) || email.length() == 0) {
						if (etUserEmail.getText() != null) {
							email = etUserEmail.getText().toString();
						} else {
							email = "";
						}
					}
					currentDialog = PaymentSuccessDialog.newInstance(email, ticketId, purchaseSuccess);
					currentDialog.show(getSupportFragmentManager(), "PaymentSuccessDialog");
				}
				SessionPrefs settings = appContext.getSettings();
				settings.serverUrlAlt = resultIntent.getData().getQueryParameter("basket");
				settings.save();
				appContext.analyticsTracker.logAction("Payment", "Payment", "OnPaymentFinish", "FinishPayment");
			} else if (Integer.valueOf(resultIntent.getData().getQueryParameter("errCode")) == alreadyProcessingPayment) {
				checkPaymentStatus(true, true);
			} else {
				resetPaymentState();
				int errorCode = Integer.valueOf(resultIntent.getData().getQueryParameter("errCode"));

				final String errorMessage = resultIntent.getData().getQueryParameter("exceptionMessage");
				currentDialog = PaymentFailureDialog.newInstance(errorCode, ticket, errorMessage, false);
				currentDialog.show(getSupportFragmentManager(), "PaymentFailureDialog");
			}
		}
	}

	/**
	 * Draws the theme's homeAsUpIndicator into a bitmap for the custom tab close button. A
	 * drawable without an intrinsic size gets 24dp, which is 72 px at density 3. When the theme
	 * has no such drawable, this returns null.
	 */
	public final Bitmap getHomeIconBitmap() {
		TypedArray ta = getTheme().obtainStyledAttributes(new int[]{R.attr.homeAsUpIndicator});
		android.graphics.drawable.Drawable drawable = ta.getDrawable(0);
		ta.recycle();

		if (drawable == null) {
			return null;
		}

		int iconSize = (int) (24 * getResources().getDisplayMetrics().density);
		Bitmap bitmap = Bitmap.createBitmap(
				drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : iconSize,
				drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : iconSize,
				Bitmap.Config.ARGB_8888
		);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * The line height is the padding of a dropdown row plus the bounds height of "I" drawn with
	 * the row's typeface and text size. It is cached in the static field after the first call. The
	 * method returns maxHeight when itemCount × lineHeight × 2 exceeds it, and 0 otherwise. With a
	 * line height of 40 and 5 items, it compares against 400.
	 */
	public final int getDropdownMaxHeight(int itemCount) {
		int availableHeight = new Rect().bottom - getActionBarHeight();
		int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		int maxHeight = availableHeight - (statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : 0) * 2;
		if (cachedLineHeight == 0) {
			TextView itemView = (TextView) ((RelativeLayout) LayoutInflater.from(this)
					.inflate(R.layout.my_simple_dropdown_item_1line, null, false)).findViewById(R.id.name_birthdate);
			Rect bounds = new Rect();
			Paint paint = new Paint();
			paint.setTypeface(itemView.getTypeface());
			paint.setAntiAlias(true);
			paint.setTextSize(itemView.getTextSize());
			paint.getTextBounds("I", 0, 1, bounds);
			cachedLineHeight = itemView.getPaddingTop() + (itemView.getPaddingBottom() + bounds.height());
		}
		if (maxHeight < itemCount * cachedLineHeight * 2) {
			return maxHeight;
		}
		return 0;
	}

	/**
	 * Opens the gateway page in a styled custom tab; the session may be null when the service
	 * never connected. If anything throws, the URL opens through ACTION_VIEW in an external
	 * browser and the dialog is switched to browser wording.
	 */
	public final void openPaymentUrl(String url) {
		lastPaymentUrl = url;
		try {
			CustomTabColorSchemeParams tabColorParams = new CustomTabColorSchemeParams.Builder()
					.setToolbarColor(ContextCompat.getColor(this, R.color.primary_normal))
					.setSecondaryToolbarColor(ContextCompat.getColor(this, R.color.text_primary_color_dark))
					.build();

			CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder(customTabsSession)
					.setDefaultColorSchemeParams(tabColorParams)
					.setEphemeralBrowsingEnabled(false)
					.setStartAnimations(this, R.anim.anim_slide_in_right, R.anim.anim_slide_out_left)
					.setExitAnimations(this, R.anim.anim_slide_in_left, R.anim.anim_slide_out_right)
					.setBackgroundInteractionEnabled(false)
					.setInstantAppsEnabled(false)
					.setUrlBarHidingEnabled(false)
					.setShareState(CustomTabsIntent.SHARE_STATE_OFF)
					.setBookmarksButtonEnabled(false)
					.setDownloadButtonEnabled(false)
					.setShowTitle(true);

			Bitmap homeIconBitmap = getHomeIconBitmap();
			if (homeIconBitmap != null) {
				intentBuilder.setCloseButtonIcon(homeIconBitmap);
			}

			CustomTabsIntent customTabsIntent = intentBuilder.build();
			customTabsIntent.intent.putExtra(Browser.EXTRA_APPLICATION_ID, appContext.context.getPackageName());

			// The flag and dialog mode are set before launching so that the dialog already shows
			// the gateway wording when the user comes back.
			paymentInCustomTabs = true;
			if (paymentDialog != null) {
				paymentDialog.updateStatusText(true);
			}
			if (paymentDialog != null) {
				paymentDialog.setContinueMode(true);
			}
			customTabsIntent.launchUrl(this, Uri.parse(url));
			appContext.analyticsTracker.logAction("Payment", "Payment", "OnTap:Action", "OpenPaymentGatewayCustomTabs");
		} catch (Exception ex) {
			CommonUtils.reportErrorWithCause("TicketPaymentActivity", "Failed to trigger payment in custom tabs.", ex);
			lastPaymentUrl = url;
			paymentInCustomTabs = false;
			if (paymentDialog != null) {
				paymentDialog.updateStatusText(false);
			}
			if (paymentDialog != null) {
				paymentDialog.setContinueMode(false);
			}
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			i.putExtra(Browser.EXTRA_APPLICATION_ID, appContext.context.getPackageName());
			appContext.analyticsTracker.logAction("Payment", "Payment", "OnTap:Action", "OpenPaymentGatewayExternalBrowser");
			startActivity(i);
		}
	}

	/**
	 * Cancels only the start, check and stop tasks. Finish, init, process and payment-type tasks
	 * keep running.
	 */
	public final void cancelPendingTasks() {
		getTaskFragment().cancelTask("TASK_PAYMENT_START", null);
		getTaskFragment().cancelTask("TASK_PAYMENT_CHECK", null);
		getTaskFragment().cancelTask("TASK_PAYMENT_STOP", null);
	}

	/**
	 * Cancels the outstanding tasks, disables the dialog buttons while "cancelling" is shown and
	 * starts TASK_PAYMENT_STOP. The stop result re-enables the buttons.
	 */
	public final void cancelPayment() {
		cancelPendingTasks();

		if (paymentDialog != null) {
			paymentDialog.setContinueMode(false);
			paymentDialog.statusText.setText(getResources().getString(R.string.payment_dialog_cancelling));
			paymentDialog.getActiveButton().setEnabled(false);
			paymentDialog.getActiveButton().setTextColor(getResources().getColor(R.color.primary_normal_disabled));
			paymentDialog.stopPaymentView.setEnabled(false);
			paymentDialog.stopPaymentView.setTextColor(getResources().getColor(R.color.primary_normal_disabled));
		}

		if (paymentProgressDialog != null) {
			paymentProgressDialog.waitingText.setText(getResources().getString(R.string.payment_dialog_cancelling));
			paymentProgressDialog.descriptionText.setVisibility(View.GONE);
		}

		EswsPayment.EswsPaymentStopParam param = new EswsPayment.EswsPaymentStopParam(basketId);
		getTaskFragment().executeTask("TASK_PAYMENT_STOP", param, null, true, null);
		appContext.analyticsTracker.logAction("Payment", "Payment", "OnTap:Action", "CancelPayment");

	}

	/**
	 * Inflates one button for a type or a pair of types and passes the current chosenPaymentType
	 * along with them. The shared Picasso loader is created on first use with an OkHttp
	 * downloader.
	 */
	public final void addPaymentButton(LinearLayout container, EswsPayment.EswsPaymentTypeInfo paymentType, EswsPayment.EswsPaymentTypeInfo paymentSubType) {
		PaymentButtonView paymentButton = (PaymentButtonView) getLayoutInflater().inflate(R.layout.payment_button_view, container, false);
		EswsPayment.EswsPaymentTypeInfo paymentTypeInfo = chosenPaymentType;
		if (imageLoader == null) {
			OkHttpClient httpClient = new OkHttpClient();
			okhttp3.Call.Factory downloader = httpClient;
			Picasso.Builder loaderBuilder = new Picasso.Builder(getApplicationContext());
			loaderBuilder.downloader(new TaggedAdapter2(downloader, 6));
			imageLoader = loaderBuilder.build();
		}
		paymentButton.setParam(paymentType, paymentSubType, paymentTypeInfo, imageLoader, new TaggedAdapter2(this, 7));
		container.addView(paymentButton);
	}

	/**
	 * When this is the task root, back opens the main screen. When launched with
	 * launchedFromDtpKey, it returns to main. Otherwise it brings an existing
	 * TicketSummaryActivity to the top by clearing the activities above it.
	 */
	public final void navigateBack() {
		if (isTaskRoot()) {
			startActivity(MainActivity.navigationIntent(BaseTaskHost.instance.context));
		} else if (getIntent().getBooleanExtra(launchedFromDtpKey, false)) {
			app.ui.AppUtils.returnToMain(this, this);
		} else {
			Intent intent = new Intent(appContext.context, TicketSummaryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	@Override
	public final String getScreenName() {
		return "Payment";
	}

	/**
	 * Only the error ids 4112, 4113 and 4114 reopen the keyboard on the email field; these are the
	 * same ids that TASK_PAYMENT_START shows in ErrorFlagDialog2.
	 */
	@Override
	public final void onSelected(int errorId) {
		if (errorId != 4114 && errorId != 4113 && errorId != 4112) {
			return;
		}
		ViewHelpers.showKeyboard(etUserEmail, this);
	}

	/**
	 * Single handler for every task; each branch is chosen by the id string passed to executeTask.
	 */
	@Override
	public final void onTaskCompleted(String taskId, TaskResult result, Bundle taskState) {
		if (taskId.equals("TASK_PAYMENT_START")) {
			// Clearing the stop flag here lets a later finishPaymentAfter3ds go ahead.
			ThreeDSUtils.isPaymentStopped = false;
			boolean isSuccess = result.isValidResult();

			if (result.isValidResult()) {
				EswsPayment.EswsPaymentStart2Result result0 = (EswsPayment.EswsPaymentStart2Result) result;
				// A valid result without info still counts as a failure.
				isSuccess = result0.getInfo() != null;

				if (result0.getInfo() != null) {
					// Branch order: immediate finish, then a gateway URL, then Google Pay, then
					// one-click. Anything else is treated as a failure.
					if (result0.getInfo().isImmediatePaymentFinish()) {
						EswsPayment.EswsPaymentFinished2Param param = new EswsPayment.EswsPaymentFinished2Param(basketId, "");
						getTaskFragment().executeTask("TASK_PAYMENT_FINISH", param, null, true, null);

					} else if (result0.getInfo().getPaymentUrl() != null && !result0.getInfo().getPaymentUrl().isEmpty()) {
						openPaymentUrl(result0.getInfo().getPaymentUrl());

					} else if (result0.getInfo().getGooglePayInfoParsed() != null) {
						EswsPayment.EswsPaymentStart2Info googlePay = result0.getInfo();
						// Currency 0 maps to CZK and 1 to EUR; any other value sends "none".
						String googlePayCode = currency == 0 ? "CZK" : currency == 1 ? "EUR" : "none";
						EswsPayment.googlePayInfo googlePayInfoParsed = googlePay.getGooglePayInfoParsed();
						JSONObject googlePayInfo;
						try {
							googlePayInfo = new JSONObject()
									.put("apiVersion", googlePayInfoParsed.getApiVersion())
									.put("apiVersionMinor", googlePayInfoParsed.getApiVersionMinor());
							googlePayInfo.put("allowedPaymentMethods", new JSONArray().put(GooglePayJson.buildPaymentMethodJson(googlePayInfoParsed)));
							googlePayInfo.put("transactionInfo", GooglePayJson.buildTransactionInfoJson(googlePay, googlePayCode));
							googlePayInfo.put("merchantInfo", new JSONObject().put("merchantName", googlePayInfoParsed.getMerchantName()));
						} catch (JSONException e) {
							googlePayInfo = null;
						}

						// Production is the default; only the environment string "TEST" switches
						// to the test environment.
						int googlePayEnv = WalletConstants.ENVIRONMENT_PRODUCTION;
						if (googlePay.getGooglePayInfoParsed().getEnvironment().equals("TEST")) {
							googlePayEnv = WalletConstants.ENVIRONMENT_TEST;
						}

						paymentsClient =
								Wallet.getPaymentsClient(
										this,
										new Wallet.WalletOptions.Builder()
												.setEnvironment(googlePayEnv)
												.build());
						if (googlePayInfo != null) {
							PaymentDataRequest gPayRequest = PaymentDataRequest.fromJson(googlePayInfo.toString());
							// The sheet's result returns to onActivityResult with request code
							// 9804.
							AutoResolveHelper.resolveTask(paymentsClient.loadPaymentData(gPayRequest), this, 9804);
						}
					} else if (chosenPaymentType != null && chosenPaymentType.isOneClick()) {
						AsyncTask.execute(new TicketPaymentRunnable(this, 2));
					} else {
						isSuccess = false;
					}
				}
			}
			// Failure handling: dismiss both progress dialogs, then pick one dialog. Ids 4112 to
			// 4114 open ErrorFlagDialog2, -3 opens the generic task error, and everything else
			// resets state and shows the failure dialog.
			if (!isSuccess) {

				if (paymentDialog != null) {
					paymentDialog.dismiss();
				}
				if (paymentProgressDialog != null) {
					paymentProgressDialog.dismiss();
				}

				boolean isDisplayedInDialog = (result.getError().getId() == 4114 || result.getError().getId() == 4113 || result.getError().getId() == 4112);
				boolean showDialog = result.getError().getId() == -3;
				if (isDisplayedInDialog) {
					ErrorFlagDialog2 fragmentDialog = new ErrorFlagDialog2();
					Bundle bun = new Bundle();
					bun.putInt(ErrorFlagDialog2.KEY_ERROR_FLAGS, result.getError().getId());
					String message = result.getError().getMsg(appContext).toString();
					bun.putString(ErrorFlagDialog2.KEY_ERROR_MESSAGE, message);
					fragmentDialog.setArguments(bun);
					fragmentDialog.show(getSupportFragmentManager(), ErrorFlagDialog2.TAG_CLASS_DIALOG);
				} else if (showDialog) {
					dialogManager.showTaskError(appContext, result, false, CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
				} else {
					int errorCode = result.getError().getId();
					resetPaymentState();
					currentDialog = PaymentFailureDialog.newInstance(errorCode, null, result.getError().getMsg(appContext).toString(), true);
					currentDialog.show(getSupportFragmentManager(), "PaymentFailureDialog");
				}
			}
		} else if (taskId.equals("TASK_PAYMENT_CHECK")) {
			final String finishInBrowserString = getResources().getString(R.string.payment_dialog_finish_in_browser);
			final String finishInGatewayString = getResources().getString(R.string.payment_dialog_finish_in_payment_gateway);
			final String checkingPaymentString = getResources().getString(R.string.payment_dialog_check_payment_in_payment);
			final String paymentProcessingString = getResources().getString(R.string.payment_dialog_payment_in_progress);

			// Before looking at the result, the waiting dialog's text and buttons are restored.
			// In-payment checks show "checking", a remembered card with action 2 shows "in
			// progress", and otherwise the gateway or browser wording is shown.
			if (paymentDialog != null) {
				String statusText;
				if (taskState.getBoolean("checkPaymentInPayment")) {
					statusText = checkingPaymentString;
				} else if (chosenPaymentType.isPaymentByCard() && cardRemembered && chosenCardAction == 2) {
					statusText = paymentProcessingString;
				} else {
					statusText = paymentInCustomTabs ? finishInGatewayString : finishInBrowserString;
				}
				paymentDialog.statusText.setText(statusText);
				paymentDialog.getActiveButton().setEnabled(true);
				paymentDialog.getActiveButton().setTextColor(getResources().getColor(CustomApplication.getDialogButtonColor()));
				paymentDialog.stopPaymentView.setEnabled(true);
				paymentDialog.stopPaymentView.setTextColor(getResources().getColor(CustomApplication.getDialogButtonColor()));
			}

			if (result.isValidResult()) {
				EswsPayment.EswsPaymentCheckResult checkPaymentResult = (EswsPayment.EswsPaymentCheckResult) result;

				// If a success dialog is already visible, it receives the ticket id and email
				// status instead of a second dialog being opened.
				if (currentDialog != null && currentDialog instanceof PaymentSuccessDialog && currentDialog.isVisible()) {
					PaymentSuccessDialog successDialog = (PaymentSuccessDialog) currentDialog;

					String email = "";
					String ticketId = "";

					if (etUserEmail.getText() != null) {
						email = etUserEmail.getText().toString();
					}

					// Only the first ticket's id is shown; with no tickets, the id stays "".
					if (!checkPaymentResult.getInfo().getTickets().isEmpty()) {
						ticketId = ((EswsBasket.EswsBasketTicketsInfo) checkPaymentResult.getInfo().getTickets().get(0)).getId();
					}
					if (successDialog.getActivity() != null) {
						if (successDialog.isAdded() && successDialog.contentView != null) {
							successDialog.ticketId = ticketId;
							successDialog.showEmailStatus(email, true);
						}
					}
				} else {
					resetPaymentState();
					String email = "";
					String ticketId = "";

					if (etUserEmail.getText() != null) {
						email = etUserEmail.getText().toString();
					}

					if (!checkPaymentResult.getInfo().getTickets().isEmpty()) {
						ticketId = ((EswsBasket.EswsBasketTicketsInfo) checkPaymentResult.getInfo().getTickets().get(0)).getId();
					}
					currentDialog = PaymentSuccessDialog.newInstance(email, ticketId, true);
					currentDialog.show(getSupportFragmentManager(), "PaymentSuccessDialog");
				}
			} else {
				int error = result.getError().getId();
				final int alreadyProcessingPayment = 4309;
				final int autoRegistrationError = 4308;

				// An in-payment check that gets alreadyProcessingPayment retries after 5 seconds
				// through the handler, so resetPaymentState can cancel the retry.
				if (taskState.getBoolean("checkPaymentInPayment") && error == alreadyProcessingPayment) {
					final Runnable delayedCheckPaymentRunnable = new TicketPaymentRunnable(this, 1);
					// Delay the check by 5 seconds
					handler.postDelayed(delayedCheckPaymentRunnable, 5000);
				} else if (taskState.getBoolean("autoCheck") && (error == alreadyProcessingPayment || error == autoRegistrationError)) {
					return;
				} else if (error == -3) {
					PaymentConnectionFailedDialog.newInstance().show(getSupportFragmentManager(), "PaymentSuccessDialog");
				} else if (error == 4306) {
					resetPaymentState();
					String email = "";
					if (etUserEmail.getText() != null) {
						email = etUserEmail.getText().toString();
					}
					currentDialog = PaymentSuccessDialog.newInstance(email, "", false);
					currentDialog.show(getSupportFragmentManager(), "PaymentSuccessDialog");
				} else {
					// For other errors, the waiting dialog and the previous result dialog are
					// closed before the failure dialog opens.
					if (paymentDialog != null && error != alreadyProcessingPayment && error != autoRegistrationError) {
						paymentDialog.dismiss();
					}

					if (currentDialog != null) {
						currentDialog.dismiss();
					}

					currentDialog = PaymentFailureDialog.newInstance(error, null, result.getError().getMsg(appContext).toString(), false);
					currentDialog.show(getSupportFragmentManager(), "PaymentFailureDialog");
				}
			}
		} else if (taskId.equals("TASK_PAYMENT_STOP")) {
			// Once a stop completes, finishPaymentAfter3ds returns early until the next start
			// result arrives.
			ThreeDSUtils.isPaymentStopped = true;
			if (paymentDialog != null) {
				final String finishInBrowserString = getResources().getString(R.string.payment_dialog_finish_in_browser);
				final String paymentProcessingString = getResources().getString(R.string.payment_dialog_payment_in_progress);
				String statusText;
				if (cardRemembered && chosenCardAction == 2) {
					statusText = paymentProcessingString;
				} else {
					statusText = finishInBrowserString;
				}
				paymentDialog.statusText.setText(statusText);
				paymentDialog.getActiveButton().setEnabled(true);
				paymentDialog.getActiveButton().setTextColor(getResources().getColor(CustomApplication.getDialogButtonColor()));
				paymentDialog.stopPaymentView.setEnabled(true);
				paymentDialog.stopPaymentView.setTextColor(getResources().getColor(CustomApplication.getDialogButtonColor()));
			}
			// A valid stop result still shows the success dialog, with the first ticket id if
			// there is one.
			if (result.isValidResult()) {
				EswsPayment.EswsPaymentStopResult stopPaymentResult = (EswsPayment.EswsPaymentStopResult) result;
				resetPaymentState();
				String email = "";
				String ticketId = "";

				if (etUserEmail.getText() != null) {
					email = etUserEmail.getText().toString();
				}

				if (stopPaymentResult.getInfo().getTickets().size() != 0) {
					ticketId = ((EswsBasket.EswsBasketTicketsInfo) stopPaymentResult.getInfo().getTickets().get(0)).getId();
				}
				currentDialog = PaymentSuccessDialog.newInstance(email, ticketId, true);
				currentDialog.show(getSupportFragmentManager(), "PaymentSuccessDialog");
			} else {
				int error = result.getError().getId();
				if (error == -3) {
					// On a connection error, an open Google Pay progress dialog is only dismissed;
					// otherwise the connection-failed dialog is shown.
					if (paymentProgressDialog != null) {
						paymentProgressDialog.dismiss();
					} else {
						PaymentConnectionFailedDialog.newInstance().show(getSupportFragmentManager(), "PaymentSuccessDialog");
					}
				} else if (error == 4306) {
					resetPaymentState();
					String email = "";
					if (etUserEmail.getText() != null) {
						email = etUserEmail.getText().toString();
					}
					currentDialog = PaymentSuccessDialog.newInstance(email, "", false);
					currentDialog.show(getSupportFragmentManager(), "PaymentSuccessDialog");
				} else {
					resetPaymentState();
					currentDialog = PaymentFailureDialog.newInstance(error, null, result.getError().getMsg(appContext).toString(), false);
					currentDialog.show(getSupportFragmentManager(), "PaymentFailureDialog");
				}
			}
		} else if (taskId.equals("TASK_PAYMENT_FINISH")) {
			if (!result.isValidResult()) {
				int error = result.getError().getId();
				// With the Google Pay progress dialog open, a connection error shows the
				// possibly-successful dialog; without it, the connection-failed dialog appears.
				if (error == -3) {
					if (paymentProgressDialog != null) {
						paymentProgressDialog.dismiss();
						PaymentPossiblySuccessfulDialog newDialog = new PaymentPossiblySuccessfulDialog();
						newDialog.show(getSupportFragmentManager(), "PaymentPossiblySuccessfulDialog");
					} else {
						PaymentConnectionFailedDialog.newInstance().show(getSupportFragmentManager(), "PaymentSuccessDialog");
					}
				} else if (error == 4306) {
					resetPaymentState();
					String email = "";
					if (etUserEmail.getText() != null) {
						email = etUserEmail.getText().toString();
					}
					currentDialog = PaymentSuccessDialog.newInstance(email, "", false);
					currentDialog.show(getSupportFragmentManager(), "PaymentSuccessDialog");
				} else if (error == 4309) {
					checkPaymentStatus(true, true);

				} else {
					resetPaymentState();
					currentDialog = PaymentFailureDialog.newInstance(error, null, result.getError().getMsg(appContext).toString(), false);
					currentDialog.show(getSupportFragmentManager(), "PaymentFailureDialog");
				}
			} else {
				EswsPayment.EswsPaymentFinished2Result finishPaymentResult = (EswsPayment.EswsPaymentFinished2Result) result;
				// A valid finish result with no tickets shows no dialog at all.
				if (finishPaymentResult.getInfo() != null && !finishPaymentResult.getInfo().getTickets().isEmpty()) {
					resetPaymentState();
					String email = "";
					String ticketId = "";

					if (etUserEmail.getText() != null) {
						email = etUserEmail.getText().toString();
					}

					if (!finishPaymentResult.getInfo().getTickets().isEmpty()) {
						ticketId = ((EswsBasket.EswsBasketTicketsInfo) finishPaymentResult.getInfo().getTickets().get(0)).getId();
					}
					currentDialog = PaymentSuccessDialog.newInstance(email, ticketId, true);
					currentDialog.show(getSupportFragmentManager(), "PaymentSuccessDialog");
				}
			}
		} else if (taskId.equals("TASK_GET_PAYMENT_TYPES")) {
			if (result.isValidResult()) {
				EswsPayment.EswsGetPaymentTypes2Result result0 = (EswsPayment.EswsGetPaymentTypes2Result) result;
				// The server list is copied so later code can use a list of its own type.
				paymentTypes = new ArrayList<>(result0.getInfo().getPaymentTypes());
				cardRemembered = result0.getInfo().isOneClickAvailable();

				if (!paymentTypes.isEmpty()) {
					llTwoMostUsedPayments.setVisibility(View.VISIBLE);
					if (paymentTypes.size() > 2) {
						tvShowOtherPayments.setVisibility(View.VISIBLE);
					}
					updatePaymentButtons(true);
				} else {
					final String errorTitle = getString(R.string.error_dialog_title);
					Bundle args = new Bundle();
					args.putString(NoPaymentTypesDialog.TITLE_KEY, errorTitle);
					NoPaymentTypesDialog dialog2 = new NoPaymentTypesDialog();
					dialog2.setArguments(args);
					dialog2.setCancelable(false);
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.add(dialog2, NoPaymentTypesDialog.TAG);
					fragmentTransaction.commitAllowingStateLoss();
				}
				// Pay is enabled after any valid types result, empty or not.
				setPayEnabled(true);
			} else {
				// A failed reload keeps the earlier types and shows the dialog only when none were
				// ever loaded; the pay button stays disabled.
				if (paymentTypes.isEmpty()) {
					final String errorTitle = getString(R.string.error_dialog_title);
					Bundle args = new Bundle();
					args.putString(NoPaymentTypesDialog.TITLE_KEY, errorTitle);
					NoPaymentTypesDialog dialog2 = new NoPaymentTypesDialog();
					dialog2.setArguments(args);
					dialog2.setCancelable(false);
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.add(dialog2, NoPaymentTypesDialog.TAG);
					fragmentTransaction.commitAllowingStateLoss();
				}
			}
		} else if (taskId.equals("TASK_PAYMENT_INIT")) {
			if (result.isValidResult()) {
				EswsPaymentEapi19.EswsPaymentInitResult result0 = (EswsPaymentEapi19.EswsPaymentInitResult) result;

				// A 3DS transaction exists only when the server sent a fingerprint request.
				// Without one, the fingerprint data stays null and TASK_PAYMENT_PROCESS still
				// runs.
				Transaction transaction = result0.getDeviceFingerprintRequest() != null ? ThreeDSUtils.authenticate(result0.getDeviceFingerprintRequest().getSdkFingerprintData()) : null;
				threeDsTransaction = transaction;
				EswsPaymentEapi19.FingerprintData fingerprintData = null;

				if (transaction != null) {
					// Show progress while fingerprint is generated.
					transaction.getProgressView(this).showProgress();
					fingerprintData = ThreeDSUtils.getFingerprintForEshop(threeDsTransaction.getAuthenticationRequestParameters(), 5);
				}
				EswsPaymentEapi19.EswsPaymentProcessParam param = new EswsPaymentEapi19.EswsPaymentProcessParam(basketId, fingerprintData);

				if (paymentDialog != null && paymentDialog.isAdded()) {
					paymentDialog.getActiveButton().setEnabled(true);
					paymentDialog.getActiveButton().setTextColor(getResources().getColor(CustomApplication.getDialogButtonColor()));
				}
				getTaskFragment().executeTask("TASK_PAYMENT_PROCESS", param, null, true, null);
			} else {
				cancelPayment();
			}

		} else if (taskId.equals("TASK_PAYMENT_PROCESS")) {
			if (result.isValidResult()) {
				EswsPaymentEapi19.EswsPaymentProcessResult result0 = (EswsPaymentEapi19.EswsPaymentProcessResult) result;

				// A process result with tickets is final: show success and release the
				// transaction.
				if (result0.getBasketInfo() != null && !result0.getBasketInfo().getTickets().isEmpty()) {
					resetPaymentState();
					String email = "";
					String ticketId = "";

					if (etUserEmail.getText() != null) {
						email = etUserEmail.getText().toString();
					}

					if (!result0.getBasketInfo().getTickets().isEmpty()) {
						ticketId = ((EswsBasket.EswsBasketTicketsInfo) result0.getBasketInfo().getTickets().get(0)).getId();
					}
					currentDialog = PaymentSuccessDialog.newInstance(email, ticketId, true);
					currentDialog.show(getSupportFragmentManager(), "PaymentSuccessDialog");
					releaseTransaction();
				} else if (result0.getAuthenticateData() != null) {
					if (threeDsTransaction != null) {
						String transID = threeDsTransaction.getAuthenticationRequestParameters().getSDKTransactionID();
						String returnUrl = getReturnScheme() + "challenge?transID=" + transID;
						ThreeDSUtils.challenge(threeDsTransaction, this, result0.getAuthenticateData(), challengeCallback, 5, returnUrl);
					} else {
						cancelPayment();
					}
				} else {
					cancelPayment();
					releaseTransaction();
				}
			} else {
				cancelPayment();
				releaseTransaction();
			}
		}
	}

	/**
	 * The field is cleared first, so repeated calls do nothing. Hiding the progress view and
	 * closing the transaction are guarded separately, so a failure in one still lets the other
	 * run.
	 */
	public final void releaseTransaction() {
		if (threeDsTransaction != null) {
			final Transaction transaction = threeDsTransaction;
			threeDsTransaction = null;
			try {
				transaction.getProgressView(this).hideProgress();
			} catch (RuntimeException do_nothing) {
				do_nothing.toString();
			}
			try {
				transaction.close();
			} catch (RuntimeException do_nothing) {
				do_nothing.toString();
			}
		}
	}

	/**
	 * Common reset before any final dialog: it clears the gateway and browser flags and the token,
	 * releases 3DS, dismisses all three dialogs and removes the pending delayed re-check.
	 */
	public final void resetPaymentState() {
		lastPaymentUrl = null;
		paymentInCustomTabs = false;
		returnedFromBrowser = false;
		resumeCheckEnabled = true;
		googlePayToken = "";

		releaseTransaction();

		if (paymentDialog != null) {
			paymentDialog.dismiss();
		}

		if (currentDialog != null) {
			currentDialog.dismiss();
		}

		if (paymentProgressDialog != null) {
			paymentProgressDialog.dismiss();
		}

		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Cancels any running start, check or stop task and starts a status check. autoCheck makes
	 * 4309 and 4308 errors silent, while checkPaymentInPayment leaves the dialog untouched and
	 * enables the 5-second retry. The "checking" text is set only when the page is not in a custom
	 * tab.
	 */
	public final void checkPaymentStatus(boolean autoCheck, boolean checkPaymentInPayment) {
		cancelPendingTasks();

		EswsPayment.EswsPaymentCheckParam param = new EswsPayment.EswsPaymentCheckParam(basketId);
		Bundle bundle = new Bundle();
		bundle.putBoolean("autoCheck", autoCheck);
		bundle.putBoolean("checkPaymentInPayment", checkPaymentInPayment);

		if (paymentDialog != null && !checkPaymentInPayment) {
			if (!paymentInCustomTabs) {
				paymentDialog.setContinueMode(false);
				paymentDialog.statusText.setText(getResources().getString(R.string.payment_dialog_checking));
			}
			paymentDialog.getActiveButton().setEnabled(false);
			paymentDialog.getActiveButton().setTextColor(getResources().getColor(R.color.primary_normal_disabled));
			paymentDialog.stopPaymentView.setEnabled(false);
			paymentDialog.stopPaymentView.setTextColor(getResources().getColor(R.color.primary_normal_disabled));
		}

		getTaskFragment().executeTask("TASK_PAYMENT_CHECK", param, bundle, true, null);
	}

	/**
	 * Cancels start, check and stop before loading the types for this basket and user.
	 */
	public final void requestPaymentTypes() {
		cancelPendingTasks();

		EswsPayment.EswsGetPaymentTypes2Param param = new EswsPayment.EswsGetPaymentTypes2Param(basketId, appContext.getUserId());
		getTaskFragment().executeTask("TASK_GET_PAYMENT_TYPES", param, null, true, null);
		appContext.analyticsTracker.logAction("Payment", "Payment", "OnTap:Action", "GetPaymentTypes");
	}

	/**
	 * The return scheme with "://" appended. onCreate uses it to recognise gateway returns, and
	 * the 3DS path uses it to build the challenge return URL.
	 */
	public final String getReturnScheme() {
		return getString(R.string.app_payment_return_scheme) + "://";
	}

	/**
	 * Parcelable snapshot of the screen, written in onSaveInstanceState and read in onCreate. save
	 * writes the 13 values in exactly the order the ParcelReader constructor reads them, so
	 * changing one side requires the same change on the other.
	 */
	public static class SavedState extends ApiBase.ApiParcelable {

		/**
		 * Creator used to rebuild a SavedState from a parcel.
		 */
		public static final ApiCreator CREATOR = new SavedStateCreator();

		public final boolean isFromAutoFill;
		public final String name;
		public final String surname;
		public final String email;
		public final String phone;
		public final int dialogMinWidth;
		public final int screenOrientation;
		private List<EswsPayment.EswsPaymentTypeInfo> paymentTypes;
		private EswsPayment.EswsPaymentTypeInfo chosenPaymentType;
		private boolean cardRemembered;
		private int chosenCardAction;
		private boolean otherPaymentTypesShown;
		private boolean oneClickAlertDialogShown;

		public SavedState(boolean isFromAutoFill, String name, String surname, String email, String phone,
						   int dialogMinWidth, int screenOrientation, List<EswsPayment.EswsPaymentTypeInfo> paymentTypes,
						   EswsPayment.EswsPaymentTypeInfo chosenPaymentType,
						   boolean cardRemembered, int chosenCardAction, boolean otherPaymentTypesShown, boolean oneClickAlertDialogShown) {
			this.isFromAutoFill = isFromAutoFill;
			this.name = name;
			this.surname = surname;
			this.email = email;
			this.phone = phone;
			this.dialogMinWidth = dialogMinWidth;
			this.screenOrientation = screenOrientation;
			this.paymentTypes = paymentTypes;
			this.chosenPaymentType = chosenPaymentType;
			this.cardRemembered = cardRemembered;
			this.chosenCardAction = chosenCardAction;
			this.otherPaymentTypesShown = otherPaymentTypesShown;
			this.oneClickAlertDialogShown = oneClickAlertDialogShown;
		}

		/**
		 * Reads the values back in the same order save wrote them.
		 */
		public SavedState(ParcelReader in) {
			isFromAutoFill = in.readBoolean();
			name = in.readString();
			surname = in.readString();
			email = in.readString();
			phone = in.readString();
			dialogMinWidth = in.readInt();
			screenOrientation = in.readInt();
			paymentTypes = in.readImmutableList(EswsPayment.EswsPaymentTypeInfo.CREATOR);
			// readOptObject pairs with writeOpt, so a null selected type survives the round trip.
			chosenPaymentType = (EswsPayment.EswsPaymentTypeInfo) in.readOptObject(EswsPayment.EswsPaymentTypeInfo.CREATOR);
			cardRemembered = in.readBoolean();
			chosenCardAction = in.readInt();
			otherPaymentTypesShown = in.readBoolean();
			oneClickAlertDialogShown = in.readBoolean();
		}

		/**
		 * Static accessors expose the private fields to the activity's onCreate.
		 */
		public static List getPaymentTypes2(SavedState state) {
			return state.paymentTypes;
		}

		public static EswsPayment.EswsPaymentTypeInfo getChosenPaymentType(SavedState state) {
			return state.chosenPaymentType;
		}

		public static boolean isCardRemembered(SavedState state) {
			return state.cardRemembered;
		}

		public static int getChosenCardAction(SavedState state) {
			return state.chosenCardAction;
		}

		public static boolean isOtherPaymentTypesShown(SavedState state) {
			return state.otherPaymentTypesShown;
		}

		public static boolean isOneClickAlertDialogShown(SavedState state) {
			return state.oneClickAlertDialogShown;
		}

		/**
		 * Write order must stay aligned with the ParcelReader constructor: the flag, the four
		 * texts, width, orientation, types, optional selection, then the four remaining values.
		 */
		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(isFromAutoFill);
			out.write(name);
			out.write(surname);
			out.write(email);
			out.write(phone);
			out.write(dialogMinWidth);
			out.write(screenOrientation);
			out.write(paymentTypes, flags);
			out.writeOpt(chosenPaymentType, flags);
			out.write(cardRemembered);
			out.write(chosenCardAction);
			out.write(otherPaymentTypesShown);
			out.write(oneClickAlertDialogShown);
		}
	}
}
