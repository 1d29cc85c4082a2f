/*
 * Shows the session's purchased tickets as swipeable pages in a ViewPager2 and opens at the index
 * passed in the fragment arguments. The ticket list is copied from the shared session when the
 * view is created. Previous, next, share and copy-code menu items are looked up in
 * onCreateOptionsMenu, and updateMenuItems sets their state from the current page. Payment,
 * direction and refund dialog callbacks are passed on to the TicketDetailFragment on the visible
 * page. Sharing builds a text body and a one-hour calendar event from the current ticket, can
 * store the ticket's first attachment image in the media store, and hands it all to
 * ShareDialogActivity.
 */
package cz.aldetor.cpsk.fragment;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import app.adapters.TicketPagerAdapter;
import app.callback.ListUtils;
import app.container.BaseTaskHost;
import app.fragment.MainFragment;
import app.log.DeviceInfo;
import app.ui.TimeFormats;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.ShareDialogActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.dialog.RefundDialogHost;
import cz.aldetor.cpsk.dialog.RefundDialogListener;
import cz.aldetor.cpsk.dialog.ResultCallback;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPricesInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsTrainsInfo;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import cz.aldetor.cpsk.view.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import com.google.common.collect.UnmodifiableListIterator;

/**
 * The payment and refund interfaces are implemented only to forward each callback to the page
 * fragment that is showing, so this class keeps no dialog state of its own.
 */
public class TicketsFragment extends MainFragment implements ResultCallback, RefundDialogHost, RefundDialogListener
{
	public ViewPager2 viewPager;
	public TicketPagerAdapter pagerAdapter;
	/**
	 * Stays null when the session has no tickets or an empty list, and onViewCreated treats that
	 * as the error case instead of building the pager.
	 */
	public ArrayList<           EswsBasketTicketsInfo> tickets;
	public        AppSession session;

	@Override
	public int getTitleRes() { return R.string.tickets_activity_ticket_title; }

	@Override
	public boolean isFdResult() { return true; }
	/**
	 * Does nothing when the pager was never set up (no tickets) or the adapter has no fragment for
	 * the current position; onResult below follows the same rule.
	 */
	@Override
	public void onCancelled() { if (pagerAdapter != null && viewPager != null) { final TicketDetailFragment currentFragment = pagerAdapter.getFragment(viewPager.getCurrentItem()); if (currentFragment != null) {currentFragment.onCancelled(); }  }  }
	@Override
	public void onResult(final boolean paymentCanceled) { if (pagerAdapter != null && viewPager != null) {final TicketDetailFragment currentFragment = pagerAdapter.getFragment(viewPager.getCurrentItem()); if (currentFragment != null) {currentFragment.onResult(paymentCanceled);}}}

	/**
	 * Pops this fragment through the main activity and returns true, so the back press counts as
	 * handled.
	 */
	@Override
	public boolean onBackPressed()
	{
		mainActivity.popFragment();

		return true;
	}

	@Override
	public void onViewCreated(
		@NonNull final View view,
		@Nullable final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The session is read from the BaseTaskHost singleton; the copy and share actions later
		// use it for the clipboard context and user settings.
		session = BaseTaskHost.instance;

		// Copies the session list, so an empty session list leaves tickets null rather than empty.
		if (session.tickets != null && !session.tickets.isEmpty())
			tickets = new ArrayList<>(session.tickets);

		int currentTicketIndex = 0;

		if (getArguments() != null)
		{
			// Falls back to the first ticket when the key is missing.
			currentTicketIndex = getArguments().getInt("currentTicketIndex", 0);
		}

		// Without tickets the screen shows only a long toast, and the options menu is never
		// enabled, so no toolbar actions appear.
		if (tickets == null)
		{
			showResMessage(R.string.ticket_detail_cannot_show_ticket, Toast.LENGTH_LONG);

			refreshToolbar();
		}
		else
		{
			pagerAdapter = new TicketPagerAdapter(this, tickets);

			viewPager.setAdapter(pagerAdapter);

			// -1 is ViewPager2's default limit, which leaves keeping offscreen pages to
			// RecyclerView's own caching.
			viewPager.setOffscreenPageLimit(-1);

			final TypedValue typedValue = new TypedValue();

			// The separator colour is looked up through its resource id, so the theme attribute
			// must point to a colour resource; an inline colour value would give resource id 0.
			requireContext().getTheme().resolveAttribute(R.attr.tickets_separator, typedValue, true);

			viewPager.addItemDecoration(new SpacingItemDecoration(
					getResources().getDimensionPixelSize(R.dimen.divider_width_thin),
					ContextCompat.getColor(requireContext(), typedValue.resourceId)));

			viewPager.registerOnPageChangeCallback(new TicketPageChangeCallback(this));

			// Jumps without animation; ViewPager2 clamps an index outside the adapter's range to
			// the nearest valid page.
			viewPager.setCurrentItem(currentTicketIndex, false);

			setHasOptionsMenu(true);
		}
	}

	@Nullable
	@Override
	public View onCreateView(
		@NonNull final LayoutInflater inflater,
		@Nullable final ViewGroup container,
		@Nullable final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_tickets,
		container, false);

		// The pager is assigned here because onViewCreated, which runs after this method, needs
		// it.
		viewPager = view.findViewById(R.id.tickets_viewpager);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(
		@NonNull final Menu menu,
		@NonNull final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.tickets_activity_menu, menu);

		prevItem = menu.findItem(R.id.prev);

		nextItem = menu.findItem(R.id.next);

		// The arrows are shown only when there is more than one ticket; with one ticket both stay
		// hidden.
		prevItem.setVisible(tickets != null && tickets.size() > 1);

		nextItem.setVisible(tickets != null && tickets.size() > 1);

		shareItem = menu.findItem(R.id.share);

		// With several tickets, share moves into the overflow so the arrows keep room on the
		// toolbar; with a single ticket it is always shown.
		shareItem.setShowAsAction(tickets != null && tickets.size() > 1
			? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);

		copyCheckInCodeItem = menu.findItem(R.id.copy_check_in_code);

		// Runs only after all four items are found, because updateMenuItems returns early when any
		// of them is null.
		updateMenuItems();
	}

	public MenuItem prevItem;

	public MenuItem nextItem;

	public MenuItem shareItem;

	public MenuItem copyCheckInCodeItem;

	/**
	 * Enables each arrow only when there is a page in that direction and sets its icon alpha to
	 * 130 of 255 when disabled. Example: with 3 tickets at position 2, prev is enabled and next is
	 * disabled, since 2 < 2 is false.
	 */
	public void updateMenuItems()
	{
		if (viewPager == null || prevItem == null || nextItem == null
			|| copyCheckInCodeItem == null || shareItem == null)
			return;

		final int currentPosition = viewPager.getCurrentItem();

		// Update prev

		prevItem.setEnabled(currentPosition > 0);

		final Drawable prevIcon = prevItem.getIcon();

		if (prevIcon != null)
			prevIcon.setAlpha(currentPosition > 0 ? 255 : 130);

		// Update next

		nextItem.setEnabled(tickets != null && currentPosition < tickets.size() - 1);

		final Drawable nextIcon = nextItem.getIcon();

		if (nextIcon != null)
			nextIcon.setAlpha(tickets != null && currentPosition < tickets.size() - 1
				? 255 : 130);

		// Update copyCheckInCode

		final EswsBasketTicketsInfo data = pagerAdapter.tickets.get(currentPosition);

		// If any of the five kind flags is set, the item gets the ticket-number title; otherwise
		// it gets the check-in-code title.
		copyCheckInCodeItem.setTitle((data.isDuk() || data.isIdsOk()
			|| data.isIdeska() || data.isIdzk() || data.isIdpk())
			? R.string.tickets_history_copy_check_ticket_number
			: R.string.tickets_history_copy_check_in_code);

		// Update share

		shareItem.setVisible(!data.isDuk());
	}

	@Override
	public boolean onOptionsItemSelected(
		@NonNull
			final MenuItem item)
	{
		// Resolved once for the share and copy cases; it stays null when the pager was never set
		// up.
		EswsBasketTicketsInfo data = null;

		if (pagerAdapter != null && viewPager != null)
		{
			data = pagerAdapter.tickets.get(viewPager.getCurrentItem());
		}

		switch (item.getItemId())
		{
			case R.id.next: // View right (next) ticket

				if (viewPager != null && pagerAdapter != null)
				{
					final int currentPosition = viewPager.getCurrentItem();

					// Staying within getItemCount keeps next a no-op on the last page; prev below
					// does the same at page 0.
					if (currentPosition < pagerAdapter.getItemCount() - 1)
						viewPager.setCurrentItem(currentPosition + 1, true);
				}

				return true;

			case R.id.prev: // View left (previous) ticket

				if (viewPager != null && pagerAdapter != null)
				{
					final int currentPosition = viewPager.getCurrentItem();

					if (currentPosition > 0)
						viewPager.setCurrentItem(currentPosition - 1, true);
				}

				return true;

			case R.id.share:

				// With no ticket the click is still consumed.
				if (data == null)
					return true;

				// Below Android Q, storing the attachment image through MediaStore needs
				// WRITE_EXTERNAL_STORAGE. The click then requests it and returns, and sharing
				// continues in onRequestPermissionsResult only if access is granted.
				if (!data.getAttachments().isEmpty() && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
					&& ContextCompat.checkSelfPermission(requireContext(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 801);

					return true;
				}

				shareTicket();

				return true;

			case R.id.copy_check_in_code:

				// Unlike share, a missing ticket leaves the click unhandled.
				if (data == null)
					return false;

				// The ticket code is copied whichever title the item shows.
				DeviceInfo.copyToClipboard(session.context, data.getTicketCode());

				return true;

			default:

				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRequestPermissionsResult(
		final int requestCode,
		@NonNull
			final String[] permissions,
		@NonNull
			final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The request code must match the one used in the share branch; a denial or an empty
		// result array, as when the dialog is cancelled, leaves nothing shared.
		if (requestCode == 801
			&& grantResults.length > 0
			&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			shareTicket();
		}
	}

	// Share ticket

	public void shareTicket()
	{
		// Builds the body in a fixed order: header and check code, refund state, one or two
		// journey legs, tariffs, ticket id, transport conditions and restrictions, refund info,
		// then a support link. That text goes both into the share message and into the calendar
		// event.
		EswsBasketTicketsInfo data = null;

		if (pagerAdapter != null && viewPager != null)
		{
			data = pagerAdapter.tickets.get(viewPager.getCurrentItem());
		}

		if (data == null)
			return;

		// Ticket data for sharing

		String subject;

		final StringBuilder body = new StringBuilder();

		body.append(getString(R.string.tickets_share_title)).append("\n");

		body.append(getString(R.string.tickets_share_code_for_check,
			data.getTicketCode())).append("\n");

		// Only one refund state is written, checked in the order refunded, in process, declined.
		if (data.isRefunded())
			body.append(getString(R.string.tickets_history_refunded)).append("\n");
		else if (data.isRefundInProcess())
			body.append(getString(R.string.tickets_history_refund_in_process)).append("\n");
		else if (data.isRefundDeclined())
			body.append(getString(R.string.tickets_history_refund_declined)).append("\n");

		// Direction 3 means both there and back
		if (data.getDirection() == 3)
		{
			// For a round trip the subject uses the outbound leg's endpoints and carries no date,
			// unlike the single-ticket subject.
			subject = getString(R.string.tickets_share_subject_both,
				data.getThere().getFrom(),
				data.getThere().getTo());

			final List<String> places1 = new ArrayList<>();

			final Set<String> vehicles1 = new HashSet<>();

			final List<String> places2 = new ArrayList<>();

			final Set<String> vehicles2 = new HashSet<>();

			body.append(getString(R.string.tickets_share_both_there)).append("\n");

			final List<CrwsConnectionTrainInfo> trains1 = new ArrayList<>();

			final List<CrwsConnectionTrainInfo> connections1
				= data.getThere().getConn().getTrains();

			if (connections1 != null && !connections1.isEmpty())
			{
				// Each ticket train holds an index into the connection's train list; connIndex 2,
				// for example, picks the third train. Places are added in order, duplicates
				// included, while vehicles go into a HashSet, so repeats are dropped and their
				// joined order is not fixed.
				final UnmodifiableListIterator<EswsBasketTicketsTrainsInfo> cursor
					= data.getThere().getTrains().listIterator(0);

				while (cursor.hasNext())
				{
					final EswsBasketTicketsTrainsInfo train = cursor.next();

					trains1.add(connections1.get(train.getConnIndex()));

					// Places

					places1.addAll(train.getPlace());

					// Vehicles

					vehicles1.add(train.getVehicle());
				}
			}

			// The departure line uses the first stop on the first train's route with its
			// getDateTime1 time; the arrival line below uses the last stop on the route of the
			// train picked by ListUtils.getFromEnd, with getDateTime2.
			body.append(getString(R.string.tickets_share_from,
				trains1.get(0).getTrainData().getRoute().get(0).getStation().getName(),
				TimeFormats.formatTimeOrMidnight(false, trains1.get(0).getDateTime1()))).append("\n");

			body.append(getString(R.string.tickets_share_to,
				ListUtils.getFromEnd(trains1, 1).getTrainData().
					getRoute().get(ListUtils.getFromEnd(trains1, 1).getTrainData().getRoute().size() - 1).getStation().getName(),
				TimeFormats.formatTimeOrMidnight(true, ListUtils.getFromEnd(trains1, 1).getDateTime2()))).append("\n");

			if (!vehicles1.isEmpty())
				body.append(getString(R.string.tickets_share_vehicles,
					TextUtils.join(", ", vehicles1))).append("\n");

			if (!places1.isEmpty())
				body.append(getString(R.string.tickets_share_places,
					TextUtils.join(", ", places1))).append("\n");

			// The return leg is built the same way from getBack, with its own place and vehicle
			// collections.
			body.append(getString(R.string.tickets_share_both_back)).append("\n");

			final List<CrwsConnectionTrainInfo> trains2 = new ArrayList<>();

			final List<CrwsConnectionTrainInfo> connections2
				= data.getBack().getConn().getTrains();

			if (connections2 != null && !connections2.isEmpty())
			{
				final UnmodifiableListIterator<EswsBasketTicketsTrainsInfo> cursor
					= data.getBack().getTrains().listIterator(0);

				while (cursor.hasNext())
				{
					final EswsBasketTicketsTrainsInfo train = cursor.next();

					trains2.add(connections2.get(train.getConnIndex()));

					// Places

					places2.addAll(train.getPlace());

					// Vehicles

					vehicles2.add(train.getVehicle());
				}
			}

			body.append(getString(R.string.tickets_share_from,
				trains2.get(0).getTrainData().getRoute().get(0).getStation().getName(),
				TimeFormats.formatTimeOrMidnight(false, trains2.get(0).getDateTime1()))).append("\n");

			body.append(getString(R.string.tickets_share_to,
				ListUtils.getFromEnd(trains2, 1).getTrainData().
					getRoute().get(ListUtils.getFromEnd(trains2, 1).getTrainData().getRoute().size() - 1).getStation().getName(),
				TimeFormats.formatTimeOrMidnight(true, ListUtils.getFromEnd(trains2, 1).getDateTime2()))).append("\n");

			if (!vehicles2.isEmpty())
				body.append(getString(R.string.tickets_share_vehicles,
					TextUtils.join(", ", vehicles2))).append("\n");

			if (!places2.isEmpty())
				body.append(getString(R.string.tickets_share_places,
					TextUtils.join(", ", places2))).append("\n");
		}
		else
		{
			// A one-way ticket's subject adds the date formatted from the reference time.
			subject = getString(R.string.tickets_share_subject_single,
				data.getThere().getFrom(),
				data.getThere().getTo(),
				TimeFormats.formatDate(data.getRefTime().toDate()));

			final List<CrwsConnectionTrainInfo> trains = new ArrayList<>();

			final List<CrwsConnectionTrainInfo> connections
				= data.getThere().getConn().getTrains();

			final List<String> places = new ArrayList<>();

			final Set<String> vehicles = new HashSet<>();

			if (connections != null && !connections.isEmpty())
			{
				final UnmodifiableListIterator<EswsBasketTicketsTrainsInfo> cursor
					= data.getThere().getTrains().listIterator(0);

				while (cursor.hasNext())
				{
					final EswsBasketTicketsTrainsInfo train = cursor.next();

					trains.add(connections.get(train.getConnIndex()));

					// Places

					places.addAll(train.getPlace());

					// Vehicles

					vehicles.add(train.getVehicle());
				}
			}

			body.append(getString(R.string.tickets_share_from,
				trains.get(0).getTrainData().getRoute().get(0).getStation().getName(),
				TimeFormats.formatTimeOrMidnight(false, trains.get(0).getDateTime1()))).append("\n");

			body.append(getString(R.string.tickets_share_to,
				ListUtils.getFromEnd(trains, 1).getTrainData().
					getRoute().get(ListUtils.getFromEnd(trains, 1).getTrainData().getRoute().size() - 1).getStation().getName(),
				TimeFormats.formatTimeOrMidnight(true, ListUtils.getFromEnd(trains, 1).getDateTime2()))).append("\n");

			if (!vehicles.isEmpty())
				body.append(getString(R.string.tickets_share_vehicles,
					TextUtils.join(", ", vehicles))).append("\n");

			if (!places.isEmpty())
				body.append(getString(R.string.tickets_share_places,
					TextUtils.join(", ", places))).append("\n");
		}

		// One tariff line is added per price, in list order.
		final UnmodifiableListIterator<EswsBasketOffersPricesInfo> cursor
			= data.getPrices().listIterator(0);

		while (cursor.hasNext())
		{
			final EswsBasketOffersPricesInfo price = cursor.next();

			body.append(getString(R.string.tickets_share_tariff, price.getFareType())).append("\n");
		}

		body.append(getString(R.string.tickets_share_ticket_id, data.getId())).append("\n");

		body.append(getString(R.string.tickets_share_no_need_to_print)).append("\n\n");

		body.append(getString(R.string.tickets_share_transport_cond))
			.append("\n");

		// Collects, for each price, its warning, tariff info and refund restriction; the annul
		// value replaces the ^d^ placeholder in the restriction text before it is parsed as HTML.
		final StringBuilder restrictions = new StringBuilder();

		final UnmodifiableListIterator<EswsBasketOffersPricesInfo> cursor2
			= data.getPrices().listIterator(0);

		while (cursor2.hasNext())
		{
			final EswsBasketOffersPricesInfo price = cursor2.next();

			final String warning = price.getWarning();

			final String tarInfo = price.getTarInfo();

			final String annul = price.getAnnul();

			final StringBuilder tariff = new StringBuilder();

			if (!warning.isEmpty())
				tariff.append(warning).append("\n");

			if (!tarInfo.isEmpty())
				tariff.append(tarInfo).append("\n");

			if (!annul.isEmpty())
				tariff.append(TrainTextFormatter.parseHtml(hostContext.getResources()
					.getString(R.string.tickets_summary_refund_restrictions).replace("^d^", annul), null));

			// Every line is prefixed with a "- " bullet

			final StringBuilder lines = new StringBuilder();

			// Splitting drops trailing empty strings, so a tariff of "A\nB\n" becomes "- A\n-
			// B\n". An empty tariff splits to one empty string, which would become "- ", but the
			// length check below skips it.
			for (String line : tariff.toString().split("\n"))
			{
				if (!line.startsWith("- "))
					line = "- ".concat(line);

				lines.append(line).append("\n");
			}

			if (tariff.length() > 0)
				restrictions.append(lines.toString());
		}

		body.append(restrictions);

		body.append(getString(R.string.tickets_share_refund_info))
			.append("\n\n");

		// Support

		final Uri.Builder builder = Uri.parse("https://helpdesk.example/CP").buildUpon()
			.appendQueryParameter("lang", BaseTaskHost.instance.getLanguageCode());

		String name = "";

		// A signed-in user profile takes precedence; otherwise the first passenger's name is used,
		// or nothing.
		if (session.getSettings().userProfile != null)
			name = session.getSettings().userProfile.getFullName();
		else if (data.getPassengers() != null && !data.getPassengers().isEmpty())
			name = data.getPassengers().get(0).getName();

		String email = "";

		// The email also comes from the profile when present, and otherwise from the ticket.
		if (session.getSettings().userProfile != null)
			email = session.getSettings().userProfile.getEmail();
		else
			email = data.getMail();

		final String trnKod = data.getId();

		if (!name.isEmpty())
			builder.appendQueryParameter("name", name);

		if (!email.isEmpty())
			builder.appendQueryParameter("email", email);

		if (!trnKod.isEmpty())
			builder.appendQueryParameter("trnkod", trnKod);

		builder.appendQueryParameter("custom", "403");

		body.append(getString(R.string.tickets_share_support)).append("\n");

		body.append(builder.build().toString());

		// Calendar data for event

		final ShareDialogActivity.CalendarData calendar = new ShareDialogActivity.CalendarData(
			subject,
			body.toString(),
			data.getRefTime(),
			data.getRefTime().plusHours(1));

		// Attachment

		String attachmentPath = null;

		// Only the first attachment is used, and only for tickets with none of the five kind
		// flags. Its Base64 content is decoded into a bitmap and inserted into the media store,
		// and the returned content URI string, or null if insertion fails, becomes the attachment
		// path.
		if (!data.getAttachments().isEmpty()
			&& !data.isDuk()
			&& !data.isIdsOk()
			&& !data.isIdeska()
			&& !data.isIdzk()
			&& !data.isIdpk())
		{
			final ContentResolver cr = mainActivity.getContentResolver();

			final byte[] imageBytes = Base64.decode(
				data.getAttachments().get(0).getContent(), Base64.DEFAULT);

			final Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

			attachmentPath = MediaStore.Images.Media.insertImage(
				cr,
				bitmap,
				getString(R.string.tickets_share_ticket_file_name,
					TimeFormats.formatDate(data.getRefTime().toDate())),
				null);
		}

		// Share ticket

		final Context context = hostContext;

		final ShareDialogActivity.ShareDialogActivityParam param = new ShareDialogActivity.ShareDialogActivityParam(
			subject, body.toString(), calendar, "Tickets", attachmentPath, null);

		final Intent intent = new Intent(context, ShareDialogActivity.class);

		// ShareDialogActivity receives its parameters under this extra key.
		intent.putExtra("ShareDialogActivity", param);

		startActivity(intent);
	}

	/**
	 * Forwards the direction choices and the refund cancellation to the visible page's fragment.
	 * Like onCancelled, each is dropped when there is no pager or no fragment.
	 */
	@Override
	public void onBothDirectionsChosen()
	{
		if (pagerAdapter != null && viewPager != null)
		{
			final TicketDetailFragment currentFragment
				= pagerAdapter.getFragment(viewPager.getCurrentItem());

			if (currentFragment != null)
				currentFragment.onBothDirectionsChosen();
		}
	}

	@Override
	public void onDirectionChosen(
		final boolean thereDirection)
	{
		if (pagerAdapter != null && viewPager != null)
		{
			final TicketDetailFragment currentFragment
				= pagerAdapter.getFragment(viewPager.getCurrentItem());

			if (currentFragment != null)
				currentFragment.onDirectionChosen(thereDirection);
		}
	}

	@Override
	public void onRefundCancelled()
	{
		if (pagerAdapter != null && viewPager != null)
		{
			final TicketDetailFragment currentFragment
				= pagerAdapter.getFragment(viewPager.getCurrentItem());

			if (currentFragment != null)
				currentFragment.onRefundCancelled();
		}
	}

	@NonNull
	@Override
	public String getScreenTag()
	{
		// The same tag string is passed as the category in the share parameters.
		return "Tickets";
	}
}
