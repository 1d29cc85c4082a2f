/*
 * Makes the link text in GymEmissionsDialog clickable and colored. A click hides the keyboard and
 * opens a fixed web page in WebActivity. The draw color comes from the primaryColorValue that the
 * dialog resolves in build, so the span must not be drawn before that field is set.
 */
package cz.aldetor.cpsk.dialog;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.WebActivity;
import app.log.CommonUtils;
import app.ui.ViewHelpers;

public final class GreenLinkSpan extends ClickableSpan {
    public final GymEmissionsDialog infoDialog;
    public final TextView linkView;

    public GreenLinkSpan(GymEmissionsDialog infoDialog, TextView linkView) {
        this.infoDialog = infoDialog;
        this.linkView = linkView;
    }

    @Override
    public final void onClick(View view) {
        GymEmissionsDialog infoDialog = this.infoDialog;

        try {
            // The keyboard is closed against linkView before the new activity takes over.
            ViewHelpers.hideKeyboard(infoDialog.getContext(), linkView);
            infoDialog.startActivity(WebActivity.createIntent(infoDialog.getContext(), "https://www.greenyourmove.org/",
                    infoDialog.getResources().getString(R.string.gym_emissions_dialog_title), false, "",
                    "GymEmissions"));
        } catch (Exception e) {
            CommonUtils.reportErrorWithCause("s0", "Failed to start activity", e);
            ViewHelpers.makeCustomToast(infoDialog.getContext(), R.string.err_unknown_error, Toast.LENGTH_LONG, infoDialog.getActivity()).show();
        }
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        GymEmissionsDialog gymEmissionsDialog = this.infoDialog;
        // With resolveRefs true in the dialog, resourceId holds the color resource that the theme
        // attribute points at.
        ds.setColor(gymEmissionsDialog.getResources().getColor(gymEmissionsDialog.primaryColorValue.resourceId));
    }
}
