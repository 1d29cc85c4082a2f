package app.callback;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import cz.aldetor.cpsk.activity.AcMapActivity;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;

/**
 * One callback class for several screens; the kind tells what it does and payload is the screen
 * or view it works on:
 * 16 the map of AcMapActivity has loaded, so screen positions can be read from it;
 * 17 the remote configuration of MainActivity was fetched (the values are read where used);
 * 18, 19, 28 only carry the payload (PlacesActivity, ShowPlacesBgActivity, DukTicketInactiveView)
 * for the holders that read it (28: the view's CountdownTicker, which reads it to stop the view's
 * ticking once the validity has ended; no method of this class is called for it);
 * 20 the card action chosen in the payment screen's menu;
 * 21 the status bar inset added above the toolbar of BaseActivityWithActionBar;
 * 22 the ticket code of a ticket history line copied to the clipboard.
 */
@SuppressWarnings("rawtypes")
public final class CallbackDispatcher implements PopupMenu.OnMenuItemClickListener, OnApplyWindowInsetsListener,
		GoogleMap.OnMapLoadedCallback, OnCompleteListener
{
	public final Object payload;
	public final int kind;

	public CallbackDispatcher(Object payload, int kind)
	{
		this.payload = payload;
		this.kind = kind;
	}

	@Override
	public void onMapLoaded()
	{
		if (kind == 16)
		{
			((AcMapActivity)payload).mapLayoutReady = true;
		}
	}

	@Override
	public void onComplete(@NonNull Task task)
	{
		// Kind 17: nothing to do here, fetchAndActivate has already made the values current.
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		switch (kind)
		{
			case 20:
			{
				// The item ids are the card actions (0, 2, 3, 4) and the titles their labels.
				TicketPaymentActivity activity = (TicketPaymentActivity)payload;
				activity.chosenCardAction = item.getItemId();
				activity.tvCardAction.setText(item.getTitle());
				return true;
			}
			case 22:
			{
				TicketHistoryPassengerLine line = (TicketHistoryPassengerLine)payload;
				ClipboardManager clipboard = (ClipboardManager)line.context.getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null)
				{
					clipboard.setPrimaryClip(ClipData.newPlainText(item.getTitle(), line.ticketCodeView.getText()));
				}
				return true;
			}
			default:
				return false;
		}
	}

	@Override
	public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
	{
		if (kind == 21)
		{
			// The toolbar grows by the status bar and keeps its own paddings inside it; the
			// insets stay for the content below.
			BaseActivityWithActionBar activity = (BaseActivityWithActionBar)payload;
			Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			ViewGroup.LayoutParams params = activity.actionBar.getLayoutParams();
			params.height = activity.actionBarHeight + bars.top;
			activity.actionBar.setLayoutParams(params);
			activity.actionBar.setPadding(activity.actionBarPaddingLeft + bars.left, activity.actionBarPaddingTop + bars.top,
					activity.actionBarPaddingRight + bars.right, activity.actionBarPaddingBottom);
		}
		return insets;
	}
}
