/*
 * Shows an informational dialog whose body holds one clickable link and one button that only
 * dismisses. build resolves the theme's primary color into a field. It then wraps the whole link
 * text in a GreenLinkSpan, which reads that field when drawn and opens the page when tapped.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.CustomApplication;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;

public class GymEmissionsDialog extends b {

    public static final String TAG_INFO_DIALOG = GymEmissionsDialog.class.getName() + ".INFO_DIALOG";

    /**
     * Filled in build and read by GreenLinkSpan.updateDrawState to color the link.
     */
    public TypedValue primaryColorValue;

    @Override
    public final a_2 build(a_2 builder, Bundle savedInstance) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogContainer = inflater.inflate(R.layout.gym_emissions_dialog, null);

        builder.d = getString(R.string.gym_emissions_dialog_title);
        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();

        TextView linkView = dialogContainer.findViewById(R.id.tv_link);

        builder.d(dialogContainer);
        builder.b(R.string.passengers_dialog_ok, v -> dismiss());

        // Resolved before the span is attached to the text, so the span already has a color when
        // the view first draws it.
        primaryColorValue = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.primary_color, primaryColorValue, true);
        String linkText = "https://www.greenyourmove.org/";
        GreenLinkSpan clickableSpan = new GreenLinkSpan(this, linkView);
        SpannableStringBuilder spannable = new SpannableStringBuilder(linkText);
        // The span covers the whole string, from 0 to its length; EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge outside the link.
        spannable.setSpan(
                clickableSpan,
                0,
                linkText.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        linkView.setText(spannable);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());

        return builder;
    }
}
