package com.google.android.material.datepicker;

import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;

import cz.aldetor.cpsk.lib.base.Exceptions;
import cz.aldetor.cpsk.view.ActionButton;

/**
 * The app's own click listener for several views, one class for all of them (the name is the
 * app's, not the Material library's). a picks the role and b is the view or screen it acts on:
 * 14 opens the suggestions of an InstantAutoComplete, 15 runs the menu item of an ActionButton.
 */
public final class s_2 implements View.OnClickListener
{
	public final int a;
	public final Object b;

	public s_2(Object target, int kind)
	{
		this.a = kind;
		this.b = target;
	}

	@Override
	public final void onClick(View v)
	{
		switch (a)
		{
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
