package payments;

import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.billing.BillingFragment;

/**
 * Delayed steps of BillingFragment: kind 0 retries the billing connection, kind 1 restarts the
 * app after a purchase update so that the ads disappear.
 */
public final class BillingRunnable implements Runnable
{
	public final BillingFragment fragment;
	public final int kind;

	public BillingRunnable(BillingFragment fragment, int kind)
	{
		this.fragment = fragment;
		this.kind = kind;
	}

	@Override
	public void run()
	{
		if (kind == 0)
		{
			// A fragment destroyed meanwhile has ended its client; nothing is retried then.
			if (!fragment.isRemoving() && fragment.getActivity() != null)
			{
				fragment.billingClient.startConnection(fragment);
			}
		}
		else if (fragment.getActivity() instanceof BaseActivity)
		{
			((BaseActivity) fragment.getActivity()).restartApp();
		}
	}
}
