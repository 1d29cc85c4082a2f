/*
 * Handles clicks in the ads-off dialog, and the action code picks the role. Action 0 records which
 * purchase option button was tapped by setting the dialog's adsDisabledByBilling flag. Any other
 * action dismisses the dialog.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.lib.base.Exceptions;

public final class AdsOptionClickListener implements View.OnClickListener {
    public final int action;
    public final SettingsActivity.AdsOffDialog dialog;

    public AdsOptionClickListener(SettingsActivity.AdsOffDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                switch (v.getId()) {
                    case R.id.btn_ads_off_for_year:
                        dialog.adsDisabledByBilling = false;
                        break;
                    case R.id.btn_ads_off_forever:
                        dialog.adsDisabledByBilling = true;
                        break;
                    default:
                        // Under action 0, a click from any view other than the two option buttons
                        // throws.
                        throw new Exceptions.NotImplementedException();
                }
                break;

            default:
                dialog.dismiss();
        }
    }
}
