/*
 * Restores one of four text fields of a TicketPaymentActivity, reached through the held
 * PassengerNameItemClickListener. It resets the field's text color to the activity's primary text
 * color resource, writes a stored string back and puts the cursor at its end. The type given at
 * construction picks both the field and the source string.
 */
package cz.aldetor.cpsk.activity;

import com.google.android.material.textfield.PassengerNameItemClickListener;

public final class TextFieldRunnable implements Runnable {
    public final PassengerNameItemClickListener imager;
    /**
     * 0, 1 and 2 pick etUserSurname, etUserName and etUserEmail; any other value falls to the
     * default branch for etUserPhone.
     */
    public final int type;

    public TextFieldRunnable(PassengerNameItemClickListener source, int i) {
        this.type = i;
        this.imager = source;
    }

    @Override
    public final void run() {
        // Every branch changes views, so this must run on the main thread.
        switch (this.type) {
            // Restores etUserSurname from savedNameText; setSelection with the string's length
            // puts the cursor after its last character, so the string must be non-null.
            case 0:
                PassengerNameItemClickListener source = this.imager;
                ((TicketPaymentActivity) ((PassengerNameAdapter) source.b).host).etUserSurname.setTextColor(((TicketPaymentActivity) ((PassengerNameAdapter) source.b).host).getResources().getColor(((TicketPaymentActivity) ((PassengerNameAdapter) source.b).host).textPrimaryColorValue.resourceId));
                ((TicketPaymentActivity) ((PassengerNameAdapter) source.b).host).etUserSurname.setText(((TicketPaymentActivity) ((PassengerNameAdapter) source.b).host).savedNameText);
                ((TicketPaymentActivity) ((PassengerNameAdapter) source.b).host).etUserSurname.setSelection(((TicketPaymentActivity) ((PassengerNameAdapter) source.b).host).savedNameText.length());
                return;
            // Restores etUserName from prefilledPhone, with the cursor placed after the last
            // character.
            case 1:
                PassengerNameItemClickListener source2 = this.imager;
                ((TicketPaymentActivity) ((PassengerNameAdapter) source2.b).host).etUserName.setTextColor(((TicketPaymentActivity) ((PassengerNameAdapter) source2.b).host).getResources().getColor(((TicketPaymentActivity) ((PassengerNameAdapter) source2.b).host).textPrimaryColorValue.resourceId));
                ((TicketPaymentActivity) ((PassengerNameAdapter) source2.b).host).etUserName.setText(((TicketPaymentActivity) ((PassengerNameAdapter) source2.b).host).prefilledPhone);
                ((TicketPaymentActivity) ((PassengerNameAdapter) source2.b).host).etUserName.setSelection(((TicketPaymentActivity) ((PassengerNameAdapter) source2.b).host).prefilledPhone.length());
                return;
            // Restores etUserEmail from savedSurnameText, with the cursor placed after the last
            // character.
            case 2:
                PassengerNameItemClickListener source3 = this.imager;
                ((TicketPaymentActivity) ((PassengerNameAdapter) source3.b).host).etUserEmail.setTextColor(((TicketPaymentActivity) ((PassengerNameAdapter) source3.b).host).getResources().getColor(((TicketPaymentActivity) ((PassengerNameAdapter) source3.b).host).textPrimaryColorValue.resourceId));
                ((TicketPaymentActivity) ((PassengerNameAdapter) source3.b).host).etUserEmail.setText(((TicketPaymentActivity) ((PassengerNameAdapter) source3.b).host).savedSurnameText);
                ((TicketPaymentActivity) ((PassengerNameAdapter) source3.b).host).etUserEmail.setSelection(((TicketPaymentActivity) ((PassengerNameAdapter) source3.b).host).savedSurnameText.length());
                return;
            // Restores etUserPhone from savedEmailText; this branch also covers every type value
            // other than 0, 1 and 2.
            default:
                PassengerNameItemClickListener source4 = this.imager;
                ((TicketPaymentActivity) ((PassengerNameAdapter) source4.b).host).etUserPhone.setTextColor(((TicketPaymentActivity) ((PassengerNameAdapter) source4.b).host).getResources().getColor(((TicketPaymentActivity) ((PassengerNameAdapter) source4.b).host).textPrimaryColorValue.resourceId));
                ((TicketPaymentActivity) ((PassengerNameAdapter) source4.b).host).etUserPhone.setText(((TicketPaymentActivity) ((PassengerNameAdapter) source4.b).host).savedEmailText);
                ((TicketPaymentActivity) ((PassengerNameAdapter) source4.b).host).etUserPhone.setSelection(((TicketPaymentActivity) ((PassengerNameAdapter) source4.b).host).savedEmailText.length());
                return;
        }
    }
}
