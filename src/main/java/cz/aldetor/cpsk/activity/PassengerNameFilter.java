/*
 * Filters stored passenger records for the suggestion dropdowns fed by PassengerNameAdapter: in
 * mode 0 for a TicketPaymentActivity, otherwise for a ParamsPassengerLine. performFiltering picks
 * the records whose attribute for the currently active input starts with the typed text.
 * publishResults copies any matches into the adapter and sizes the dropdown. convertResultToString
 * turns a chosen record into the text for the field and copies the record's other attributes into
 * the host. Following android.widget.Filter, performFiltering runs on a worker thread and
 * publishResults on the UI thread, so only publishResults touches the adapter's contents.
 */
package cz.aldetor.cpsk.activity;

import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;

import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.view.ParamsPassengerLine;

import java.util.ArrayList;
import com.google.common.collect.UnmodifiableListIterator;

public final class PassengerNameFilter extends Filter {

    /**
     * The mode must match the adapter's mode, because each branch casts the adapter's host or
     * secondary to the type that mode stores there.
     */
    public final int mode;
    public final ArrayAdapter adapter;

    public PassengerNameFilter(ArrayAdapter arrayAdapter, int i) {
        this.mode = i;
        this.adapter = arrayAdapter;
    }

    @Override // android.widget.Filter
    public final CharSequence convertResultToString(Object object) {
        String str;
        switch (this.mode) {
            case 0:
                // In mode 0 the activity's dropdownField says which input the dropdown belongs to.
                // It is compared by identity with the four user inputs.
                TicketPaymentActivity ticketPaymentActivity = (TicketPaymentActivity) ((PassengerNameAdapter) this.adapter).host;
                AutoCompleteTextView autoCompleteTextView = ticketPaymentActivity.dropdownField;
                // The returned text replaces the field's content when a suggestion is picked, so
                // each branch returns the attribute that matches its field, for example the
                // surname for the surname field.
                if (autoCompleteTextView == ticketPaymentActivity.etUserName) {
                    // Besides returning the name, this branch stores the record's other attributes
                    // in fields of the activity, so each conversion changes host state.
                    CommonDb.PassengerName passengerName = (CommonDb.PassengerName) object;
                    str = passengerName.getName();
                    ticketPaymentActivity.savedNameText = passengerName.getSurname();
                    ticketPaymentActivity.savedSurnameText = passengerName.getEmail();
                    ticketPaymentActivity.savedEmailText = passengerName.getPhone();
                } else if (autoCompleteTextView == ticketPaymentActivity.etUserSurname) {
                    // The surname input follows the same pattern: it returns the surname and
                    // stores the other attributes. The email and phone branches below work the
                    // same way.
                    CommonDb.PassengerName passengerName2 = (CommonDb.PassengerName) object;
                    String str2 = passengerName2.getSurname();
                    ticketPaymentActivity.prefilledPhone = passengerName2.getName();
                    ticketPaymentActivity.savedSurnameText = passengerName2.getEmail();
                    ticketPaymentActivity.savedEmailText = passengerName2.getPhone();
                    str = str2;
                } else if (autoCompleteTextView == ticketPaymentActivity.etUserEmail) {
                    CommonDb.PassengerName passengerName3 = (CommonDb.PassengerName) object;
                    str = passengerName3.getEmail();
                    ticketPaymentActivity.prefilledPhone = passengerName3.getName();
                    ticketPaymentActivity.savedNameText = passengerName3.getSurname();
                    ticketPaymentActivity.savedEmailText = passengerName3.getPhone();
                } else if (autoCompleteTextView == ticketPaymentActivity.etUserPhone) {
                    CommonDb.PassengerName passengerName4 = (CommonDb.PassengerName) object;
                    str = passengerName4.getPhone();
                    ticketPaymentActivity.prefilledPhone = passengerName4.getName();
                    ticketPaymentActivity.savedNameText = passengerName4.getSurname();
                    ticketPaymentActivity.savedSurnameText = passengerName4.getEmail();
                } else {
                    // An active field that is none of the four yields empty text and changes no
                    // host fields.
                    str = "";
                }
                return str;
            default:
                // Mode 1 reads the passenger line's suggestionInput instead and knows only the
                // name and surname inputs.
                ParamsPassengerLine paramsPassengerLine = (ParamsPassengerLine) ((PassengerNameAdapter) this.adapter).secondary;
                AutoCompleteTextView autoCompleteTextView2 = paramsPassengerLine.suggestionInput;
                // For the name input the surname is stored on the line, and for the surname input
                // the name is stored.
                if (autoCompleteTextView2 == paramsPassengerLine.etUserName) {
                    CommonDb.PassengerName passengerName5 = (CommonDb.PassengerName) object;
                    str = passengerName5.getName();
                    paramsPassengerLine.surnameText = passengerName5.getSurname();
                } else if (autoCompleteTextView2 == paramsPassengerLine.etUserSurname) {
                    CommonDb.PassengerName passengerName6 = (CommonDb.PassengerName) object;
                    String str3 = passengerName6.getSurname();
                    paramsPassengerLine.nameText = passengerName6.getName();
                    str = str3;
                } else {
                    str = "";
                }
                // Birthdate, email and phone are copied to the line on every conversion, including
                // the fallback that returns empty text.
                CommonDb.PassengerName passengerName7 = (CommonDb.PassengerName) object;
                paramsPassengerLine.birthdate = passengerName7.getBirthdate();
                paramsPassengerLine.titleText = passengerName7.getEmail();
                paramsPassengerLine.phoneText = passengerName7.getPhone();
                return str;
        }
    }

    /**
     * Case-insensitive prefix match against the stored passenger names, using default-locale
     * lowercasing. Only the attribute that belongs to the active field is compared, and an entry
     * whose attribute is empty never matches. Matches go into a new list for each pass, and the
     * returned values are that list.
     */
    @Override // android.widget.Filter
    public final Filter.FilterResults performFiltering(CharSequence charSequence) {
        switch (this.mode) {
            case 0:
                PassengerNameAdapter passengerNameAdapter = (PassengerNameAdapter) this.adapter;
                TicketPaymentActivity ticketPaymentActivity = (TicketPaymentActivity) passengerNameAdapter.host;
                ArrayList arrayList = new ArrayList();
                Filter.FilterResults filterResults = new Filter.FilterResults();
                // A null constraint returns results with no values and count 0, which
                // publishResults treats as nothing to show.
                if (charSequence != null) {
                    arrayList.clear();
                    // The source is the full stored passenger list from the app settings, scanned
                    // in order from index 0, so matches keep their stored order; an empty list
                    // gives count 0.
                    UnmodifiableListIterator listCursor = ticketPaymentActivity.appContext.getSettings().getPassengerNames().getNames().listIterator(0);
                    while (listCursor.hasNext()) {
                        CommonDb.PassengerName passengerName = (CommonDb.PassengerName) listCursor.next();
                        // The active field is reread for every record, and it decides which single
                        // attribute is compared.
                        AutoCompleteTextView autoCompleteTextView = ticketPaymentActivity.dropdownField;
                        if (autoCompleteTextView == ticketPaymentActivity.etUserName) {
                            if (!passengerName.getName().isEmpty() && passengerName.getName().toLowerCase().startsWith(charSequence.toString().toLowerCase())) {
                                // Each match is added as a new PassengerName with the same five
                                // attributes, not as the stored object. For example, typing 'ab'
                                // into the name field matches a stored name 'Abc', since 'abc'
                                // starts with 'ab'.
                                arrayList.add(new CommonDb.PassengerName(passengerName.getName(), passengerName.getSurname(), passengerName.getBirthdate(), passengerName.getEmail(), passengerName.getPhone()));
                            }
                        } else if (autoCompleteTextView == ticketPaymentActivity.etUserSurname) {
                            if (!passengerName.getSurname().isEmpty() && passengerName.getSurname().toLowerCase().startsWith(charSequence.toString().toLowerCase())) {
                                arrayList.add(new CommonDb.PassengerName(passengerName.getName(), passengerName.getSurname(), passengerName.getBirthdate(), passengerName.getEmail(), passengerName.getPhone()));
                            }
                        } else if (autoCompleteTextView == ticketPaymentActivity.etUserEmail) {
                            if (!passengerName.getEmail().isEmpty() && passengerName.getEmail().toLowerCase().startsWith(charSequence.toString().toLowerCase())) {
                                arrayList.add(new CommonDb.PassengerName(passengerName.getName(), passengerName.getSurname(), passengerName.getBirthdate(), passengerName.getEmail(), passengerName.getPhone()));
                            }
                        } else if (autoCompleteTextView == ticketPaymentActivity.etUserPhone && !passengerName.getPhone().isEmpty() && passengerName.getPhone().toLowerCase().startsWith(charSequence.toString().toLowerCase())) {
                            arrayList.add(new CommonDb.PassengerName(passengerName.getName(), passengerName.getSurname(), passengerName.getBirthdate(), passengerName.getEmail(), passengerName.getPhone()));
                        }
                    }
                    // values and count are set together, so for a non-null constraint count equals
                    // the list size, and it is 0 when nothing matched.
                    filterResults.values = arrayList;
                    filterResults.count = arrayList.size();
                }
                return filterResults;
            default:
                PassengerNameAdapter passengerNameAdapter2 = (PassengerNameAdapter) this.adapter;
                ParamsPassengerLine paramsPassengerLine = (ParamsPassengerLine) passengerNameAdapter2.secondary;
                ArrayList arrayList2 = new ArrayList();
                Filter.FilterResults filterResults2 = new Filter.FilterResults();
                if (charSequence != null) {
                    arrayList2.clear();
                    // Mode 1 reads the same stored passenger list, through the passenger line's
                    // appConfig.
                    UnmodifiableListIterator listCursor2 = paramsPassengerLine.appConfig.getSettings().getPassengerNames().getNames().listIterator(0);
                    while (listCursor2.hasNext()) {
                        CommonDb.PassengerName passengerName6 = (CommonDb.PassengerName) listCursor2.next();
                        // Only the name and surname inputs are matched here; any other active
                        // input gets an empty result.
                        AutoCompleteTextView autoCompleteTextView2 = paramsPassengerLine.suggestionInput;
                        if (autoCompleteTextView2 == paramsPassengerLine.etUserName) {
                            if (!passengerName6.getName().isEmpty() && passengerName6.getName().toLowerCase().startsWith(charSequence.toString().toLowerCase())) {
                                arrayList2.add(new CommonDb.PassengerName(passengerName6.getName(), passengerName6.getSurname(), passengerName6.getBirthdate(), passengerName6.getEmail(), passengerName6.getPhone()));
                            }
                        } else if (autoCompleteTextView2 == paramsPassengerLine.etUserSurname && !passengerName6.getSurname().isEmpty() && passengerName6.getSurname().toLowerCase().startsWith(charSequence.toString().toLowerCase())) {
                            arrayList2.add(new CommonDb.PassengerName(passengerName6.getName(), passengerName6.getSurname(), passengerName6.getBirthdate(), passengerName6.getEmail(), passengerName6.getPhone()));
                        }
                    }
                    filterResults2.values = arrayList2;
                    filterResults2.count = arrayList2.size();
                }
                return filterResults2;
        }
    }

    @Override // android.widget.Filter
    public final void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
        int i = this.mode;
        ArrayAdapter arrayAdapter = this.adapter;
        switch (i) {
            case 0:
                PassengerNameAdapter passengerNameAdapter = (PassengerNameAdapter) arrayAdapter;
                ArrayList arrayList = (ArrayList) filterResults.values;
                // With no matches the adapter is left untouched, so the dropdown keeps its
                // previous suggestions rather than emptying.
                if (filterResults.count > 0) {
                    // clear and add change the list the adapter was built with, which is the
                    // adapter's items list that getView reads.
                    passengerNameAdapter.clear();
                    for (CommonDb.PassengerName passengerName : (ArrayList<CommonDb.PassengerName>) arrayList) {
                        passengerNameAdapter.add(passengerName);
                    }
                    TicketPaymentActivity ticketPaymentActivity = (TicketPaymentActivity) passengerNameAdapter.host;
                    int i2 = filterResults.count;
                    String str = TicketPaymentActivity.paymentInCustomTabsKey;
                    // The dropdown height is set only when the host returns a positive height for
                    // this many rows; otherwise the field keeps its current height.
                    if (ticketPaymentActivity.getDropdownMaxHeight(i2) > 0) {
                        TicketPaymentActivity ticketPaymentActivity2 = (TicketPaymentActivity) passengerNameAdapter.host;
                        ticketPaymentActivity2.dropdownField.setDropDownHeight(ticketPaymentActivity2.getDropdownMaxHeight(filterResults.count));
                    }
                    passengerNameAdapter.notifyDataSetChanged();
                    return;
                }
                return;
            default:
                PassengerNameAdapter passengerNameAdapter2 = (PassengerNameAdapter) arrayAdapter;
                ArrayList arrayList2 = (ArrayList) filterResults.values;
                if (filterResults.count > 0) {
                    passengerNameAdapter2.clear();
                    for (CommonDb.PassengerName passengerName2 : (ArrayList<CommonDb.PassengerName>) arrayList2) {
                        passengerNameAdapter2.add(passengerName2);
                    }
                    // This uses the same height rule as mode 0, with the height computed by
                    // ParamsPassengerLine for this line.
                    if (ParamsPassengerLine.computeDropdownHeight((ParamsPassengerLine) passengerNameAdapter2.secondary, filterResults.count) > 0) {
                        ParamsPassengerLine paramsPassengerLine = (ParamsPassengerLine) passengerNameAdapter2.secondary;
                        paramsPassengerLine.suggestionInput.setDropDownHeight(ParamsPassengerLine.computeDropdownHeight(paramsPassengerLine, filterResults.count));
                    }
                    passengerNameAdapter2.notifyDataSetChanged();
                    return;
                }
                return;
        }
    }
}
