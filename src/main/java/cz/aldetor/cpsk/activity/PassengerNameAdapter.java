/*
 * Supplies rows for passenger-name suggestion dropdowns, filling each row from a stored passenger
 * record, in one of two modes fixed by the constructor. Mode 0 serves a TicketPaymentActivity and
 * mode 1 a ParamsPassengerLine. Each mode builds its own PassengerNameFilter with the same mode,
 * and that filter replaces the adapter's contents with matches. getView reads the list the adapter
 * was built with, and each bind also writes to the host: the selected record and an item-click
 * listener in mode 0, or a delete handler and an item-click listener in mode 1.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.dialog.ActionClickListener2;
import cz.aldetor.cpsk.view.ParamsPassengerLine;

import app.log.TimeConstants;

import java.util.ArrayList;

public final class PassengerNameAdapter extends ArrayAdapter {

    /**
     * host and secondary swap roles by mode. In mode 0 host is the payment activity and secondary
     * the filter; in mode 1 host is the filter and secondary the passenger line.
     */
    public final Object host;
    /**
     * This is the same list object passed to the ArrayAdapter constructor, so the filter's clear
     * and add calls on the adapter change what getView reads here.
     */
    public final ArrayList items;
    public final Object secondary;
    public final ArrayList filteredItems;
    public final int mode;
    public final int layoutId;

    public final Context context;

    public PassengerNameAdapter(TicketPaymentActivity ticketPaymentActivity, TicketPaymentActivity ticketPaymentActivity2, ArrayList objects) {
        super(ticketPaymentActivity2, R.layout.my_simple_dropdown_item_1line, objects);
        this.mode = 0;
        this.host = ticketPaymentActivity;
        this.secondary = new PassengerNameFilter(this, 0);
        this.context = ticketPaymentActivity2;
        this.items = objects;
        this.filteredItems = new ArrayList();
        this.layoutId = R.layout.my_simple_dropdown_item_1line;
    }

    public PassengerNameAdapter(ParamsPassengerLine paramsPassengerLine, Context context, ArrayList objects) {
        super(context, R.layout.my_simple_dropdown_item_1line, objects);
        this.mode = 1;
        this.secondary = paramsPassengerLine;
        this.host = new PassengerNameFilter(this, 1);
        this.context = context;
        this.items = objects;
        this.filteredItems = new ArrayList();
        this.layoutId = R.layout.my_simple_dropdown_item_1line;
    }

    @Override // android.widget.ArrayAdapter, android.widget.Filterable
    public final Filter getFilter() {
        // Returns the one filter instance made in the constructor, so every call on a given
        // adapter yields the same filter.
        switch (this.mode) {
            case 0:
                return (PassengerNameFilter) this.secondary;
            default:
                return (PassengerNameFilter) this.host;
        }
    }

    @Override // android.widget.ArrayAdapter, android.widget.BaseAdapter, android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        View inflate3;
        View inflate4;
        int currentMode = this.mode;
        ArrayList arrayList = this.items;
        Context context2 = this.context;
        int layout = this.layoutId;
        if (currentMode == 0) {
            if (view == null) {
                inflate4 = ((LayoutInflater) ((TicketPaymentActivity) context2).getSystemService("layout_inflater")).inflate(layout, viewGroup, false);
            } else {
                inflate4 = view;
            }
            TicketPaymentActivity ticketPaymentActivity = (TicketPaymentActivity) this.host;
            // Each bind overwrites the activity's selectedPassengerName with the row at position
            // i, so the field holds whichever row was drawn last.
            ticketPaymentActivity.selectedPassengerName = (CommonDb.PassengerName) arrayList.get(i);
            TextView textView = (TextView) inflate4.findViewById(R.id.name_birthdate);
            TextView textView2 = (TextView) inflate4.findViewById(R.id.email_phone);
            CommonDb.PassengerName passengerName = ticketPaymentActivity.selectedPassengerName;
            // The row text is name, surname and birth year, for example 'A B (*1990)'. The year is
            // dropped when the birthdate equals the epoch, and the whole line is '-' when the name
            // is empty.
            textView.setText(passengerName.getName().isEmpty() ? "-" : passengerName.getName() + " " + passengerName.getSurname() + (passengerName.getBirthdate().equals(TimeConstants.EPOCH) ? "" : " (*" + passengerName.getBirthdate().toString("yyyy") + ")"));
            String str2;
            // The second line is the email, followed by ', ' and the phone when a phone exists, or
            // '-' when both are empty.
            if (!ticketPaymentActivity.selectedPassengerName.getEmail().isEmpty() || !ticketPaymentActivity.selectedPassengerName.getPhone().isEmpty()) {
                str2 = ticketPaymentActivity.selectedPassengerName.getEmail() + (ticketPaymentActivity.selectedPassengerName.getPhone().isEmpty() ? "" : ", " + ticketPaymentActivity.selectedPassengerName.getPhone());
            } else {
                str2 = "-";
            }
            textView2.setText(str2);
            if (ticketPaymentActivity.selectedPassengerName != null) {
                // setOnItemClickListener replaces the dropdown's previous listener, so the one set
                // by the latest bind is in effect.
                ticketPaymentActivity.dropdownField.setOnItemClickListener(new com.google.android.material.textfield.PassengerNameItemClickListener(this, 1));
            }
            return inflate4;
        } else {
            if (view == null) {
                inflate3 = ((LayoutInflater) context2.getSystemService("layout_inflater")).inflate(layout, viewGroup, false);
            } else {
                inflate3 = view;
            }
            CommonDb.PassengerName passengerName2 = (CommonDb.PassengerName) arrayList.get(i);
            if (passengerName2 != null) {
                TextView textView3 = (TextView) inflate3.findViewById(R.id.name_birthdate);
                TextView textView4 = (TextView) inflate3.findViewById(R.id.email_phone);
                textView3.setText(passengerName2.getName().isEmpty() ? "-" : passengerName2.getName() + " " + passengerName2.getSurname() + (passengerName2.getBirthdate().equals(TimeConstants.EPOCH) ? "" : " (*" + passengerName2.getBirthdate().toString("yyyy") + ")"));
                String str;
                if (!passengerName2.getEmail().isEmpty() || !passengerName2.getPhone().isEmpty()) {
                    str = passengerName2.getEmail() + (passengerName2.getPhone().isEmpty() ? "" : ", " + passengerName2.getPhone());
                } else {
                    str = "-";
                }
                textView4.setText(str);
                ((ImageView) inflate3.findViewById(R.id.iv_delete_passenger_name)).setOnClickListener(new ActionClickListener2(2, this, passengerName2));
            }
            // Each bind replaces the suggestion field's item-click listener with one tied to this
            // row's record, so the listener from the last drawn row is the one in effect.
            if (passengerName2 != null) {
                ((ParamsPassengerLine) this.secondary).suggestionInput.setOnItemClickListener(new PlacesItemClickListener(1, this, passengerName2));
            }
            return inflate3;
        }
    }
}
