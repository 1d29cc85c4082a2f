/*
 * Builds the refund confirmation dialog with two text lines; the second is one of two templates
 * with the customer's e-mail inserted and highlighted. The arguments "mail", "isNewTicket" and
 * "ticketId" drive the text and the OK action. OK is handled by ActionClickListener kind 2, which
 * dismisses and opens MainActivity's payment result for the ticket id, reading its context from
 * the app field set here.
 */
package cz.aldetor.cpsk.dialog;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;

import com.circlegate.roboto.RobotoTextView;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class RefundTicketFinishDialog extends b
{
    /**
     * Set in build and read by ActionClickListener kind 2 for its context.
     */
    public AppSession app;
    @Override
    public final a_2 build(a_2 paramBuilder, Bundle savedInstanceState)
    {
        paramBuilder.c(R.string.refund_ticket);
        paramBuilder.t = CustomApplication.getTextPrimaryColor();
        paramBuilder.r = CustomApplication.getDialogBackgroundColor();
        paramBuilder.s = CustomApplication.getDialogButtonColor();

        Bundle arguments = getArguments();

        // Must not be null, because it is passed to replace.
        String mail = arguments.getString("mail");
        boolean isNewTicket = arguments.getBoolean("isNewTicket");
        String orderId = arguments.getString("ticketId");

        {


            int mode = AppSession.OFFLINE_FEATURES_MODE;
            app = BaseTaskHost.instance;
            app.analyticsTracker.logScreenView(getActivity(), "RefundTicketFinish");

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View contentView = inflater.inflate(R.layout.refund_ticket_finish_dialog, null, false);



            {
                RobotoTextView tv_refund_finish1 = (RobotoTextView) contentView.findViewById(R.id.tv_refund_finish1);
                RobotoTextView tv_refund_finish2 = (RobotoTextView) contentView.findViewById(R.id.tv_refund_finish2);

                String emailText = "";

                // Font attributes of the theme, used for the highlighted e-mail address
                TypedArray attrs = getActivity().obtainStyledAttributes(getTheme(), R.styleable.RobotoTextView);
                // Styleable values are read by index with defaults 0, 4 and 0 and passed to the
                // span; the array is recycled right after.
                int textStyle = attrs.getInt(1, 0);
                int roboto_font = attrs.getInt(3, 4);
                int roboto_text_style = attrs.getInt(2, 0);
                attrs.recycle();

                HighlightedEmailSpan tcs = new HighlightedEmailSpan(this, getActivity().getResources().getColor(CustomApplication.getSecondaryColor()), textStyle, roboto_font, roboto_text_style);

                if (isNewTicket) emailText = getString(R.string.refund_ticket_dialog_finish_text2b);
                else emailText = getString(R.string.refund_ticket_dialog_finish_text2a);
                // The position is taken before the placeholder is replaced, so it marks where the
                // address starts. Example: "Sent to ^s^." gives 8, and a six-character address is
                // spanned from 8 to 14.
                int startPos = emailText.indexOf("^s^");
                int endPos = 0;

                emailText = emailText.replace("^s^", mail);

                SpannableStringBuilder ssb = new SpannableStringBuilder(emailText);
                // Without the placeholder no span is set. Only the first placeholder is
                // highlighted, although replace substitutes every one.
                if (startPos >= 0)
                {
                    endPos = startPos + mail.length();
                    ssb.setSpan(tcs, startPos, endPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                tv_refund_finish1.setText(getString(R.string.refund_ticket_dialog_finish_text1));
                tv_refund_finish2.setText(ssb);

            }


            paramBuilder.d(contentView);

            // OK is handled by ActionClickListener kind 2 with the ticket id.
            paramBuilder.b(R.string.passengers_dialog_ok, new ActionClickListener(2,this,orderId));

            return paramBuilder;
        }

    }
}
