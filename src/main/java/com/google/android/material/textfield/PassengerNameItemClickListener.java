package com.google.android.material.textfield;

import android.view.View;
import android.widget.AdapterView;

import cz.aldetor.cpsk.activity.PassengerNameAdapter;
import cz.aldetor.cpsk.activity.TextFieldRunnable;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;

/**
 * The app's own item click listener of the payment form's name suggestions (the name is the
 * app's, not the Material library's). b is the PassengerNameAdapter whose host is the
 * TicketPaymentActivity. The filter has already put the picked entry's other values into the
 * activity; each other field is filled 100 ms later by a TextFieldRunnable (0 surname, 1 name,
 * 2 e-mail, 3 phone).
 */
public final class PassengerNameItemClickListener implements AdapterView.OnItemClickListener
{
	public final int a;
	public final Object b;

	public PassengerNameItemClickListener(Object target, int kind)
	{
		this.a = kind;
		this.b = target;
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		TicketPaymentActivity activity = (TicketPaymentActivity) ((PassengerNameAdapter) b).host;
		View field = activity.dropdownField;
		if (field != activity.etUserName)
		{
			activity.etUserName.postDelayed(new TextFieldRunnable(this, 1), 100L);
		}
		if (field != activity.etUserSurname)
		{
			activity.etUserSurname.postDelayed(new TextFieldRunnable(this, 0), 100L);
		}
		if (field != activity.etUserEmail)
		{
			activity.etUserEmail.postDelayed(new TextFieldRunnable(this, 2), 100L);
		}
		if (field != activity.etUserPhone)
		{
			activity.etUserPhone.postDelayed(new TextFieldRunnable(this, 3), 100L);
		}
		activity.clearFocusOnEditText(view);
	}
}
