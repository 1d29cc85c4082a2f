package com.google.android.material.datepicker;

import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;

import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.view.ActionButton;

/**
 * The app's own click listener for several views, one class for all of them (the name is the
 * app's, not the Material library's). a picks the role and b is the view or screen it acts on:
 * 3 pans the stop-picking map (AcMapActivity) to the point of its card, keeping the zoom,
 * 5 is the up button of MainActivity's toolbar and goes back as the back key does,
 * 7 ticks a row of VehiclesActivity (its tag is the row's index; row 0, "All", ticks every row),
 * 12 opens login from the More tab (MoreFragment) when no one is signed in, else the account,
 * 13 opens or closes the list of the timetable selector (TtsSelectorFragment),
 * 14 opens the suggestions of an InstantAutoComplete, 15 runs the menu item of an ActionButton.
 */
public final class ViewClickListener implements View.OnClickListener
{
	public final int a;
	public final Object b;

	public ViewClickListener(Object target, int kind)
	{
		this.a = kind;
		this.b = target;
	}

	@Override
	public final void onClick(View v)
	{
		switch (a)
		{
			case 3:
			{
				cz.aldetor.cpsk.activity.AcMapActivity activity = (cz.aldetor.cpsk.activity.AcMapActivity) b;
				// The card names the selected point; with no marker (no fix yet) there is nowhere to go.
				if (activity.map != null && activity.flagMarker != null)
				{
					activity.map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(activity.flagMarker.getPosition()), 500, null);
				}
				return;
			}
			case 5:
			{
				// The back handlers take it from here: FdResultFragment pops back to the departures form.
				((cz.aldetor.cpsk.activity.MainActivity) b).onBackPressed();
				return;
			}
			case 7:
			{
				java.util.ArrayList<android.widget.CheckBox> boxes = ((cz.aldetor.cpsk.activity.VehiclesActivity) b).checkBoxes;
				int row = (Integer) v.getTag();
				boxes.get(row).toggle();
				boolean allChecked = true;
				for (int i = 1; i < boxes.size(); i++)
				{
					if (row == 0)
						boxes.get(i).setChecked(boxes.get(0).isChecked());
					allChecked &= boxes.get(i).isChecked();
				}
				boxes.get(0).setChecked(allChecked);
				return;
			}
			case 12:
			{
				// MainActivity.onResume refreshes the row (updateLoginInfo) once the screen closes.
				cz.aldetor.cpsk.fragment.MoreFragment more = (cz.aldetor.cpsk.fragment.MoreFragment) b;
				cz.aldetor.cpsk.common.AppSession session = more.appState;
				Class<?> screen = session.getSettings().userProfile == null ? cz.aldetor.cpsk.activity.LoginActivity.class : cz.aldetor.cpsk.activity.LogoutActivity.class;
				more.startActivity(new android.content.Intent(session.context, screen).putExtra("shouldRestartAfterCrash", session.retryCount != 0));
				return;
			}
			case 13:
			{
				cz.aldetor.cpsk.fragment.TtsSelectorFragment selector = (cz.aldetor.cpsk.fragment.TtsSelectorFragment) b;
				selector.setPanelVisible(selector.listView.getVisibility() != View.VISIBLE, true);
				return;
			}
			case 14:
			{
				AutoCompleteTextView field = (AutoCompleteTextView) b;
				// With an adapter, the whole list shows even before anything is typed.
				if (field.getAdapter() != null)
				{
					field.showDropDown();
				}
				return;
			}
			case 15:
			{
				ActionButton button = (ActionButton) b;
				Menu menu = ActionButton.getMenu(button);
				menu.performIdentifierAction(ActionButton.getMenuItem(button).getItemId(), 0);
				return;
			}
			default:
				throw new Exceptions.NotImplementedException();
		}
	}
}
