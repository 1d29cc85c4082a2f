/*
 * Opens one of three external profile pages through openExternalUrl, chosen by index. 0 and 1 each
 * have their own page, and every other index, not only 2, opens the third.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class SupportLinkClickListener implements View.OnClickListener {

    public final int index;
    public final SupportActivity activity;

    public SupportLinkClickListener(SupportActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        int position = this.index;
        SupportActivity activity = this.activity;
        if (position == 0) {
            activity.openExternalUrl("https://www.instagram.com/example_app/");
        } else if (position != 1) {
            activity.openExternalUrl("https://www.youtube.com/@example_app/shorts");
        } else {
            activity.openExternalUrl("https://www.facebook.com/example.app");
        }
    }
}
