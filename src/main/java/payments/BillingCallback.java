/*
 * Routes billing-client answers back into BillingFragment; one instance is the listener of a
 * single query or acknowledgement, and kind picks what its answer does. A failed answer is only
 * reported with its code and debug message. A successful acknowledgement writes the ads-blocked
 * time to the settings, replaces the fragment's shown state and broadcasts that state through
 * BillingStateReceiver.
 */
package payments;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import org.joda.time.DateMidnight;

import java.util.List;

import app.crypto.StringDecoder;
import app.log.CommonUtils;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.billing.BillingFragment;
import cz.aldetor.cpsk.billing.BillingStateReceiver;
import cz.aldetor.cpsk.common.AppSession;

/**
 * Answers of the billing client to BillingFragment. Kinds 0 and 1: the owned purchases (kind 1
 * after the older SKU-details query), which update the fragment's state. Kind 2: the
 * acknowledgement of the special product, which turns the ads off for good. Kind 3: the
 * acknowledgement of a yearly product, which turns them off until the given day.
 */
public final class BillingCallback implements PurchasesResponseListener, AcknowledgePurchaseResponseListener
{
	public final BillingFragment fragment;
	public final int kind;
	public final AppSession session;
	public final DateMidnight until;

	public BillingCallback(BillingFragment fragment, int kind)
	{
		this.fragment = fragment;
		this.kind = kind;
		this.session = null;
		this.until = null;
	}

	/**
	 * Always kind 3: the session whose settings are written and the day the ads stay off until.
	 */
	public BillingCallback(BillingFragment fragment, AppSession session, DateMidnight until)
	{
		this.fragment = fragment;
		this.kind = 3;
		this.session = session;
		this.until = until;
	}

	@Override
	public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases)
	{
		if (billingResult.getResponseCode() == 0)
		{
			fragment.updateStateFromPurchases(purchases, false);
		}
		else
		{
			CommonUtils.reportError(BillingFragment.SIMPLE_CLASS_NAME, "queryPurchases " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
		}
	}

	@Override
	public void onAcknowledgePurchaseResponse(BillingResult billingResult)
	{
		// Response code 0 is the billing library's OK; anything else leaves the settings and the
		// fragment's state untouched.
		if (billingResult.getResponseCode() != 0)
		{
			CommonUtils.reportError(BillingFragment.SIMPLE_CLASS_NAME, "acknowledgePurchase " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
			return;
		}
		BaseActivity activity = (BaseActivity) fragment.getActivity();
		if (kind == 2)
		{
			// Doubling the current time puts the block as far ahead as now is from the epoch, so
			// in practice it never runs out.
			fragment.appState.getSettings().setBlockedUntil(System.currentTimeMillis() * 2, activity);
			fragment.state = new BillingFragment.BillingFragmentState(fragment.appState.context.getString(R.string.billing_turned_off_forever), false);
			BillingStateReceiver.sendState(fragment.appState.context, fragment.state);
		}
		else
		{
			// Every kind but 2 lands here and reads session and until, which only the
			// three-argument constructor sets.
			session.getSettings().setBlockedUntil(until.getMillis(), activity);
			// The message's placeholder is replaced with until, written as day.month.year without
			// leading zeros.
			fragment.state = new BillingFragment.BillingFragmentState(session.context.getString(R.string.billing_turned_off_until)
				.replace(StringDecoder.decode(-8411331535672L, StringDecoder.table), until.toString("d.M.yyyy")), true);
			BillingStateReceiver.sendState(session.context, fragment.state);
			fragment.handled = Boolean.TRUE;
		}
	}
}
