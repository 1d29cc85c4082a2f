package app.adapter;

import java.io.IOException;

import com.squareup.picasso.Downloader;

import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.fragment.TicketDetailFragment;
import cz.aldetor.cpsk.ids.idpk.view.IdpkTicketDetailView;
import cz.aldetor.cpsk.view.TicketsCallback;
import cz.aldetor.cpsk.view.ViewEventCallback;
import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shared callback: kind selects the role and target is the object it acts on. Kind 6 downloads
 * images for Picasso through an OkHttp call factory; kind 7 is the payment button callback of
 * TicketPaymentActivity; kind 24 serves the passenger rows of IdpkTicketDetailView. Kinds 0, 2
 * and 17 only carry their target.
 */
public final class TaggedAdapter2 implements ViewEventCallback, TicketsCallback, Downloader
{
	public final int kind;
	public final Object target;

	public TaggedAdapter2(Object target, int kind)
	{
		this.kind = kind;
		this.target = target;
	}

	public TaggedAdapter2(int kind)
	{
		this.kind = kind;
		this.target = null;
	}

	@Override
	public Response load(Request request) throws IOException
	{
		return ((Call.Factory) target).newCall(request).execute();
	}

	@Override
	public void shutdown()
	{
		// Closes the HTTP cache of a client that has one.
		if (target instanceof OkHttpClient)
		{
			Cache cache = ((OkHttpClient) target).cache();
			if (cache != null)
			{
				try
				{
					cache.close();
				}
				catch (IOException ignored)
				{
				}
			}
		}
	}

	private TicketDetailFragment getTicketFragment()
	{
		// The detail view's callback wraps the fragment that shows it.
		return (TicketDetailFragment) ((DelegatingAdapter) ((IdpkTicketDetailView) target).mCallback).target;
	}

	@Override
	public void onTicketsLoaded(EswsBasket.EswsBasketTicketsInfo result)
	{
		if (kind == 24)
		{
			TicketDetailFragment.showTicketsInfo(getTicketFragment(), result);
		}
	}

	@Override
	public void onError(String errorMsg)
	{
	}

	@Override
	public void onCancel()
	{
		if (kind == 24)
		{
			getTicketFragment().mainActivity.openOptionsMenu();
		}
	}
}
